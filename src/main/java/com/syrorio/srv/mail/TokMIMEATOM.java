package com.syrorio.srv.mail;

/**
* same as TokATOM
* c.f. TokATOM
*/
public class TokMIMEATOM extends Tok
{
}
