/*
 * Checked exception for database errors: empty, with a message, or wrapping a cause.
 */
package com.neusoft.app.bandao.commons.exception;

/**
 * DB相关异常
 */
public class DBException extends Exception {
	private static final long serialVersionUID = 1L;

	public DBException() {
		super();
	}

	public DBException(Exception e) {
		super(e);
	}

	public DBException(String errMsg) {
		super(errMsg);
	}

}
