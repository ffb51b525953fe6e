/*
 * Lazily builds a pooled JDBC data source for the global monitoring store, using the
 * "globalDataSourceId" from the system configuration and the matching "DataSource.json" deployment
 * entry. A pool is created only after a probe query over the five monitoring tables succeeds;
 * otherwise `getDataSource` returns null and callers fall back to local storage. Each call
 * re-reads the configuration, and the pool is rebuilt when the id, URL, user or password
 * fingerprint differs from the one stored at the last build. `getTransactionTemplate` reuses one
 * manager and one template and rebinds the manager to the current data source on every call.
 */
package com.vellelia.dee.integration.monitor.manage;

import com.vellelia.dee.web.data.access.IDeployDataAccess;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.stereotype.Component;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

@Component
public class GlobalStoreDataSourceManage {

	private Log logger = LogFactory.getLog(this.getClass());

	@Autowired
	private IDeployDataAccess deployDataAccess;

	private BasicDataSource ds;

	private DataSourceTransactionManager dataSourceTransactionManager;

	private TransactionTemplate transactionTemplate;

	/**
	 * Fingerprint of the settings the current pool was built from, compared against a freshly
	 * computed one to decide whether to rebuild.
	 */
	private String dsv = null;

	/**
	 * The query references all five tables, so it fails if any one of them is missing, which
	 * counts as the store being unavailable.
	 */
	private final String selectSql = "select count(1) from BOKEDEE_RUNTIMEEXCEPTIONLOG,BOKEDEE_SERVICESEXECUTERECORD,BOKEDEE_WARNING_INFO,BOKEDEE_TASK_LOCK,BOKEDEE_TASK_TIME";

	public boolean isExist() {
		// Does the full `getDataSource` work, including reading configuration and possibly probing
		// the database, so callers that also call `getDataSource` repeat that work.
		return getDataSource() != null;
	}
	
	public TransactionTemplate getTransactionTemplate() {
		if (dataSourceTransactionManager == null) {
			dataSourceTransactionManager = new DataSourceTransactionManager();
		}
		// Rebinding on every call lets the manager follow a rebuilt pool; if configuration now
		// yields null, the manager is bound to null.
		dataSourceTransactionManager.setDataSource(getDataSource());
		if (transactionTemplate == null) {
			transactionTemplate = new TransactionTemplate(dataSourceTransactionManager);
			// Propagation and isolation are set only when the template is first created.
			transactionTemplate.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRED);
			transactionTemplate.setIsolationLevel(TransactionDefinition.ISOLATION_READ_COMMITTED);
		}
		return transactionTemplate;
	}

	@SuppressWarnings("unchecked")
	public DataSource getDataSource() {
		Map systemConfigMap = deployDataAccess.getSystemConfigMap();
		if (systemConfigMap == null) {
			return null;
		}
		String gsDatasourceID = (String) systemConfigMap.get("globalDataSourceId");
		if (StringUtils.isEmpty(gsDatasourceID)) {
			return null;
		}
		Map<String, String> publicDeployDataSourceMap = deployDataAccess.findAllPublicDeployMap("DataSource.json", gsDatasourceID);
		String ndsv = null;
		// The fingerprint is computed only when a pool already exists; on the first build it stays
		// null.
		if (ds != null) {
			ndsv = gsDatasourceID + publicDeployDataSourceMap.get("url") + publicDeployDataSourceMap.get("username") + publicDeployDataSourceMap.get("password");
		}
		if (ds == null || (ndsv != null && !ndsv.equals(dsv))) {
			// Class-level double-checked locking ensures concurrent first callers build only one
			// pool; the test is repeated inside because another thread may have built the pool
			// while this one waited.
			synchronized (GlobalStoreDataSourceManage.class) {
				if (ds == null || (ndsv != null && !ndsv.equals(dsv))) {
					try {
						// The probe opens its own `DriverManager` connection rather than using the
						// pool, and try-with-resources closes it and the statement.
						try (Connection connection = DriverManager.getConnection(publicDeployDataSourceMap.get("url"), publicDeployDataSourceMap.get("username"), publicDeployDataSourceMap.get("password")); PreparedStatement ps = connection.prepareStatement(selectSql)) {
							ps.executeQuery();
						}
					} catch (Exception e) {
						logger.error("转储数据库表不存在");
						// On probe failure, null is returned even if an earlier pool exists; `ds`
						// itself is left unchanged.
						return null;
					}
					ds = new BasicDataSource();
					ds.setUrl(publicDeployDataSourceMap.get("url"));
					ds.setUsername(publicDeployDataSourceMap.get("username"));
					ds.setPassword(publicDeployDataSourceMap.get("password"));
					// These values are parsed from strings outside the try block, so a missing or
					// non-numeric setting throws to the caller before `ds` is fully configured.
					ds.setMaxWaitMillis(Long.parseLong(publicDeployDataSourceMap.get("maxWait")));
					ds.setInitialSize(Integer.parseInt(publicDeployDataSourceMap.get("initialSize")));
					ds.setMaxTotal(Integer.parseInt(publicDeployDataSourceMap.get("maxActive")));
					dsv = ndsv;
				}
			}
		}
		return ds;
	}
}
