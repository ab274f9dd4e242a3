package com.syrorio.srv.resources;

/**
 * A String attribute whose value is a basic or composite character encoding.
 * Encoding values are not verified.
 *
 */

public class EncodingAttribute extends StringAttribute
	{

/* ========================================================================
 * Constructors.
 */

	/**
	 * Constructs a new EncodingAttribute.  Holders use attributes to store
	 * the fields of the holder.
	 *
	 * @param name the attribute name.  Scripts use this name to access
	 * the field that corresponds to this attribute.
	 * @param defaultValue default value for a character encoding attribute.
	 * @param accessFlags access flags.
 	 * @see Attribute
	 */

	public EncodingAttribute (String name, String defaultValue, int accessFlags)
		{
		// The value stays a plain string. Any text is accepted, including names no charset
		// recognizes, and a composite value is not split here.
		super (name, defaultValue, accessFlags);
		}

	}
