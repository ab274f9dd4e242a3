/*
 * Defines a named attribute with a default value and a bit set of flags, and leaves it to
 * subclasses to validate values and to write and read them on binary data streams. The flag
 * constants are powers of two, so they can be OR-ed together and tested with checkFlag.
 */
package com.syrorio.srv.resources;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class Attribute {

	// Flags
	public static final int COMPUTED = 1;
	public static final int EDITABLE = 2;
	public static final int MANDATORY = 4;
	public static final int DONTSAVE = 8;

	// ----- LOCAL DATA -----
	protected String name = null;
	protected String type = null;
	protected Object defvalue = null;
	protected int flags = 0;

	// ----- PUBLIC ACCESSORS -----
	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	/**
	 * Returns true only when every bit of tst is set. For example, with flags 6 (EDITABLE plus
	 * MANDATORY), checkFlag(6) is true and checkFlag(3) is false.
	 */
	public boolean checkFlag(int tst) {
		return ((flags & tst) == tst);
	}

	public Object getDefault() {
		return defvalue;
	}

	public String stringify(Object value) {
		return value.toString();
	}

	// ----- ABSTRACT METHODS -----
	public abstract boolean checkValue(Object value);

	public abstract void pickle(DataOutputStream out, Object value)
			throws IOException;

	public abstract Object unpickle(DataInputStream in) throws IOException;

	// ----- CONSTRUCTOR -----
	public Attribute(String name, Object def, int flags) {
		this.name = name;
		defvalue = def;
		this.flags = flags;
	}

}
