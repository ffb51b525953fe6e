/*
 * Manages one on-disk Lucene index: it adds documents built from BdField lists, deletes documents
 * by query, merges segments and runs searches. The constructor opens the directory. One shared
 * writer and one shared reader are created by beginWriter and beginReader and dropped by
 * closeWriter and closeReader. Write and delete methods therefore need beginWriter first, and
 * searches need beginReader first. Deletions and searches build their conditions by hand from
 * exact term, contains-style wildcard and inclusive string range clauses, all joined as required.
 * Each search turns each hit into a map holding the stored values of the requested fields.
 */
package com.vellelia.dee.lucene;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.DoubleField;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.FloatField;
import org.apache.lucene.document.IntField;
import org.apache.lucene.document.LongField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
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
import org.apache.lucene.util.Version;

/**
 * Holds at most one open writer and one open reader at a time; a null field means closed, which is
 * what lets the begin methods be called again safely.
 */
public class LuceneUtils {

    /**
     * Opened once in the constructor, shared by the writer and the reader, and not closed anywhere
     * in this class.
     */
    private Directory   directory;
    /**
     * Read only when beginWriter builds its config; every query here is built directly from terms,
     * so search text is never analyzed and must equal an indexed token exactly.
     */
    private Analyzer    analyzer;
    /**
     * Null until beginWriter and again after closeWriter; every write, delete and merge method
     * dereferences it without a check.
     */
    private IndexWriter indexWriter;
    /**
     * A point-in-time view: commits made after it was opened stay invisible to searches until
     * closeReader and then beginReader are called.
     */
    private IndexReader indexReader;

    /**
     * With WhitespaceAnalyzer, tokenized text is split on whitespace only and keeps its case, so
     * "Foo Bar" is indexed as the two terms "Foo" and "Bar".
     */
    public LuceneUtils(String indexFilePath) throws IOException {
        directory = FSDirectory.open(new File(indexFilePath));
        analyzer = new WhitespaceAnalyzer(Version.LUCENE_46);
    }

    /**
     * 初始化写
     * 
     * @throws IOException
     */
    public void beginWriter() throws IOException {
        // A repeat call reuses the open writer; Lucene's write lock lets only one IndexWriter hold
        // this directory at a time.
        if (indexWriter == null) {
            // The config captures the analyzer current at this moment, so a later setAnalyzer only
            // takes effect after closeWriter and a new beginWriter; the default open mode creates
            // the index if it is missing and otherwise appends.
            IndexWriterConfig indexWriterConfig = new IndexWriterConfig(Version.LUCENE_46, analyzer);
            indexWriter = new IndexWriter(directory, indexWriterConfig);
        }
    }

    /**
     * 关闭写入流
     * 
     * @throws IOException
     */
    public void closeWriter() throws IOException {
        if (indexWriter != null) {
            // In this Lucene line close also commits, so documents added without a later commit
            // become durable here at the latest.
            indexWriter.close();
            // Reset so the next beginWriter opens a fresh writer instead of reusing a closed one.
            indexWriter = null;
        }
    }

    /**
     * 初始化读
     * 
     * @throws IOException
     */
    public void beginReader() throws IOException {
        if (indexReader == null) {
            // Opening needs at least one commit in the directory, so a brand-new index must first
            // be committed or closed by a writer.
            indexReader = DirectoryReader.open(directory);
        }
    }

    /**
     * 关闭读
     * 
     * @throws IOException
     */
    public void closeReader() throws IOException {
        if (indexReader != null) {
            // Closing frees the point-in-time view; the following reset lets beginReader open a
            // current one.
            indexReader.close();
            indexReader = null;
        }
    }

    /**
     * 添加Doc块
     * 
     * @param bdfss
     * @throws IOException
     */
    public void addDocs(List<List<BdField>> bdfss) throws IOException {
        // Each inner list becomes one document; nothing is committed here.
        for (List<BdField> bdfs : bdfss) {
            //把bf全部添加到一个Doc内
            indexWriter.addDocument(createDoc(bdfs));
        }
    }

    /**
     * 添加Doc
     * 
     * @param bdfs
     * @throws IOException
     */
    public void addDoc(List<BdField> bdfs) throws IOException {
        // Not committed here: the document reaches disk with the next commit (from a delete,
        // delAll, merge, commitDoc or closeWriter), and searches see it only after the reader is
        // reopened.
        indexWriter.addDocument(createDoc(bdfs));
    }

    /**
     * 根据条件查询删除Doc
     * 
     * @param indexTitle
     * @param indexInfo
     * @throws IOException
     */
    public void delDoc(String[] indexTitle, String[] indexInfo) throws IOException {
        // Removes documents in which every named field has a term containing the paired text; the
        // commit right after also makes any pending additions durable.
        indexWriter.deleteDocuments(delDocQuery(indexTitle, indexInfo));
        indexWriter.commit();
    }

    /**
     * 根据时间区间删除Doc
     * 
     * @param timeTitle
     * @param dateLower
     * @param dateUpper
     * @throws IOException
     */
    public void delDoc(String timeTitle, String dateLower, String dateUpper) throws IOException {
        // Removes documents whose time field has a term between the two bounds, both inclusive,
        // compared as strings.
        indexWriter.deleteDocuments(delDocRangeQuery(timeTitle, dateLower, dateUpper));
        indexWriter.commit();
    }

    /**
     * 根据时间加表达式删除Doc
     * 
     * @param indexTitle
     * @param indexInfo
     * @param timeTitle
     * @param dateLower
     * @param dateUpper
     * @throws IOException
     */
    public void delDoc(String[] indexTitle, String[] indexInfo, String timeTitle, String dateLower, String dateUpper) throws IOException {
        // A document is removed only if it matches all the contains conditions and also falls in
        // the time range.
        indexWriter.deleteDocuments(delDocMix(indexTitle, indexInfo, timeTitle, dateLower, dateUpper));
        indexWriter.commit();
    }

    /**
     * 删除index包全部内容
     * 
     * @throws IOException
     */
    public void delAll() throws IOException {
        // Removes every document; because the result is committed, the index still exists and
        // beginReader can still open it afterwards.
        indexWriter.deleteAll();
        indexWriter.commit();
    }

    /**
     * 强制合并索引文件
     * 
     * @throws IOException
     */
    public void merge() throws IOException {
        // Merges until the index has at most five segments; the call blocks until the merging is
        // done, which can take long on a large index.
        indexWriter.forceMerge(5);
        indexWriter.commit();
    }

    /**
     * 清除已删除的Doc
     * 
     * @throws IOException
     */
    public void commitDoc() throws IOException {
        // Rewrites segments that hold deleted documents so their space is reclaimed; with false
        // the call returns without waiting, so the merges may still be running when the commit
        // below runs.
        indexWriter.forceMergeDeletes(false);
        indexWriter.commit();
    }

    //*****************************************************************************************************************************************************************
    //私有方法

    /**
     * 创建Doc
     * 
     * @param bdfs
     * @return
     */
    private Document createDoc(List<BdField> bdfs) {
        // A null or empty list yields null instead of a document.
        if (bdfs == null || bdfs.isEmpty()) {
            return null;
        }
        // Each BdField becomes one field; its value's runtime type picks the field kind.
        Document doc = new Document();
        for (BdField bdf : bdfs) {
            //把bf全部添加到一个Doc内

            FieldType ft = new FieldType();
            ft.setIndexed(bdf.isIndexed());
            ft.setStored(bdf.isStored());
            ft.setTokenized(bdf.isTokenized());

            if (bdf.getValue() != null) {
                // Checked in the order Long, Integer, Double, Float; any other Number, such as
                // Short, takes the text branch below.
                if (bdf.getValue() instanceof Long) {
                    ft.setNumericType(FieldType.NumericType.LONG);
                    // The string round trip gives back the same value: Long 42 becomes "42" and
                    // parses back to 42.
                    doc.add(new LongField(bdf.getFieldName(), Long.valueOf(String.valueOf(bdf.getValue())), ft));
                } else if (bdf.getValue() instanceof Integer) {
                    ft.setNumericType(FieldType.NumericType.INT);
                    doc.add(new IntField(bdf.getFieldName(), Integer.valueOf(String.valueOf(bdf.getValue())), ft));
                } else if (bdf.getValue() instanceof Double) {
                    ft.setNumericType(FieldType.NumericType.DOUBLE);
                    doc.add(new DoubleField(bdf.getFieldName(), Double.valueOf(String.valueOf(bdf.getValue())), ft));
                } else if (bdf.getValue() instanceof Float) {
                    ft.setNumericType(FieldType.NumericType.FLOAT);
                    doc.add(new FloatField(bdf.getFieldName(), Float.valueOf(String.valueOf(bdf.getValue())), ft));
                } else {
                    // Any non-numeric value is indexed through toString, so Boolean true is
                    // indexed as "true".
                    doc.add(new Field(bdf.getFieldName(), bdf.getValue().toString(), ft));
                }
            } else {
                // A null value still adds the field, with an empty string as its text.
                doc.add(new Field(bdf.getFieldName(), "", ft));
            }
        }
        return doc;
    }

    /**
     * 创建Doc删除条件
     * 
     * @param indexTitle
     * @param indexInfo
     * @return
     */
    private Query delDocQuery(String[] indexTitle, String[] indexInfo) {
        // One required clause per field pair, so a document is deleted only if every pair matches.
        BooleanQuery Bquery = new BooleanQuery();

        // The arrays are paired by position; indexInfo needs at least as many entries as
        // indexTitle, and any extra entries are ignored.
        for (int i = 0; i < indexTitle.length; i++) {
            String fld = indexTitle[i];
            String text = indexInfo[i];

            // The asterisks turn the text into a contains match on a single indexed term: "ab"
            // matches the term "xaby", but not the separate tokens "a" and "b". Any * or ? inside
            // the text also acts as a wildcard.
            Term term = new Term(fld, "*" + text + "*");
            Query query = new WildcardQuery(term);
            BooleanClause.Occur occur = BooleanClause.Occur.MUST;
            Bquery.add(query, occur);
        }
        return Bquery;
    }

    /**
     * 创建Doc根据时间删除
     * 
     * @param timeTitle
     * @param dateLower
     * @param dateUpper
     * @return
     */
    private Query delDocRangeQuery(String timeTitle, String dateLower, String dateUpper) {
        // Bounds are compared byte by byte and both are inclusive: "0150" falls between "0100" and
        // "0200", but "9" sorts after "10", so numbers of unequal length need zero padding.
        BytesRef lowerTerm = new BytesRef(dateLower);
        BytesRef upperTerm = new BytesRef(dateUpper);
        Query query = new TermRangeQuery(timeTitle, lowerTerm, upperTerm, true, true);
        return query;
    }

    /**
     * 根据时间表达式条件删除
     * 
     * @param indexTitle
     * @param indexInfo
     * @param timeTitle
     * @param dateLower
     * @param dateUpper
     * @return
     */
    private Query delDocMix(String[] indexTitle, String[] indexInfo, String timeTitle, String dateLower, String dateUpper) {
        BooleanQuery Bquery = new BooleanQuery();
        // One required flag is shared by every clause, so the contains conditions and the time
        // range must all match.
        BooleanClause.Occur occur = BooleanClause.Occur.MUST;

        //indexTitle
        for (int i = 0; i < indexTitle.length; i++) {
            String fld = indexTitle[i];
            String text = indexInfo[i];

            Term term = new Term(fld, "*" + text + "*");
            Query query1 = new WildcardQuery(term);
            Bquery.add(query1, occur);
        }

        //time
        BytesRef lowerTerm = new BytesRef(dateLower);
        BytesRef upperTerm = new BytesRef(dateUpper);
        Query query2 = new TermRangeQuery(timeTitle, lowerTerm, upperTerm, true, true);
        // The range clause joins last; clause order does not change which documents match.
        Bquery.add(query2, occur);

        return Bquery;
    }

    /**
     * 单条件精确查询
     * 
     * @param indexTitle
     *            索引字段
     * @param indexInfo
     *            查询内容
     * @throws Exception
     */
    public List accurateSearch(String indexTitle, String indexInfo, String[] directInfoTitle) throws Exception {
        // A raw list of maps from field name to stored value, one map per hit.
        List list = new ArrayList();

        // A TermQuery matches only a whole indexed term, case-sensitively; for a tokenized field,
        // indexInfo must be exactly one token.
        Term term = new Term(indexTitle, indexInfo);
        Query query = new TermQuery(term);
        // Searches the reader opened by beginReader, so the results reflect the index as of that
        // moment.
        IndexSearcher is = new IndexSearcher(indexReader);

        // Keeps at most the 1000 best-scoring hits, while totalHits, which is printed, counts
        // every match.
        TopDocs td = is.search(query, 1000);
        System.out.println("共为您查找到" + td.totalHits + "条结果");
        ScoreDoc sds[] = td.scoreDocs;

        //循环输出查找结果
        for (ScoreDoc sd : sds) {
            Map map = new HashMap();

            //查询输出控制点
            int count = 0;

            // Only stored fields come back, so get returns null for a field that was not stored or
            // is absent, and that null goes into the map.
            Document d = is.doc(sd.doc);
            //显示的字段
            for (String dit : directInfoTitle) {
                String value = d.get(dit);
                map.put(dit, value);
                count++;

                //放入list并且重置map和计数器
                if (count == directInfoTitle.length) {
                    list.add(map);
                    map = new HashMap();
                    count = 0;
                }
            }
        }
        return list;
    }

    /**
     * 根据时间精确查询
     * 
     * @param timeTitle
     * @param dateLower
     * @param dateUpper
     * @param directInfoTitle
     * @return
     * @throws Exception
     */
    public List accurateSearch(String timeTitle, String dateLower, String dateUpper, String[] directInfoTitle) throws Exception {
        // Same result shape as the term search, but the only condition is the inclusive string
        // range on timeTitle.
        List list = new ArrayList();

        BytesRef lowerTerm = new BytesRef(dateLower);
        BytesRef upperTerm = new BytesRef(dateUpper);
        Query query = new TermRangeQuery(timeTitle, lowerTerm, upperTerm, true, true);

        IndexSearcher is = new IndexSearcher(indexReader);

        // Capped at 1000 hits, like the other fixed-size searches.
        TopDocs td = is.search(query, 1000);
        System.out.println("共为您查找到" + td.totalHits + "条结果");
        ScoreDoc sds[] = td.scoreDocs;

        //循环输出查找结果
        for (ScoreDoc sd : sds) {
            Map map = new HashMap();

            //查询输出控制点
            int count = 0;

            Document d = is.doc(sd.doc);
            //显示的字段
            for (String dit : directInfoTitle) {
                String value = d.get(dit);
                map.put(dit, value);
                count++;

                //放入list并且重置map和计数器
                if (count == directInfoTitle.length) {
                    list.add(map);
                    map = new HashMap();
                    count = 0;
                }
            }
        }
        return list;
    }

    /**
     * 多条件精确查询
     * 
     * @param indexTitle
     * @param indexInfo
     * @param directInfoTitle
     * @return
     * @throws Exception
     */
    public List accurateSearch(String[] indexTitle, String[] indexInfo, String[] directInfoTitle) throws Exception {
        List list = new ArrayList();

        // All the exact term pairs must match; the arrays are paired by position, as in the other
        // multi-field methods.
        BooleanQuery Bquery = new BooleanQuery();

        for (int i = 0; i < indexTitle.length; i++) {
            String fld = indexTitle[i];
            String text = indexInfo[i];

            Term term = new Term(fld, text);
            Query query = new TermQuery(term);
            BooleanClause.Occur occur = BooleanClause.Occur.MUST;
            Bquery.add(query, occur);
        }

        IndexSearcher is = new IndexSearcher(indexReader);

        TopDocs td = is.search(Bquery, 1000);
        System.out.println("共为您查找到" + td.totalHits + "条结果");
        ScoreDoc sds[] = td.scoreDocs;

        //循环输出查找结果
        for (ScoreDoc sd : sds) {
            Map map = new HashMap();

            int count = 0;

            // Values come from stored fields; for a field with several values, get returns the
            // first.
            Document d = is.doc(sd.doc);
            //显示的字段
            for (String dit : directInfoTitle) {
                String value = d.get(dit);
                map.put(dit, value);

                count++;

                //放入list并且重置map和计数器
                if (count == directInfoTitle.length) {
                    list.add(map);
                    map = new HashMap();
                    count = 0;
                }
            }
        }
        return list;
    }

    /**
     * 多条件加时间精确查询
     * 
     * @param indexTitle
     * @param indexInfo
     * @param timeTitle
     * @param dateLower
     * @param dateUpper
     * @param directInfoTitle
     * @return
     * @throws Exception
     */
    public List accurateSearch(String[] indexTitle, String[] indexInfo, String timeTitle, String dateLower, String dateUpper, String[] directInfoTitle) throws Exception {
        List list = new ArrayList();

        // Combines the inclusive time range with exact terms, and a hit must satisfy every clause.
        BooleanQuery Bquery = new BooleanQuery();

        //time
        BytesRef lowerTerm = new BytesRef(dateLower);
        BytesRef upperTerm = new BytesRef(dateUpper);
        Query queryDateRange = new TermRangeQuery(timeTitle, lowerTerm, upperTerm, true, true);
        Bquery.add(queryDateRange, BooleanClause.Occur.MUST);

        //index
        for (int i = 0; i < indexTitle.length; i++) {
            String fld = indexTitle[i];
            String text = indexInfo[i];

            Term term = new Term(fld, text);
            Query query = new TermQuery(term);
            Bquery.add(query, BooleanClause.Occur.MUST);
        }

        IndexSearcher is = new IndexSearcher(indexReader);

        TopDocs td = is.search(Bquery, 1000);
        System.out.println("共为您查找到" + td.totalHits + "条结果");
        ScoreDoc sds[] = td.scoreDocs;

        //循环输出查找结果
        for (ScoreDoc sd : sds) {
            Map map = new HashMap();

            int count = 0;

            // Each hit is turned into one map of the requested stored fields, built as in the
            // other searches.
            Document d = is.doc(sd.doc);
            //显示的字段
            for (String dit : directInfoTitle) {
                String value = d.get(dit);
                map.put(dit, value);

                count++;

                //放入list并且重置map和计数器
                if (count == directInfoTitle.length) {
                    list.add(map);
                    map = new HashMap();
                    count = 0;
                }
            }
        }
        return list;
    }

    /**
     * 单条件通配符查询
     * 
     * @param indexTitle
     *            索引字段
     * @param indexInfo
     *            查询内容
     * @param directInfoTitle
     *            显示字段
     * @throws Exception
     */
    public List wildcardSearch(String indexTitle, String indexInfo, String[] directInfoTitle) throws Exception {
        List list = new ArrayList();

        //启用通配符
        Term term = new Term(indexTitle, "*" + indexInfo + "*");
        Query query = new WildcardQuery(term);

        // Needs beginReader to have been called; the search uses that open reader.
        IndexSearcher is = new IndexSearcher(indexReader);

        TopDocs td = is.search(query, 1000);
        System.out.println("共为您查找到" + td.totalHits + "条结果");
        ScoreDoc sds[] = td.scoreDocs;

        //循环输出查找结果
        for (ScoreDoc sd : sds) {
            Map map = new HashMap();

            //查询输出控制点
            int count = 0;

            //显示查询数据点
            Document d = is.doc(sd.doc);
            //显示的字段
            for (String dit : directInfoTitle) {
                String value = d.get(dit);
                map.put(dit, value);
                count++;

                //放入list并且重置map和计数器
                if (count == directInfoTitle.length) {
                    list.add(map);
                    map = new HashMap();
                    count = 0;
                }
            }
        }
        return list;
    }

    /**
     * 多条件通配符查询
     * 
     * @param indexTitle
     * @param indexInfo
     * @param directInfoTitle
     * @throws Exception
     */
    public List wildcardSearch(String[] indexTitle, String[] indexInfo, String[] directInfoTitle) throws Exception {
        List list = new ArrayList();
        List<List<BdField>> bdfss = new ArrayList<List<BdField>>();
        // Every contains clause is required, so a hit needs each field to hold a term containing
        // its paired text.
        BooleanQuery Bquery = new BooleanQuery();

        for (int i = 0; i < indexTitle.length; i++) {
            String fld = indexTitle[i];
            String text = indexInfo[i];

            Term term = new Term(fld, "*" + text + "*");
            Query query = new WildcardQuery(term);
            BooleanClause.Occur occur = BooleanClause.Occur.MUST;
            Bquery.add(query, occur);

        }

        IndexSearcher is = new IndexSearcher(indexReader);

        TopDocs td = is.search(Bquery, 1000);
        System.out.println("共为您查找到" + td.totalHits + "条结果");
        ScoreDoc sds[] = td.scoreDocs;

        //循环输出查找结果
        for (ScoreDoc sd : sds) {
            Map map = new HashMap();

            int count = 0;

            // Results are gathered the same way as in the exact searches, capped at 1000.
            Document d = is.doc(sd.doc);
            //显示的字段
            for (String dit : directInfoTitle) {
                String value = d.get(dit);
                map.put(dit, value);

                count++;

                //放入list并且重置map和计数器
                if (count == directInfoTitle.length) {
                    list.add(map);
                    map = new HashMap();
                    count = 0;
                }
            }
        }
        return list;
    }

    /**
     * 多条件加时间通配符查询
     * 
     * @param indexTitle
     * @param indexInfo
     * @param timeTitle
     * @param dateLower
     * @param dateUpper
     * @param directInfoTitle
     * @return
     * @throws Exception
     */
    public List wildcardSearch(String[] indexTitle, String[] indexInfo, String timeTitle, String dateLower, String dateUpper, String[] directInfoTitle) throws Exception {
        List list = new ArrayList();

        // The time range and every contains condition are all required.
        BooleanQuery Bquery = new BooleanQuery();

        //time
        BytesRef lowerTerm = new BytesRef(dateLower);
        BytesRef upperTerm = new BytesRef(dateUpper);
        Query queryDateRange = new TermRangeQuery(timeTitle, lowerTerm, upperTerm, true, true);
        Bquery.add(queryDateRange, BooleanClause.Occur.MUST);

        //index
        for (int i = 0; i < indexTitle.length; i++) {
            String fld = indexTitle[i];
            String text = indexInfo[i];

            Term term = new Term(fld, "*" + text + "*");
            Query query = new WildcardQuery(term);
            Bquery.add(query, BooleanClause.Occur.MUST);
        }

        IndexSearcher is = new IndexSearcher(indexReader);

        // A hit count above 1000 still returns only the 1000 best hits.
        TopDocs td = is.search(Bquery, 1000);
        System.out.println("共为您查找到" + td.totalHits + "条结果");
        ScoreDoc sds[] = td.scoreDocs;

        //循环输出查找结果
        for (ScoreDoc sd : sds) {
            Map map = new HashMap();

            int count = 0;

            Document d = is.doc(sd.doc);
            //显示的字段
            for (String dit : directInfoTitle) {
                String value = d.get(dit);
                map.put(dit, value);

                count++;

                //放入list并且重置map和计数器
                if (count == directInfoTitle.length) {
                    list.add(map);
                    map = new HashMap();
                    count = 0;
                }
            }
        }
        return list;
    }

    /**
     * <p>
     * 说明：混合式索引查询，可以查询精确式也可以同时查询通配符式，亦可以不加查询条件进行全文检索
     * </p>
     * 
     * @param termIndexTitle
     *            精确式查询时的字段参数
     * @param termIndexInfo
     *            精确式查询时的内容参数
     * @param wildcardIndexTitle
     *            通配符查询时的字段参数
     * @param wildcardIndexInfo
     *            通配符查询时的内容参数
     * @param timeTitle
     *            进行时间查询时的字段参数
     * @param dateLower
     *            进行时间查询时的最小值
     * @param dateUpper
     *            进行时间查询时的最大值
     * @param directInfoTitle
     *            返回记录中查询的字段组
     * @param maxRecords
     *            返回记录的一个最大值，为空的话默认为1000，为了避免返回超出预期的长度，不建议设置大于1000的代码
     * @return
     * @throws Exception
     */
    public List mixSearch(String[] termIndexTitle, String[] termIndexInfo, String[] wildcardIndexTitle, String[] wildcardIndexInfo, String timeTitle, String dateLower,
                          String dateUpper, String[] directInfoTitle, Integer maxRecords) throws Exception {

        // A null maxRecords becomes 1000; any other value is passed to the search as given.
        if (maxRecords == null) {
            maxRecords = 1000;
        }

        List list = new ArrayList();

        BooleanQuery Bquery = new BooleanQuery();

        //DataRange Test
        BytesRef lowerTerm = new BytesRef(dateLower);
        BytesRef upperTerm = new BytesRef(dateUpper);
        Query queryDateRange = new TermRangeQuery(timeTitle, lowerTerm, upperTerm, true, true);
        // The range clause is added on every call, so timeTitle, dateLower and dateUpper must
        // always be supplied.
        Bquery.add(queryDateRange, BooleanClause.Occur.MUST);

        //Term Test
        if (termIndexTitle != null) {
            for (int i = 0; i < termIndexTitle.length; i++) {
                String fld = termIndexTitle[i];
                String text = termIndexInfo[i];

                Term term = new Term(fld, text);
                Query query = new TermQuery(term);
                Bquery.add(query, BooleanClause.Occur.MUST);
            }
        }

        //Wildcard Test
        if (wildcardIndexTitle != null) {
            for (int i = 0; i < wildcardIndexTitle.length; i++) {
                String fld = wildcardIndexTitle[i];
                String text = wildcardIndexInfo[i];

                Term term = new Term(fld, "*" + text + "*");
                Query query = new WildcardQuery(term);
                Bquery.add(query, BooleanClause.Occur.MUST);
            }
        }

        IndexSearcher is = new IndexSearcher(indexReader);

        // maxRecords caps the size of the returned list, while totalHits still counts every match.
        TopDocs td = is.search(Bquery, maxRecords);
        System.out.println("共为您查找到" + td.totalHits + "条结果");
        ScoreDoc sds[] = td.scoreDocs;

        //循环输出查找结果
        for (ScoreDoc sd : sds) {
            Map map = new HashMap();

            int count = 0;

            // Each hit becomes one map of stored values, with null for missing or unstored fields.
            Document d = is.doc(sd.doc);
            //显示的字段
            for (String dit : directInfoTitle) {
                String value = d.get(dit);
                map.put(dit, value);

                count++;

                //放入list并且重置map和计数器
                if (count == directInfoTitle.length) {
                    list.add(map);
                    map = new HashMap();
                    count = 0;
                }
            }
        }
        return list;
    }

    /**
     * <p>
     * 说明：混合式分词查询，可以查询精确式也可以同时查询通配符式，亦可以不加查询条件进行全文检索
     * </p>
     * 
     * @param termIndexTitle
     *            精确式查询时的字段参数
     * @param termIndexInfo
     *            精确式查询时的内容参数
     * @param wildcardIndexTitle
     *            通配符查询时的字段参数
     * @param wildcardIndexInfo
     *            通配符查询时的内容参数
     * @param indexSplitTitle
     *            分词查询字段组
     * @param indexSplitInfo
     *            分词查询内容组
     * @param timeTitle
     *            进行时间查询时的字段参数
     * @param dateLower
     *            进行时间查询时的最小值
     * @param dateUpper
     *            进行时间查询时的最大值
     * @param directInfoTitle
     *            返回记录中查询的字段组
     * @param maxRecords
     *            返回记录的一个最大值，为空的话默认为1000，为了避免返回超出预期的长度，不建议设置大于1000的代码
     * @return
     * @throws Exception
     */
    public List mixSearch(String[] termIndexTitle, String[] termIndexInfo, String[] wildcardIndexTitle, String[] wildcardIndexInfo, String[] indexSplitTitle, String[] indexSplitInfo,
                          String timeTitle, String dateLower, String dateUpper, String[] directInfoTitle, Integer maxRecords) throws Exception {

        if (maxRecords == null) {
            maxRecords = 1000;
        }

        List list = new ArrayList();

        // Builds the same range, term and wildcard clauses as the other mixSearch, plus one
        // contains clause per word of each split text.
        BooleanQuery Bquery = new BooleanQuery();

        //DataRange Test
        BytesRef lowerTerm = new BytesRef(dateLower);
        BytesRef upperTerm = new BytesRef(dateUpper);
        Query queryDateRange = new TermRangeQuery(timeTitle, lowerTerm, upperTerm, true, true);
        Bquery.add(queryDateRange, BooleanClause.Occur.MUST);

        //Term Test
        if (termIndexTitle != null) {
            for (int i = 0; i < termIndexTitle.length; i++) {
                String fld = termIndexTitle[i];
                String text = termIndexInfo[i];

                Term term = new Term(fld, text);
                Query query = new TermQuery(term);
                Bquery.add(query, BooleanClause.Occur.MUST);
            }
        }

        //Wildcard Test
        if (wildcardIndexTitle != null) {
            for (int i = 0; i < wildcardIndexTitle.length; i++) {
                String fld = wildcardIndexTitle[i];
                String text = wildcardIndexInfo[i];

                Term term = new Term(fld, "*" + text + "*");
                Query query = new WildcardQuery(term);
                Bquery.add(query, BooleanClause.Occur.MUST);
            }
        }

        //Split Test
        if (indexSplitTitle != null) {
            for (int i = 0; i < indexSplitTitle.length; i++) {

                String fld = indexSplitTitle[i];
                String text = indexSplitInfo[i];
                // Only spaces are collapsed; tabs and line breaks stay inside the words.
                text = text.replaceAll(" +", " ");//把多个空格转化成一个
                text = text.trim();//把String 两端的空格去掉
                // Turns "  red   apple " into "red apple" and then into "red" and "apple". Text
                // that is blank after trimming gives one empty word, whose pattern "**" matches
                // any term in the field.
                String[] textArray = text.split(" ");
                for (int j = 0; j < textArray.length; j++) {
                    String splitText = textArray[j];
                    // Each word is a separate required contains clause, so every word must appear
                    // inside some term of the field, in any order.
                    Term term = new Term(fld, "*" + splitText + "*");
                    Query query = new WildcardQuery(term);
                    BooleanClause.Occur occur = BooleanClause.Occur.MUST;
                    Bquery.add(query, occur);
                }
            }
        }

        IndexSearcher is = new IndexSearcher(indexReader);

        // Capped by maxRecords, as in the other mixSearch.
        TopDocs td = is.search(Bquery, maxRecords);
        System.out.println("共为您查找到" + td.totalHits + "条结果");
        ScoreDoc sds[] = td.scoreDocs;

        //循环输出查找结果
        for (ScoreDoc sd : sds) {
            Map map = new HashMap();

            int count = 0;

            Document d = is.doc(sd.doc);
            //显示的字段
            for (String dit : directInfoTitle) {
                String value = d.get(dit);
                map.put(dit, value);

                count++;

                //放入list并且重置map和计数器
                if (count == directInfoTitle.length) {
                    list.add(map);
                    map = new HashMap();
                    count = 0;
                }
            }
        }
        return list;
    }

    /**
     * Returns the analyzer that the next writer config will use; the searches never use it.
     */
    public Analyzer getAnalyzer() {
        return analyzer;
    }

    /**
     * Takes effect only for a writer created afterwards by beginWriter; an already open writer
     * keeps the analyzer it was built with.
     */
    public void setAnalyzer(Analyzer analyzer) {
        this.analyzer = analyzer;
    }
}
