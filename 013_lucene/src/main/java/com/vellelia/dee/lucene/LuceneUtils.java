/*
 * Wraps one Lucene index stored in a file-system directory. Documents are built from field lists
 * and written through a single shared IndexWriter. Searches run an IndexSearcher over a single
 * shared IndexReader, and each turns its hits into maps of chosen stored field values. Every
 * search joins its clauses with MUST, so a hit has to satisfy each exact-term, "*text*" wildcard
 * and inclusive term-range condition given. beginWriter must run before any add, delete, merge or
 * commit method, and beginReader before any search, because those methods use the fields directly.
 * A reader sees the index as committed when it was opened, so after writing, closeReader and
 * beginReader are needed before searches see the change.
 */
package com.vellelia.dee.lucene;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.DoublePoint;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.FloatPoint;
import org.apache.lucene.document.IntPoint;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexOptions;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.BytesRef;

public class LuceneUtils {
	/** 索引存放路径 */
	private Directory directory = null;
	/** 分词器 */
	private Analyzer analyzer = null;
	/**
	 * Null whenever no writer is open; beginWriter and closeWriter keep it either null or an open
	 * writer, so repeated begin calls reuse the same writer.
	 */
	private IndexWriter indexWriter = null;
	/**
	 * Follows the same null-or-open rule as the writer; a reader stays on the index snapshot it
	 * opened with until it is closed and reopened.
	 */
	private IndexReader indexReader = null;
    private static Log logger = LogFactory.getLog(LuceneUtils.class);

	/**
	 * The directory is opened once here and shared by every writer and reader this object later
	 * opens; whitespace splitting is the default for tokenized fields.
	 */
	public LuceneUtils(String indexFilePath) throws IOException {
		directory = FSDirectory.open(Paths.get(indexFilePath));
		analyzer = new WhitespaceAnalyzer();
	}

	public void beginWriter() throws IOException {
		if (indexWriter == null) {
			// The config picks up the analyzer current at this moment, so setAnalyzer only affects
			// writers opened after it.
			IndexWriterConfig indexWriterConfig = new IndexWriterConfig(analyzer);
			indexWriter = new IndexWriter(directory, indexWriterConfig);
		}
	}

	public void closeWriter() throws IOException {
		if (indexWriter != null) {
			// Closing releases the index write lock, and with the default config it also commits
			// pending changes.
			indexWriter.close();
			indexWriter = null;
		}
	}

	public void beginReader() throws IOException {
		if (indexReader == null) {
			// Fails if the directory holds no committed index yet, so at least one commit through
			// the writer has to come first.
			indexReader = DirectoryReader.open(directory);
		}
	}

	public void closeReader() throws IOException {
		if (indexReader != null) {
			indexReader.close();
			indexReader = null;
		}
	}

	//文档批量写入
	public void addDocs(List<List<BdField>> bdfss) throws IOException {
		// Each inner list becomes one document via createDoc; nothing is committed here, so the
		// adds become durable only on a later commit or writer close.
		for (List<BdField> bdfs : bdfss) {
			indexWriter.addDocument(createDoc(bdfs));
		}
	}

	//文档搜索方法，能支持通配符搜索和分词搜索混合查询，从传参上应该能分辨哪些是通配符搜索字段，哪些是分词搜索字段
	//通配符查询语法应该规定输入*和?（类似于标准sql），目前是默认*wildcardIndexInfo*
	public List contentSearch(String[] wildcardIndexTitle , String[] wildcardIndexInfo, 
			  String[] indexSplitTitle, String[] indexSplitInfo,
			 String[] directInfoTitle,Integer maxRecords) throws Exception {
		
		// A null limit falls back to 1000 hits, the same default used by each method that takes
		// maxRecords.
		if(maxRecords==null) {
			maxRecords=1000;
		}

		List list = new ArrayList();
		BooleanQuery.Builder Bquery = new BooleanQuery.Builder();

		//组装数字等无需分词的域查询
		if (wildcardIndexTitle != null) {	
			for (int i = 0; i < wildcardIndexTitle.length; i++) {
				String fld=wildcardIndexTitle[i];
				// Titles and infos are paired by index, so the info array needs at least as many
				// entries as the title array.
				String text = wildcardIndexInfo[i];
				// Wrapping in '*' makes this a contains match: info "ab" matches indexed terms
				// "ab", "xaby" or "cab" in that field.
				Term term = new Term(fld, "*" + text + "*");
				Query query = new WildcardQuery(term);
				Bquery.add(query, Occur.MUST);
			}
		}
		
        //对以下域做分词搜索,但仍然采用通配符搜索以实现相同效果
		if (indexSplitTitle != null) {
			for (int i = 0; i < indexSplitTitle.length; i++) {
				String fld=indexSplitTitle[i];
				String text = indexSplitInfo[i];
				
				//去掉多余空格
				text=text.replaceAll(" +", " ");
				//去掉首尾
				text=text.trim();
				// Blank input trims to "", and splitting "" gives one empty piece, so the clause
				// becomes "**", which matches any document with some term in that field.
				String[] textArray=text.split(" ");		
				for (int j = 0; j < textArray.length; j++) {
					String splitText=textArray[j];
					
					Term term = new Term(fld, "*" + splitText + "*");
					Query query = new WildcardQuery(term);
					Occur occur = Occur.MUST;
					//默认采用AND连接各个切片词
					Bquery.add(query, occur);
				}
			}
		}
		// If neither array group added a clause, the query is an empty BooleanQuery, which matches
		// no documents.
		IndexSearcher is = new IndexSearcher(indexReader);
		TopDocs td = is.search(Bquery.build(), maxRecords);
		// The total counts all matches, so it can exceed the number of maps returned when it is
		// above maxRecords.
		logger.info("共为您查找到" + td.totalHits + "条结果");
		ScoreDoc[] sds = td.scoreDocs;
		for (ScoreDoc sd : sds) {
			Map map = new HashMap();
			int count=0;
			Document d = is.doc(sd.doc);
			// count reaches directInfoTitle.length on the last title, so each hit adds exactly one
			// map holding every requested title. An empty title array adds no maps, a repeated
			// title keeps one key, and a title the hit lacks or did not store maps to null.
			for (String dit : directInfoTitle) {
				String a = d.get(dit);
				map.put(dit,a);
				count++;
				if(count==directInfoTitle.length) {
					list.add(map);
					map = new HashMap();
					count=0;
				}
			}		
		}
		return list;
	}

	//文档单个写入
	public void addDoc(List<BdField> bdfs) throws IOException {
		// Behaves like one addDocs entry: the add stays uncommitted until a later commit or close.
		indexWriter.addDocument(createDoc(bdfs));
	}

	//根据字段内容删除文档
	public void delDoc(String[] indexTitle, String[] indexInfo) throws IOException {
		// Deletes each document matching all the contains clauses built by delDocQuery, and
		// commits at once so the deletion is durable without a separate commitDoc.
		indexWriter.deleteDocuments(delDocQuery(indexTitle, indexInfo));
		indexWriter.commit();
	}
	
	public void delDoc(String timeTitle, String dateLower, String dateUpper) throws IOException {
		// Range bounds are inclusive and compared as bytes, so the field must hold fixed-width
		// string terms: "0900" falls between "0800" and "1000", but "900" would sort after "1000".
		indexWriter.deleteDocuments(delDocRangeQuery(timeTitle, dateLower, dateUpper));
		indexWriter.commit();
	}
	
	//使用动态域链接目标文档插入
	public void runtimeAddDocs(List<List<Field>> bdfss) throws IOException {
		for (List<Field> bdfs : bdfss) {
			// one document a run: a run's log file (its name holds the run's message id) indexed
			// again replaces the document it gave before
			Document doc = runtimeCreateDoc(bdfs);
			// updateDocument deletes documents whose fileName term equals the value and adds this
			// one in a single step. doc.get reads the stored value, so the list needs a stored
			// fileName field, indexed untokenized so the term can match.
			indexWriter.updateDocument(new Term("fileName", doc.get("fileName")), doc);
		}
	}
	private Document runtimeCreateDoc(List<Field> bdfs) {
		// A null or empty list yields null rather than an empty document.
		if (bdfs==null||bdfs.isEmpty()) {
			return null;
		}
		// Fields are added as passed, keeping the caller's own field types, unlike createDoc,
		// which builds a FieldType from each BdField.
		Document doc = new Document();
		for (Field bdf : bdfs) {
			doc.add(bdf);
		}
		return doc;
	}
	
	//根据域内容和时间戳的混合查询来删除一类文档
	public void delDoc(String[] indexTitle, String[] indexInfo, String timeTitle, String dateLower, String dateUpper) throws IOException {
		// Deletes only documents that match every contains clause and also lie in the inclusive
		// range.
		indexWriter.deleteDocuments(delDocMix(indexTitle, indexInfo, timeTitle, dateLower, dateUpper));
		indexWriter.commit();
	}
	
	//清空
	public void delAll() throws IOException {
		// Removes every document in the index and commits, so readers reopened afterward see an
		// empty index.
		indexWriter.deleteAll();
		indexWriter.commit();	
	}
	
	//合并
	public void merge() throws IOException {
		//分段数
		indexWriter.forceMerge(5);
		indexWriter.commit();	
	}
	
	//提交文档更新
	public void commitDoc() throws IOException {
        //false表示不等待合并完成
        indexWriter.forceMergeDeletes(false);
		// The commit makes adds and deletions since the last commit durable and visible to readers
		// opened afterward.
		indexWriter.commit();
	}

	//索引文档创建
	private Document createDoc(List<BdField> bdfs) {
		if (bdfs == null||bdfs.isEmpty()) {
			return null;
		}
		Document doc = new Document();
		for (BdField bdf : bdfs) {
			// A fresh FieldType per field lets each BdField choose its own indexed, stored and
			// tokenized flags.
			FieldType ft = new FieldType();
			// DOCS_AND_FREQS records which documents hold a term and how often, but no positions,
			// so phrase queries cannot run on these fields.
			ft.setIndexOptions(bdf.isIndexed() ? IndexOptions.DOCS_AND_FREQS : IndexOptions.NONE);
			ft.setStored(bdf.isStored());
			// Tokenized values are split by the writer's analyzer, so "red car" becomes the terms
			// "red" and "car"; untokenized values stay the single term "red car", which an exact
			// TermQuery can match whole.
			ft.setTokenized(bdf.isTokenized());
			if (bdf.getValue() != null) {		
				// Long, Integer, Double and Float values go into point fields that ignore ft. They
				// are neither stored nor indexed as terms, so d.get returns null for them, and the
				// term, wildcard and range searches here cannot find them.
				if(bdf.getValue() instanceof Long) {
				// The value goes through String.valueOf and back, which yields the same number.
				doc.add(new LongPoint(bdf.getFieldName(),Long.valueOf(String.valueOf(bdf.getValue()))));
				}else if(bdf.getValue() instanceof Integer) {
					doc.add(new IntPoint(bdf.getFieldName(),Integer.valueOf(String.valueOf(bdf.getValue()))));
				}else if(bdf.getValue() instanceof Double) {
					doc.add(new DoublePoint(bdf.getFieldName(),Double.valueOf(String.valueOf(bdf.getValue()))));
				}else if(bdf.getValue() instanceof Float) {
					doc.add(new FloatPoint(bdf.getFieldName(),Float.valueOf(String.valueOf(bdf.getValue()))));
				}else {
				// Any other type is indexed through its toString with the chosen flags; Lucene
				// rejects a field that is neither indexed nor stored.
				doc.add(new Field(bdf.getFieldName(), bdf.getValue().toString(), ft));
				}
			} else {
				// A null value still adds the field, as an empty string, so the field name is
				// present in the document.
				doc.add(new Field(bdf.getFieldName(), "", ft));	
			}
		}
		return doc;
	}
	
	//删除条件查询创建
	private Query delDocQuery(String[] indexTitle , String[] indexInfo) {
		BooleanQuery.Builder Bquery = new BooleanQuery.Builder();
		// An empty title array builds an empty query, which deletes nothing.
		for (int i = 0; i < indexTitle.length; i++) {
			String fld=indexTitle[i];
			String text = indexInfo[i];
			Term term = new Term(fld, "*" + text + "*");
			Query query = new WildcardQuery(term);
			Occur occur = Occur.MUST;
			Bquery.add(query, occur);
		}
		return Bquery.build();
	}
	private Query delDocRangeQuery(String timeTitle ,String dateLower  ,
			String dateUpper ) {
		BytesRef lowerTerm = new BytesRef(dateLower);
        BytesRef upperTerm = new BytesRef(dateUpper);
        Query query = new TermRangeQuery(timeTitle, lowerTerm, upperTerm, true, true);
        return query;
	}
	
	private Query delDocMix(String[] indexTitle , String[] indexInfo ,
			String timeTitle ,String dateLower  ,
			String dateUpper ) {
		BooleanQuery.Builder Bquery = new BooleanQuery.Builder();
		Occur occur = Occur.MUST;
		// The contains clauses and the range clause all share MUST, so an empty title array leaves
		// the range alone to decide what is deleted.
		for (int i = 0; i < indexTitle.length; i++) {
			String fld=indexTitle[i];
			String text = indexInfo[i];
			Term term = new Term(fld, "*" + text + "*");
			Query query1 = new WildcardQuery(term);		
			Bquery.add(query1,occur);
		}
		BytesRef lowerTerm = new BytesRef(dateLower);
        BytesRef upperTerm = new BytesRef(dateUpper);
        Query query2 = new TermRangeQuery(timeTitle, lowerTerm, upperTerm, true, true);
        Bquery.add(query2,occur);
        return Bquery.build();
	}
	
	//以下均是通配符/精准匹配查询功能，供实际查询使用，括号内为参数列表
	/**
	 * accurateSearch
	 * (String indexTitle, String indexInfo, String[] directInfoTitle)
	 * (String[] indexTitle , String[] indexInfo, String[] directInfoTitle)
	 * (String timeTitle ,String dateLower  ,
	 * 	String dateUpper , String[] directInfoTitle)
	 * (String[] indexTitle , String[] indexInfo, 
	 * 	String timeTitle ,String dateLower  ,
	 * 	String dateUpper , String[] directInfoTitle)
	 */
	public List accurateSearch(String indexTitle, String indexInfo, String[] directInfoTitle)
			throws Exception {
		List list = new ArrayList();
		// TermQuery needs the exact indexed term: on a tokenized field, "red car" matches nothing,
		// while "red" matches documents containing that word.
		Term term = new Term(indexTitle, indexInfo);
		Query query = new TermQuery(term);
		IndexSearcher is = new IndexSearcher(indexReader);
		// The hit cap is fixed at 1000 here, unlike the methods that take maxRecords.
		TopDocs td = is.search(query, 1000);
		System.out.println("共为您查找到" + td.totalHits + "条结果");
		ScoreDoc[] sds = td.scoreDocs;
		for (ScoreDoc sd : sds) {
			Map map = new HashMap();
			int count=0;
			Document d = is.doc(sd.doc);
			for (String dit : directInfoTitle) {
				String a = d.get(dit);
				map.put(dit,a);
				count++;
				if(count==directInfoTitle.length) {
					list.add(map);
					map = new HashMap();
					count=0;
				}
			}
		}
		return list;
	}
 
	public List accurateSearch(String timeTitle ,String dateLower  ,
	String dateUpper , String[] directInfoTitle)
	        throws Exception {
        List list = new ArrayList();
        BytesRef lowerTerm = new BytesRef(dateLower);
        BytesRef upperTerm = new BytesRef(dateUpper);
        // Selects documents whose timeTitle term lies in the inclusive byte-order range, with no
        // other clause.
        Query query = new TermRangeQuery(timeTitle, lowerTerm, upperTerm, true, true);
        IndexSearcher is = new IndexSearcher(indexReader);
        TopDocs td = is.search(query, 1000);
        System.out.println("共为您查找到" + td.totalHits + "条结果");
        ScoreDoc[] sds = td.scoreDocs;
        for (ScoreDoc sd : sds) {
            Map map = new HashMap();
            int count=0;
            Document d = is.doc(sd.doc);
            for (String dit : directInfoTitle) {
                String a = d.get(dit);
                map.put(dit,a);
                count++;
                if(count==directInfoTitle.length) {
                    list.add(map);
                    map = new HashMap();
                    count=0;
                }
            }
        }
        return list;
    }
	public List accurateSearch(String[] indexTitle , String[] indexInfo, String[] directInfoTitle)
			throws Exception {
		List list = new ArrayList();
		BooleanQuery.Builder Bquery = new BooleanQuery.Builder();
		// Every pair must match exactly; an empty title array builds an empty query that returns
		// no hits.
		for (int i = 0; i < indexTitle.length; i++) {
			String fld=indexTitle[i];
			String text = indexInfo[i];
			Term term = new Term(fld,text);
			Query query = new TermQuery(term);
			Occur occur = Occur.MUST;
			Bquery.add(query, occur);
		}
		IndexSearcher is = new IndexSearcher(indexReader);
		TopDocs td = is.search(Bquery.build(), 1000);
		System.out.println("共为您查找到" + td.totalHits + "条结果");
		ScoreDoc[] sds = td.scoreDocs;
		for (ScoreDoc sd : sds) {
			Map map = new HashMap();
			int count=0;
			Document d = is.doc(sd.doc);
			for (String dit : directInfoTitle) {
				String a = d.get(dit);
				map.put(dit,a);
				count++;
				if(count==directInfoTitle.length) {
					list.add(map);
					map = new HashMap();
					count=0;
				}
			}		
		}
		return list;
	}
	
	public List accurateSearch(String[] indexTitle , String[] indexInfo, 
			String timeTitle ,String dateLower  ,
			String dateUpper , String[] directInfoTitle)
			throws Exception {
		List list = new ArrayList();
		BooleanQuery.Builder Bquery = new BooleanQuery.Builder();
		BytesRef lowerTerm = new BytesRef(dateLower);
        BytesRef upperTerm = new BytesRef(dateUpper);
        Query queryDateRange = new TermRangeQuery(timeTitle, lowerTerm, upperTerm, true, true);
        // The range clause is always present, so empty title arrays give a range-only search.
        Bquery.add(queryDateRange, Occur.MUST);
		for (int i = 0; i < indexTitle.length; i++) {
			String fld=indexTitle[i];
			String text = indexInfo[i];
			Term term = new Term(fld,text);
			Query query = new TermQuery(term);
			Bquery.add(query, Occur.MUST);
		}
		IndexSearcher is = new IndexSearcher(indexReader);
		TopDocs td = is.search(Bquery.build(), 1000);
		System.out.println("共为您查找到" + td.totalHits + "条结果");
		ScoreDoc[] sds = td.scoreDocs;
		for (ScoreDoc sd : sds) {
			Map map = new HashMap();
			int count=0;
			Document d = is.doc(sd.doc);
			for (String dit : directInfoTitle) {
				String a = d.get(dit);
				map.put(dit,a);
				count++;
				if(count==directInfoTitle.length) {
					list.add(map);
					map = new HashMap();
					count=0;
				}
			}
			
		}
		return list;
	}
	/**
	 * wildcardSearch
	 * (String indexTitle, String indexInfo, String[] directInfoTitle)
	 * (String[] indexTitle , String[] indexInfo, String[] directInfoTitle)
	 * (String[] indexTitle , String[] indexInfo, 
				String timeTitle ,String dateLower  ,
				String dateUpper , String[] directInfoTitle)
	 */
	public List wildcardSearch(String indexTitle, String indexInfo, String[] directInfoTitle)
			throws Exception {
		List list = new ArrayList();
		// A leading '*' makes Lucene scan every term of the field, so cost grows with the field's
		// term count.
		Term term = new Term(indexTitle, "*" + indexInfo + "*");
		Query query = new WildcardQuery(term);
		IndexSearcher is = new IndexSearcher(indexReader);
		TopDocs td = is.search(query, 1000);
		System.out.println("共为您查找到" + td.totalHits + "条结果");
		ScoreDoc[] sds = td.scoreDocs;
		for (ScoreDoc sd : sds) {
			Map map = new HashMap();
			int count=0;
			Document d = is.doc(sd.doc);
			for (String dit : directInfoTitle) {
				String a = d.get(dit);
				map.put(dit,a);
				count++;
				if(count==directInfoTitle.length) {
					list.add(map);
					map = new HashMap();
					count=0;
				}
			}
		}
		return list;
	}

	public List wildcardSearch(String[] indexTitle , String[] indexInfo, String[] directInfoTitle)
			throws Exception {
		List list = new ArrayList();
		BooleanQuery.Builder Bquery = new BooleanQuery.Builder();
		// Titles and infos are paired by index as in contentSearch; an empty title array returns
		// no hits.
		for (int i = 0; i < indexTitle.length; i++) {
			String fld=indexTitle[i];
			String text = indexInfo[i];
			Term term = new Term(fld, "*" + text + "*");
			Query query = new WildcardQuery(term);
			Occur occur = Occur.MUST;
			Bquery.add(query, occur);
		}
		IndexSearcher is = new IndexSearcher(indexReader);
		TopDocs td = is.search(Bquery.build(), 1000);
		System.out.println("共为您查找到" + td.totalHits + "条结果");
		ScoreDoc[] sds = td.scoreDocs;
		for (ScoreDoc sd : sds) {
			Map map = new HashMap();
			int count=0;
			Document d = is.doc(sd.doc);
			for (String dit : directInfoTitle) {
				String a = d.get(dit);
				map.put(dit,a);
				count++;
				if(count==directInfoTitle.length) {
					list.add(map);
					map = new HashMap();
					count=0;
				}
			}
		}
		return list;
	}
	
	public List wildcardSearch(String[] indexTitle , String[] indexInfo, 
			String timeTitle ,String dateLower  ,
			String dateUpper , String[] directInfoTitle)
	throws Exception {
		List list = new ArrayList();
		BooleanQuery.Builder Bquery = new BooleanQuery.Builder();
		BytesRef lowerTerm = new BytesRef(dateLower);
        BytesRef upperTerm = new BytesRef(dateUpper);
        Query queryDateRange = new TermRangeQuery(timeTitle, lowerTerm, upperTerm, true, true);
        // The range comes first, then one contains clause per pair, and all are required.
        Bquery.add(queryDateRange, Occur.MUST);
		for (int i = 0; i < indexTitle.length; i++) {
			String fld=indexTitle[i];
			String text = indexInfo[i];
			Term term = new Term(fld, "*" + text + "*");
			Query query = new WildcardQuery(term);
			Bquery.add(query, Occur.MUST);
		}
		IndexSearcher is = new IndexSearcher(indexReader);
		TopDocs td = is.search(Bquery.build(), 1000);
		System.out.println("共为您查找到" + td.totalHits + "条结果");
		ScoreDoc[] sds = td.scoreDocs;
		for (ScoreDoc sd : sds) {
			Map map = new HashMap();
			int count=0;
			Document d = is.doc(sd.doc);
			for (String dit : directInfoTitle) {
				String a = d.get(dit);
				map.put(dit,a);
				count++;
				if(count==directInfoTitle.length) {
					list.add(map);
					map = new HashMap();
					count=0;
				}
			}
			
		}
		return list;
	}
	
	/**
	 * mixSearch
	 * (String[] termIndexTitle, String[] termIndexInfo, String[] wildcardIndexTitle,
	 * 	String[] wildcardIndexInfo, 
	 * 	String timeTitle ,String dateLower  ,String dateUpper , 
	 * 	String[] directInfoTitle, Integer maxRecords)
	 * 
	 * (String[] termIndexTitle, String[] termIndexInfo, String[] wildcardIndexTitle,
	 * 	String[] wildcardIndexInfo, 
	 * 	String[] indexSplitTitle, String[] indexSplitInfo,
	 * 	String timeTitle ,String dateLower  ,String dateUpper , 
	 * 	String[] directInfoTitle, Integer maxRecords)
	 */
	public List mixSearch(String[] termIndexTitle, String[] termIndexInfo, String[] wildcardIndexTitle,
		String[] wildcardIndexInfo, 
		String timeTitle ,String dateLower  ,
		String dateUpper , String[] directInfoTitle,Integer maxRecords) throws Exception {
		
		if(maxRecords==null) {
			maxRecords=1000;
		}
		
		List list = new ArrayList();
		BooleanQuery.Builder Bquery = new BooleanQuery.Builder();
		BytesRef lowerTerm = new BytesRef(dateLower);
        BytesRef upperTerm = new BytesRef(dateUpper);
        Query queryDateRange = new TermRangeQuery(timeTitle, lowerTerm, upperTerm, true, true);
        // Unlike contentSearch, the range is mandatory here, while either array group may be null
        // and is then skipped.
        Bquery.add(queryDateRange, Occur.MUST);
		if (termIndexTitle != null) {	
			for (int i = 0; i < termIndexTitle.length; i++) {
				String fld=termIndexTitle[i];
				String text = termIndexInfo[i];
				// Exact-term and contains clauses can target the same field, and a document must
				// then satisfy both.
				Term term = new Term(fld,text);
				Query query = new TermQuery(term);
				Bquery.add(query, Occur.MUST);
			}
		}

		if (wildcardIndexTitle != null) {	
			for (int i = 0; i < wildcardIndexTitle.length; i++) {
				String fld=wildcardIndexTitle[i];
				String text = wildcardIndexInfo[i];
				Term term = new Term(fld, "*" + text + "*");
				Query query = new WildcardQuery(term);
				Bquery.add(query, Occur.MUST);
			}
		}
		IndexSearcher is = new IndexSearcher(indexReader);
		TopDocs td = is.search(Bquery.build(), maxRecords);
		System.out.println("共为您查找到" + td.totalHits + "条结果");
		ScoreDoc[] sds = td.scoreDocs;
		for (ScoreDoc sd : sds) {
			Map map = new HashMap();
			int count=0;
			Document d = is.doc(sd.doc);
			for (String dit : directInfoTitle) {
				String a = d.get(dit);
				map.put(dit,a);
				count++;
				if(count==directInfoTitle.length) {
					list.add(map);
					map = new HashMap();
					count=0;
				}
			}
			
		}
		return list;
	}
	
	public List mixSearch(String[] termIndexTitle, String[] termIndexInfo, String[] wildcardIndexTitle,
		String[] wildcardIndexInfo, String[] indexSplitTitle, String[] indexSplitInfo,
		String timeTitle ,String dateLower  ,
		String dateUpper , String[] directInfoTitle,Integer maxRecords) throws Exception {
		
		if(maxRecords==null) {
			maxRecords=1000;
		}
		
		List list = new ArrayList();
		BooleanQuery.Builder Bquery = new BooleanQuery.Builder();
		BytesRef lowerTerm = new BytesRef(dateLower);
        BytesRef upperTerm = new BytesRef(dateUpper);
        Query queryDateRange = new TermRangeQuery(timeTitle, lowerTerm, upperTerm, true, true);
        Bquery.add(queryDateRange, Occur.MUST);
		if (termIndexTitle != null) {	
			for (int i = 0; i < termIndexTitle.length; i++) {
				String fld=termIndexTitle[i];
				String text = termIndexInfo[i];
				Term term = new Term(fld,text);
				Query query = new TermQuery(term);
				Bquery.add(query, Occur.MUST);
			}
		}

		if (wildcardIndexTitle != null) {	
			for (int i = 0; i < wildcardIndexTitle.length; i++) {
				String fld=wildcardIndexTitle[i];
				String text = wildcardIndexInfo[i];
				Term term = new Term(fld, "*" + text + "*");
				Query query = new WildcardQuery(term);
				Bquery.add(query, Occur.MUST);
			}
		}
		
		// Splitting works as in contentSearch: each space-separated word becomes its own required
		// contains clause, added after the range, exact and wildcard clauses.
		if (indexSplitTitle != null) {
			for (int i = 0; i < indexSplitTitle.length; i++) {
				String fld=indexSplitTitle[i];
				String text = indexSplitInfo[i];
				
				//去掉多余空格
				text=text.replaceAll(" +", " ");
				//去掉首尾
				text=text.trim();
				String[] textArray=text.split(" ");		
				for (int j = 0; j < textArray.length; j++) {
					String splitText=textArray[j];
					
					Term term = new Term(fld, "*" + splitText + "*");
					Query query = new WildcardQuery(term);
					Occur occur = Occur.MUST;
					//默认采用AND连接各个切片词
					Bquery.add(query, occur);
				}
			}
		}
		IndexSearcher is = new IndexSearcher(indexReader);
		TopDocs td = is.search(Bquery.build(), maxRecords);
		
		System.out.println("共为您查找到" + td.totalHits + "条结果");
		ScoreDoc[] sds = td.scoreDocs;
		for (ScoreDoc sd : sds) {
			Map map = new HashMap();
			int count=0;
			Document d = is.doc(sd.doc);
			for (String dit : directInfoTitle) {
				String a = d.get(dit);
				map.put(dit,a);
				count++;
				if(count==directInfoTitle.length) {
					list.add(map);
					map = new HashMap();
					count=0;
				}
			}
			
		}
		return list;
	}
	
	//专用于实现仅时间戳搜索的功能
	public List timeRangeSearch(String timeTitle, String dateLower, String dateUpper,
			String[] directInfoTitle,Integer maxRecords) throws IOException {
		if(maxRecords==null) {
			maxRecords=1000;
		}
		List list = new ArrayList();
		BooleanQuery.Builder Bquery = new BooleanQuery.Builder();
		BytesRef lowerTerm = new BytesRef(dateLower);
        BytesRef upperTerm = new BytesRef(dateUpper);
        Query queryDateRange = new TermRangeQuery(timeTitle, lowerTerm, upperTerm, true, true);
        // The lone range clause is wrapped in a BooleanQuery, which gives the same hits as
        // searching the range query directly.
        Bquery.add(queryDateRange, Occur.MUST);
		IndexSearcher is = new IndexSearcher(indexReader);
		TopDocs td = is.search(Bquery.build(), maxRecords);
		// The count is logged rather than printed, as in contentSearch.
		logger.info("共为您查找到" + td.totalHits + "条结果");
		ScoreDoc[] sds = td.scoreDocs;
		for (ScoreDoc sd : sds) {
			Map map = new HashMap();
			int count=0;
			Document d = is.doc(sd.doc);
			for (String dit : directInfoTitle) {
				String a = d.get(dit);
				map.put(dit,a);
				count++;
				if(count==directInfoTitle.length) {
					list.add(map);
					map = new HashMap();
					count=0;
				}
			}		
		}
		return list;
	}
	
	public Analyzer getAnalyzer() {
		return analyzer;
	}

	public void setAnalyzer(Analyzer analyzer) {
		// Searches never use the analyzer; a new one only takes effect at the next beginWriter
		// after closeWriter.
		this.analyzer = analyzer;
	}
}
