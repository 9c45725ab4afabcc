/*
 * Checked exception whose message is always the fixed text "Connection Error".
 */
package com.pelsafen.weather.cache;

public class ConnectionException extends Exception {
    
	private static final long serialVersionUID = -4340746575509376119L;

	public ConnectionException() {
    	super("Connection Error");
    }

}
