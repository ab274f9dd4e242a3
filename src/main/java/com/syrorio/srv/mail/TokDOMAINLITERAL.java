/*
 * Adds no fields or behavior; only its type sets it apart from Tok.
 */
package com.syrorio.srv.mail;

public class TokDOMAINLITERAL extends Tok
{
}
