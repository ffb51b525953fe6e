/*
 * Lazily created shared entry point that runs a request by asking it for its client and calling
 * sendRequest on that client.
 */
package com.vellelia.dee;

public class BokeDeeClient {

	private static BokeDeeClient bdc=null;

	public static synchronized BokeDeeClient getInstance( ){
		if (bdc == null) { 
            bdc = new BokeDeeClient(); 
        } 
        return bdc; 
	}
	
	private BokeDeeClient (){
		
	}
	
	public String execute(BokeDeeRequest bdr){		
		return bdr.getRequestClient().sendRequest();
	}
	
}
