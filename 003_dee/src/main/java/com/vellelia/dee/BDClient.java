/*
 * Contract for an object that sends one request and returns the response as a string.
 */
package com.vellelia.dee;

public interface BDClient {
	public String sendRequest();
}
