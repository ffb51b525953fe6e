/*
 * Lazily opens one writable Berkeley DB JE Environment for the whole process on the first
 * getInstance call with a non-null path, creating the directory's store if needed, and registers a
 * JVM shutdown hook that cleans and closes it. Later calls return that same instance and ignore
 * the path they pass.
 */
package com.vellelia.dee.je;

import com.sleepycat.je.Environment;
import com.sleepycat.je.EnvironmentConfig;

import java.io.File;

public class JeDataBaseEnv {
	private static JeDataBaseEnv jeDataBaseEnv = null;
	
	private Environment myEnv; 
		  
	private JeDataBaseEnv(){
		
	}
	
	public static synchronized JeDataBaseEnv getInstance(String DbPath){
		 // Before any instance exists, a null path returns null and creates nothing.
		 if (jeDataBaseEnv == null && (DbPath!=null)) {
			 
			 JeDataBaseEnv instance = new JeDataBaseEnv();
			 
			 EnvironmentConfig myEnvConfig = new EnvironmentConfig();
		     myEnvConfig.setReadOnly(false);
			 myEnvConfig.setAllowCreate(true);
			 myEnvConfig.setTxnNoSyncVoid(false);
			 
			 Environment myEnv = new Environment(new File(DbPath), myEnvConfig); 
			 instance.setMyEnv(myEnv);
			 jeDataBaseEnv = instance;
			 // The instance is published before the hook is added; if the Environment constructor
			 // throws, the field stays null, so a later call tries again.
			 registerShutdownHook(myEnv);
		 }
		 
		 return jeDataBaseEnv;
    }
	
	private static void registerShutdownHook( final Environment myEnv )
    {
        Runtime.getRuntime().addShutdownHook( new Thread()
        {
            @Override
            public void run()
            {
                myEnv.cleanLog();  
    			myEnv.close();
            }
        });
    }

	public Environment getMyEnv() {
		return myEnv;
	}

	public void setMyEnv(Environment myEnv) {
		this.myEnv = myEnv;
	}
}
