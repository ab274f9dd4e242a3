package com.syrorio.srv.resources;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An attribute whose value is an array of integers.
 *
 */

public class IntegerArrayAttribute extends Attribute
	{

/*========================================================================
 * Constructors.
 */

	/**Constructs an IntegerArrayAttribute.
	 *
	 * @param name The name of the attribute.
	 * @param def the default value of this attribute.
	 * @param flags the access flags of this attribute.
 	 * @see Attribute
 	 */
	public IntegerArrayAttribute(String name, String[] def, int flags)
		{
		super(name, def, flags);
		}

/**
 * Converts an attribute value, which is an array of type int[], to a String.
 *
 *@param value A value whose String representation is to be computed.
 */
public String stringify(Object value)
	{
	// Joins the values with '|': {1,-2,3} becomes "1|-2|3", and an empty array gives "". null or a
	// non-int[] value gives null.
	if(value != null && value instanceof int[])
		{
		//get the values...
		int[] values = (int[])value;

		//convert 'em to a string...
		StringBuffer sb = new StringBuffer();

		for(int i = 0; i < values.length; ++i)
			{
			if(i > 0)
				sb.append('|');

			sb.append(values[i]);
			}

		return sb.toString();
		}

	return null;
	}

/**
 * Checks the type of an attribute value.
 *
 * @param value The new value for this attribute, as a Java int[] array.
 * @return true if the attribute value is legal and false otherwise.
 */
public boolean checkValue(Object value)
	{
	// null fails the check.
	return value instanceof int[];
	}

/**
 * Writes an array of ints against a stream for use by persistence methods.
 *
 * @param out the output stream.
 * @param value the attribute value as a Java int[] array.
 * @exception java.io.IOException
 * For any I/O error writing to the output stream.
 */
public void pickle(DataOutputStream out, Object value)
	throws IOException
	{
	int[] values = (int[])value;

	// Layout is a 4-byte count followed by each value as a 4-byte int, so {1,2} takes 12 bytes.
	// unpickle reads the same order.
	out.writeInt(values.length);

	for(int i = 0; i < values.length; ++i)
		out.writeInt(values[i]);
	}

/**
 * Reads an array of ints from a stream for use by persistence methods.
 *
 * @param  in  The input stream.
 * @return  An array of ints as a Java int[] array.
 * @exception  java.io.IOException
 * For any I/O error reading from the input stream.
 */
public Object unpickle(DataInputStream in)
	throws IOException
	{
	//read the array length
	int cnt = in.readInt();

	//make a big enough array
	int[] values = new int[cnt];

	//read the values into the array
	for(int i = 0; i < cnt; ++i)
		values[i] = in.readInt();

	// The array length equals the count read first. A negative count fails at allocation before
	// any values are read.
	return values;
	}

	}
