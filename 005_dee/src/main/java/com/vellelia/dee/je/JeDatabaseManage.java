/*
 * Opens and closes JE databases in a given Environment, creating each one on its first open.
 * openClassDb always opens the fixed name classDB.
 */
package com.vellelia.dee.je;

import com.sleepycat.je.Database;
import com.sleepycat.je.DatabaseConfig;
import com.sleepycat.je.Environment;

public class JeDatabaseManage {

	public static Database openDatabase(String databaseName, Environment myEnv) {
		DatabaseConfig myDbConfig = new DatabaseConfig();
		myDbConfig.setReadOnly(false);
		myDbConfig.setAllowCreate(true);
		// The null transaction argument opens the database outside any explicit transaction.
		return myEnv.openDatabase(null, databaseName, myDbConfig); 
	}
	
	public static Database openClassDb(Environment myEnv) {
		DatabaseConfig myDbConfig = new DatabaseConfig();
		myDbConfig.setReadOnly(false);
		myDbConfig.setAllowCreate(true);
		return myEnv.openDatabase(null, "classDB", myDbConfig); 
	}
	
	public static void closeDatabase(Database database) {
		if(database != null) 
			database.close();
	}
}
