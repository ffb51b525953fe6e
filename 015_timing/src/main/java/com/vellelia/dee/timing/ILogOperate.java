/*
 * Log maintenance: indexing logs into Lucene, querying or deleting them by task, job type and date
 * or date range, or deleting them directly without Lucene.
 */
package com.vellelia.dee.timing;

import java.io.IOException;
import java.util.Map;

public interface ILogOperate {
	/**
	 * 将日志写入lucene
	 */
	public Map logToLucene() throws Exception;
	
	/**
	 * 查询删除日志
	 */
	public Map deleteLog(String timingTaskId, String jobType, String date, boolean isDelete) throws IOException;
	
	public Map deleteLog(String[] timingTaskId, String[] jobType, String startDate, String endDate, String direction) throws IOException;

	/**
	 * 根据条件删除日志（不经过lucene）
	 */
	public Map deleteLogWithoutLucene(String timingTaskId,String jobType) throws IOException;
}
