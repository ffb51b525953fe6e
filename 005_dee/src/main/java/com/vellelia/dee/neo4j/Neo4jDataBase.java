/*
 * Keeps one embedded Neo4j graph database per JVM, created on the first getInstance call with a
 * non-null path and shut down by a JVM shutdown hook. createGraphDb opens the store with fixed
 * settings and registers the hook. getInstance stores the result together with its path. Later
 * calls ignore their argument and return the stored instance. A null path before creation returns
 * null.
 */
package com.vellelia.dee.neo4j;

import java.util.HashMap;
import java.util.Map;

import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.kernel.EmbeddedGraphDatabase;

public class Neo4jDataBase {
	private static volatile Neo4jDataBase neo4jDataBase = null;
	
	private GraphDatabaseService graphNeoDb;
	
	private String dbPath;

	private Neo4jDataBase() {

	}

	public static synchronized Neo4jDataBase getInstance(String dbPath) {
		if (neo4jDataBase == null && (dbPath != null)) {
			// This block locks the same class monitor that the synchronized static method already
			// holds, so it adds no further exclusion.
			synchronized (Neo4jDataBase.class) {
				Neo4jDataBase instance = new Neo4jDataBase();
				instance.setDbPath(dbPath);
				GraphDatabaseService graphDb = createGraphDb(dbPath);
				instance.setGraphNeoDb(graphDb);
				neo4jDataBase = instance;
			}
		}

		return neo4jDataBase;
	}

	/**
	 * Each call opens a new database at storeDir and adds another shutdown hook, whether or not
	 * the singleton already exists.
	 */
	public static GraphDatabaseService createGraphDb(String storeDir) {
	    Map<String, String> config = new HashMap<String, String>();
	    config.put( "neostore.nodestore.db.mapped_memory", "5M" );
	    config.put( "string_block_size", "6" );
	    config.put( "array_block_size", "30" );
	    config.put( "use_memory_mapped_buffers", "true" );
	    config.put( "dump_configuration", "true" );
	    config.put( "execution_guard_enabled", "true" );
	    config.put( "org.neo4j.server.webserver.limit.executiontime", "80000" );// 设置执行超时的时间
	    
		GraphDatabaseService graphDb = new EmbeddedGraphDatabase(storeDir,config);
		registerShutdownHook(graphDb);
		return graphDb;
	}

	private static void registerShutdownHook(final GraphDatabaseService graphDb) {
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				graphDb.shutdown();
			}
		});
	}

	public GraphDatabaseService getGraphNeoDb() {
		return graphNeoDb;
	}

	public void setGraphNeoDb(GraphDatabaseService graphNeoDb) {
		this.graphNeoDb = graphNeoDb;
	}

	public String getDbPath() {
		return dbPath;
	}

	public void setDbPath(String dbPath) {
		this.dbPath = dbPath;
	}
	
}
