package com.vellelia.dee.timing;

import com.vellelia.dee.mule.util.json.JSONUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.analysis.KeywordAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;
import org.mule.util.FileUtils;

/**
 * The log operations the timing jobs are given (ScheduleRuntimeManage.setLogOrerate): the timing
 * task logs WriteToLog keeps under the system property bokedee.logpath.timingtaskLog
 * (&lt;jobtype&gt;/&lt;timingTaskId&gt;/&lt;yyyyMMdd&gt;/&lt;hour&gt;.txt) are indexed into a Lucene index, one
 * document a record with its fields and its start time as "starttimestamp", and deleted from it
 * or from the log folders by time range. Lucene 3.6, the version the embedded Neo4j indexes with.
 */
public class LuceneLogOperate implements ILogOperate {

	private static final String spliteChar = "===================BokeDee===================";

	private final String indexPath;

	/** Files written before this time were indexed by an earlier run. */
	private long lastIndexed = 0;

	public LuceneLogOperate(String indexPath) {
		this.indexPath = indexPath;
	}

	/**
	 * Indexes the records of the log files written since the last run; a record keeps its
	 * document id (file and place), so a file indexed again replaces its documents.
	 * Gives indexStatus 1 and count, or indexStatus 0 and msg.
	 */
	public synchronized Map logToLucene() throws Exception {
		Map result = new HashMap();
		long start = System.currentTimeMillis();
		int count = 0;
		IndexWriter writer = null;
		try {
			writer = openWriter();
			File root = new File(System.getProperty("bokedee.logpath.timingtaskLog"));
			Collection files = root.isDirectory() ? FileUtils.listFiles(root, new String[] { "txt" }, true) : Collections.EMPTY_LIST;
			for (Object f : files) {
				File file = (File) f;
				if (file.lastModified() < lastIndexed) {
					continue;
				}
				String[] records = FileUtils.readFileToString(file, "UTF-8").split(spliteChar);
				for (int i = 0; i < records.length; i++) {
					if (records[i].trim().length() == 0) {
						continue;
					}
					Map record = JSONUtil.fromJsonToMap(records[i]);
					String id = file.getPath() + "#" + i;
					Document doc = new Document();
					doc.add(new Field("id", id, Field.Store.YES, Field.Index.NOT_ANALYZED));
					doc.add(new Field("starttimestamp", String.valueOf(record.get("starttime")), Field.Store.YES, Field.Index.NOT_ANALYZED));
					for (Object key : record.keySet()) {
						doc.add(new Field((String) key, String.valueOf(record.get(key)), Field.Store.YES, Field.Index.NOT_ANALYZED));
					}
					writer.updateDocument(new Term("id", id), doc);
					count++;
				}
			}
			writer.commit();
			lastIndexed = start;
			result.put("indexStatus", 1);
			result.put("count", count);
		} catch (Exception e) {
			result.put("indexStatus", 0);
			result.put("msg", e.getMessage());
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
		return result;
	}

	/**
	 * Deletes the documents whose field timeTitle lies between dateLower and dateUpper (both
	 * included, compared as text, e.g. "yyyy-MM-dd HH:mm:ss"); merge also merges the index's
	 * segments. Gives result, and data on failure.
	 */
	public synchronized Map deleteLog(String timeTitle, String dateLower, String dateUpper, boolean merge) throws IOException {
		Map result = new HashMap();
		IndexWriter writer = null;
		try {
			writer = openWriter();
			writer.deleteDocuments(new TermRangeQuery(timeTitle, dateLower, dateUpper, true, true));
			if (merge) {
				writer.forceMerge(5);
			}
			writer.commit();
			result.put("result", true);
			result.put("data", "");
		} catch (Exception e) {
			result.put("result", false);
			result.put("data", e.getMessage());
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
		return result;
	}

	/** No timing job deletes by task ids and job types. */
	public Map deleteLog(String[] timingTaskId, String[] jobType, String startDate, String endDate, String direction) throws IOException {
		throw new UnsupportedOperationException("deleteLog by task ids and job types");
	}

	/**
	 * Deletes the log folders of the days from dateLower to dateUpper (both included; only the
	 * day of "yyyy-MM-dd HH:mm:ss" counts) without touching the index. Gives result, and data
	 * (the number of folders, or the failure).
	 */
	public synchronized Map deleteLogWithoutLucene(String dateLower, String dateUpper) throws IOException {
		Map result = new HashMap();
		String lower = dateLower.substring(0, 10).replace("-", "");
		String upper = dateUpper.substring(0, 10).replace("-", "");
		int count = 0;
		try {
			File[] jobTypes = new File(System.getProperty("bokedee.logpath.timingtaskLog")).listFiles();
			for (int i = 0; jobTypes != null && i < jobTypes.length; i++) {
				File[] tasks = jobTypes[i].listFiles();
				for (int j = 0; tasks != null && j < tasks.length; j++) {
					File[] days = tasks[j].listFiles();
					for (int k = 0; days != null && k < days.length; k++) {
						String day = days[k].getName();
						if (day.compareTo(lower) >= 0 && day.compareTo(upper) <= 0) {
							FileUtils.deleteDirectory(days[k]);
							count++;
						}
					}
				}
			}
			result.put("result", true);
			result.put("data", String.valueOf(count));
		} catch (Exception e) {
			result.put("result", false);
			result.put("data", e.getMessage());
		}
		return result;
	}

	private IndexWriter openWriter() throws IOException {
		return new IndexWriter(FSDirectory.open(new File(indexPath)), new IndexWriterConfig(Version.LUCENE_36, new KeywordAnalyzer()));
	}
}
