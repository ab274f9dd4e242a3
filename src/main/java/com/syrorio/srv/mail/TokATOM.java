package com.syrorio.srv.mail;

/**
* The unit word without blanks or CSPECIALS
* Must have length >= 1
*/
public class TokATOM extends Tok
{
}
