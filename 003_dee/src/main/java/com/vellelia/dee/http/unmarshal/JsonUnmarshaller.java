/*
 * Parses a JSON string into a BokeDeeResponse, creating one shared Gson instance on first use and
 * reusing it afterwards.
 */
package com.vellelia.dee.http.unmarshal;

import com.vellelia.dee.BokeDeeResponse;
import com.vellelia.dee.gson.Gson;

public class JsonUnmarshaller {
	
	private static Gson gson;

	public static BokeDeeResponse unmarshal(String json){
		BokeDeeResponse bdr=null;
		try{
			if(gson==null){
				gson=new Gson();
			}
			bdr=gson.fromJson(json, BokeDeeResponse.class);
		}catch(Exception e){
			// Any parse or mapping failure is rethrown unchecked, with the original exception kept
			// as its cause.
			throw new RuntimeException(e);
		}
		return bdr;
	}

}
