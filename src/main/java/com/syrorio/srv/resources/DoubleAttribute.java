package com.syrorio.srv.resources;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An attribute whose value is a java.lang.Double.
 *
 */

public class DoubleAttribute extends Attribute {
/*--------------------------------------------------------------------------
 * Constructors
 */
/**
 * Constructor for a double attribute
 *
 * @param name The attribute name, which is used to store the attribute
 * in an Ambry script.
 * @param value The default value, which is typically null.
 * @param accessFlags The access flags of this attribute.
 */
public DoubleAttribute(String name, Double value, int accessFlags)
	{
	super(name, value, accessFlags);
	}

/*========================================================================
 * Public methods
 */
/**
 * Checks the type of an attribute value.
 *
 * @param value The new value for this attribute, as a java.lang.Double
 */
public boolean checkValue(Object value)
	{
	// instanceof is false for null, so a null value fails the check, and other Number types such
	// as Integer are not accepted.
	return value instanceof Double;
	}

/**
 * Writes a double against a stream for use by persistence methods.
 *
 * @param out The output stream.
 * @param value The attribute value as a java.lang.Double.
 * @exception java.io.IOException
 * For any I/O error writing to the output stream.
 */
public final void pickle(DataOutputStream out, Object value)
	throws IOException
	{
	// Writes exactly 8 bytes, which unpickle reads back in the same form. A null or non-Double
	// value throws before anything is written.
	out.writeDouble(((Double)value).doubleValue());
	}

/**
 * Reads a double from a stream for use by persistence methods.
 *
 * @param in The input stream.
 * @return The attribute value as a java.lang.Double.
 * @exception java.io.IOException
 * For any I/O error reading from the input stream.
 */
public final Object unpickle(DataInputStream in)
	throws IOException
	{
	// Reads the 8 bytes that pickle wrote. A truncated stream throws an IOException instead of
	// returning a value.
	return new Double(in.readDouble());
	}
}
