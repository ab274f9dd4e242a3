package com.syrorio.srv.sql;

/** This exception signals that a type is not supported.
 */
public class TypeNotSupportedException extends Exception {

	/**
	 * Construct a new TypeNotSupportedException.
	 */
	public TypeNotSupportedException() {
		super();
	}

	/**
	 * Construct a new TypeNotSupportedException with a message
	 * @param s Message about exception that occurred
	 */
	public TypeNotSupportedException(String s) {
		super(s);
	}

}
