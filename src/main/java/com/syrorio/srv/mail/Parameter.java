package com.syrorio.srv.mail;

/**
 * This class is used to hold an attribute name together with its value.
 */
 class Parameter
{
  /**
   * Neither the attribute nor the value is checked or quoted.
   */
  private String m_attribute;
  private String m_value;

   /**
	* Constructor for Parameter objects.  Stores the attribute and attribute
	* value supplied.
	* @param attribute The name of the attribute.
	* @param value The value that is represented by the attribute name.
	*/
  public Parameter(String attribute, String value)
  {
	m_attribute = attribute;
	m_value = value;
  }

  /**
   * This method is used to retrieve the name of the attribute associated with this
   * parameter object.
   * @return The name of the
   * parameter.
   */
  public String attribute()
  {
	return m_attribute;
  }

  /**
   * This method is used to retrieve the value or contents of the attribute associated with this
   * parameter object.
   * @return The content of this
   * entity object.
   */
  public String value()
  {
	return m_value;
  }

  /**
   * This method returns the entire parameter as a string value, in the
   * form attribute=value.
   * @return The parameter as a string.
   */
  public String toString()
  {
	// The result has no quoting and no spaces, so ("charset", "us-ascii") gives
	// "charset=us-ascii"; a null part appears as "null".
	return new StringBuffer().append(m_attribute).append("=").append(m_value).toString();
  }
}
