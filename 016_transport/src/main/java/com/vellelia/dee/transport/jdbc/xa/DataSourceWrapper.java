package com.vellelia.dee.transport.jdbc.xa;

import javax.sql.XADataSource;

/**
 * A DataSource over an XADataSource whose connections enlist in the current Mule transaction
 * (Mule's JDBC transport wrapper).
 */
public class DataSourceWrapper extends org.mule.transport.jdbc.xa.DataSourceWrapper {

	public DataSourceWrapper(XADataSource xaDataSource) {
		super(xaDataSource);
	}
}
