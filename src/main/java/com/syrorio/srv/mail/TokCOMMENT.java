/*
 * Renders comment text in parentheses, giving "()" when no text was set.
 */
package com.syrorio.srv.mail;

public class TokCOMMENT extends Tok
{
	public String toString()
	{
		String str = super.toString();

		if (null == str)
			return "()";
		else
			return "(" + str + ")";
	}
}
