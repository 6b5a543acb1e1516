/*
 * Checked exception for network failures, wrapping the cause and optionally adding a message.
 */
package com.neusoft.app.bandao.commons.exception;

public class NetworkException extends Exception {

	private static final long serialVersionUID = 1L;

	public NetworkException() {
	}

	public NetworkException(String msg, Exception e) {
		super(msg, e);
	}

	public NetworkException(Exception e) {
		super(e);
	}
}
