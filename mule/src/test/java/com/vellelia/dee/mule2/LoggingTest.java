package com.vellelia.dee.mule2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sleepycat.je.Database;
import com.vellelia.dee.je.JeDataBaseEnv;
import com.vellelia.dee.je.JeDatabaseManage;
import com.vellelia.dee.mule.util.json.JSONUtil;
import com.vellelia.dee.neo4j.Neo4jDataBase;
import com.vellelia.dee.neo4j.Neo4jDataBaseOperator;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mule.api.MuleContext;
import org.mule.util.FileUtils;

/** A flow whose steps log to JSON files, to H2's log tables, to BerkeleyDB JE and Neo4j. */
class LoggingTest {

	static final String URL = "jdbc:h2:mem:logging;DB_CLOSE_DELAY=-1";

	static File dir;

	static Connection db;

	static MuleContext ctx;

	@BeforeAll
	static void start() throws Exception {
		dir = Files.createTempDirectory("logging").toFile();
		db = DriverManager.getConnection(URL, "sa", "");
		db.createStatement().execute("create table BOKEDEE_INTERFACE_STATUSLOG(ID varchar(64) primary key, STARTTIMESTAMP timestamp,"
				+ " ENDTIMESTAMP timestamp, USETIMESTAMP int, INTERFACEID varchar(64), SERVICEID varchar(64), INTERFACEDESC varchar(200),"
				+ " SERVICEDESC varchar(200), INTERFACENAME varchar(100), SERVICENAME varchar(100), STATUS int, TRANSFERDATASIZE int)");
		db.createStatement().execute("create table BOKEDEE_INTERFACE_DETLOG(ID varchar(64), TRANSFORMER_NAME varchar(100), PROCESS_DATETIME timestamp,"
				+ " PAYLOAD_TYPE varchar(200), ISNORMAL int, PAYLOAD_CONTENT blob, INBOUND_PROPERTY blob, SESSION_PROPERTY blob,"
				+ " OUTBOUND_PROPERTY blob, INVOCATION_PROPERTY blob)");
		System.setProperty("dee.jdbc.url", URL);
		System.setProperty("dee.log.dir", new File(dir, "logs").getPath());
		System.setProperty("dee.bje.path", new File(dir, "bje").getPath());
		new File(dir, "bje").mkdirs();
		if (System.getProperty("dee.neo4j.path") == null) {
			System.setProperty("dee.neo4j.path", new File(dir, "neo4j").getPath());
		}
		ctx = TransportsHost.start();
	}

	@AfterAll
	static void stop() throws Exception {
		ctx.dispose();
		db.close();
	}

	@Test
	void eachStepIsLoggedAndTheLastClosesTheRun() throws Exception {
		assertEquals("order-1 handled", TransportsHost.send(ctx, "logged", "order-1"));

		Collection files = FileUtils.listFiles(new File(dir, "logs/logged"), new String[] { "txt" }, true);
		assertEquals(1, files.size());
		Map record = JSONUtil.fromJsonToMap(FileUtils.readFileToString((File) files.iterator().next(), "UTF-8").split("=====")[0]);
		assertEquals("order-1", record.get("Payload_Content"));
		assertEquals("received", record.get("Transformer_Name"));

		ResultSet rs = db.createStatement().executeQuery("select ID, STATUS, SERVICENAME, TRANSFERDATASIZE, USETIMESTAMP from BOKEDEE_INTERFACE_STATUSLOG");
		assertTrue(rs.next());
		String id = rs.getString(1);
		assertEquals(1, rs.getInt(2));
		assertEquals("logged", rs.getString(3));
		assertEquals(7, rs.getInt(4));
		assertNotNull(rs.getObject(5));
		rs = db.createStatement().executeQuery("select TRANSFORMER_NAME, PAYLOAD_CONTENT from BOKEDEE_INTERFACE_DETLOG where ID = '" + id + "' order by PROCESS_DATETIME");
		assertTrue(rs.next());
		assertEquals("received", rs.getString(1));
		assertEquals("order-1", new String(rs.getBytes(2), "UTF-8"));
		assertTrue(rs.next());
		assertEquals("order-1 handled", new String(rs.getBytes(2), "UTF-8"));

		Database je = JeDatabaseManage.openDatabase("transports_logged", JeDataBaseEnv.getInstance(System.getProperty("dee.bje.path")).getMyEnv());
		assertEquals(1, je.count());
		je.close();
		String day = "transports_logged_" + new SimpleDateFormat("yyyyMMdd").format(new Date());
		Neo4jDataBaseOperator neo = new Neo4jDataBaseOperator(Neo4jDataBase.getInstance(System.getProperty("dee.neo4j.path")).getGraphNeoDb(), "transports_logged");
		assertNotNull(neo.getNodeFromIndex(day, day));
	}
}
