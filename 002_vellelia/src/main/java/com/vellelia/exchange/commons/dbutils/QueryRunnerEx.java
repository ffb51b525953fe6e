package com.vellelia.exchange.commons.dbutils;

import org.apache.commons.dbutils.QueryRunner;

/**
 * The QueryRunner that the SQL transformers run their statements on, on connections they pass.
 */
public class QueryRunnerEx extends QueryRunner {

	public QueryRunnerEx() {
		super();
	}
}
