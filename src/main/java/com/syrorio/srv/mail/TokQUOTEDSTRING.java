/*
 * Tags a token as a quoted string; its text comes from Tok.
 */
package com.syrorio.srv.mail;

public class TokQUOTEDSTRING extends Tok {


	public String toString ()
    {
		return super.toString();
    }
}
