/*
 * Restarts the embedded Neo4j graph database at the path held by ScheduleRuntimeManage. It shuts
 * down the current instance and stores a newly created one in the same singleton. The result is
 * returned as a TimingTaskReturnMessage.
 */
package com.vellelia.dee.timing.jobs;

import com.vellelia.dee.neo4j.Neo4jDataBase;
import com.vellelia.dee.timing.AbstractStatefulJobProgram;
import com.vellelia.dee.timing.IJobContext;
import com.vellelia.dee.timing.TimingTaskReturnMessage;
import com.vellelia.dee.timing.runtime.ScheduleRuntimeManage;

/**
 * neo4j关闭和开启数据库
 */
public class Neo4jDBCloseStartStatefulJob extends AbstractStatefulJobProgram {

	@Override
	public Object _cancel(IJobContext context) {
		return null;
	}

	@Override
	public Object _execute(IJobContext context) {
		TimingTaskReturnMessage ttrm = new TimingTaskReturnMessage();
		try {
			String neo4jDbPath = ScheduleRuntimeManage.getInstance().getNeo4jDbPath();
			Neo4jDataBase neo4jDataBase = Neo4jDataBase.getInstance(neo4jDbPath);
			// The old instance is shut down before a new one is opened on the same path. If
			// creation then throws, the error is returned and the singleton still holds the
			// shut-down instance.
			neo4jDataBase.getGraphNeoDb().shutdown();
			neo4jDataBase.setGraphNeoDb(Neo4jDataBase.createGraphDb(neo4jDbPath));
			ttrm.setMuleContextIsError(false);
		} catch (Exception e) {
			ttrm.setMuleContextIsError(true);
			ttrm.setException(e);
		}
		return ttrm;
	}

}
