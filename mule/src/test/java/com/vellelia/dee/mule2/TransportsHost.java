package com.vellelia.dee.mule2;

import java.sql.Connection;
import java.sql.DriverManager;

import org.mule.api.MuleContext;
import org.mule.api.MuleMessage;
import org.mule.config.spring.SpringXmlConfigurationBuilder;
import org.mule.context.DefaultMuleContextFactory;

/** Starts mule-transports.xml the way Mule loads a configuration, as the interface folder "transports". */
final class TransportsHost {

	private TransportsHost() {
	}

	static MuleContext start() throws Exception {
		MuleContext ctx = new DefaultMuleContextFactory().createMuleContext(new SpringXmlConfigurationBuilder("mule-transports.xml"));
		ctx.start();
		return ctx;
	}

	/** Sends payload to vm://path and returns the answer, which must carry no exception. */
	static Object send(MuleContext ctx, String path, Object payload) throws Exception {
		MuleMessage m = ctx.getClient().send("vm://" + path, payload, null);
		if (m.getExceptionPayload() != null) {
			throw new AssertionError(m.getExceptionPayload().getRootException());
		}
		return m.getPayload();
	}

	/** An in-memory H2 database with the given tables, which the configuration's data source then uses. */
	static Connection database(String name, String... ddl) throws Exception {
		String url = "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1";
		Connection db = DriverManager.getConnection(url, "sa", "");
		for (String sql : ddl) {
			db.createStatement().execute(sql);
		}
		System.setProperty("dee.jdbc.url", url);
		return db;
	}
}
