/*
 * Parses one header field (name, colon, body and closing CRLF) from the reader, and joins folded
 * continuation lines into one body. getFIELD calls the helpers in grammar order. Every helper that
 * sets a mark either unwinds to it and returns null on no match, or clears it and returns its
 * token. Because the helpers call one another, these marks nest.
 */
package com.syrorio.srv.mail;

import java.io.IOException;

public class TokManUnfoldedHeader
    extends TokMan
{
    public TokManUnfoldedHeader (AgoBufferingReader reader)
	{
		super(reader);
	}
    
    
    /**
     * Needs a name, a colon and a final CRLF. One space after the colon is dropped, and an empty
     * body is not checked, so X: followed by CRLF gives a field whose body is null.
     */
    public final TokFIELD getFIELD () throws IOException
    {
		Tok name, body, tok;

		setMark();
	
		if ((name = getFIELDNAME()) == null) {
			unwindToMark();
			return null;
		}
	
		if ((tok = getCOLON()) == null) {
			unwindToMark();
			return null;
		}
	
		tok = getSPACE(); // throw this away, since it's not valid for grammar
	
		body = getFIELDBODY();
	
		if ((tok = getCRLF()) == null) {
			unwindToMark();
			return null;
		}
	
		clearMark();
	
		return new TokFIELD(name, body);
    }


	public Tok getFIELDNAME () throws IOException
    {
	    Tok retval = new Tok();
	    int c;
	    
	    setMark();
	    
		while ((c = peek()) != -1 && AgoRFC822.isCHAR(c) &&
			  !AgoRFC822.isCTL(c) && !AgoRFC822.isSPACE(c) && !AgoRFC822.isCOLON(c)) {
			c = read();
			retval.append(c);
		}
	
		if (retval.length() == 0) {
			unwindToMark();
		    retval = null;
		}
		else
			clearMark();
	
		return retval;
    }
	
	
	/**
	 * Alternates text runs with folds. A fold adds only its space or tab, since getCRLFLWSPCHAR
	 * returns that char alone: a CRLF SP b CRLF yields a b. It stops before the last CRLF, because
	 * no space or tab follows it, and getFIELD then reads that CRLF.
	 */
	public Tok getFIELDBODY () throws IOException
    {
	    Tok retval = new Tok();
	    Tok tok;
	    
	    setMark();
	
	    while ((tok = getFIELDBODYCONTENTS()) != null) {
			retval.append(tok);
			if ((tok = getCRLFLWSPCHAR()) == null)
		    	break;
			retval.append(tok);
	    }
	
		if (retval.length() == 0) {
			unwindToMark();
		    retval = null;
		}
		else
			clearMark();
	
		return retval;
    }
	
	/**
	 	CHARS are allowed as FIELDBODYCONTENTS (see 4.1)
		
	*/
    public Tok getFIELDBODYCONTENTS () throws IOException
	{
		return getTexts();
	}
	
	
	
	public Tok getTexts () throws IOException
	{
		Tok retval = new Tok();
		int c;
	
		setMark();
	
		// A CR counts as text unless LF follows it, so every run stops before a CRLF.
		while((c = peek()) != -1 && AgoRFC822.isCHAR(c) && ! (AgoRFC822.isCR(c) && AgoRFC822.isLF(peek(1)))) {
			c = read();
			retval.append(c);
		}
	
		if (retval.length() == 0) {
			unwindToMark();
			retval = null;
		}
		else
			clearMark();
	
		return retval;
	}
	
    public Tok getCRLF () throws IOException 
    {
		setMark();
	
		// The second read happens only when the first char is CR.
		if (!AgoRFC822.isCR(read()) || !AgoRFC822.isLF(read())) {
			unwindToMark();
			return null;
		}
		else {
			Tok retval = new Tok();
			clearMark();
			retval.append(13); // CR
			retval.append(10); // LF
			return retval;
		}
    }
    
    
    
	public Tok getCRLFLWSPCHAR () throws IOException 
    {
		Tok tok;
		setMark();
	
		if ((tok = getCRLF()) == null) {
			unwindToMark();
			return null;
		}
	
		if ((tok = getLWSPCHAR()) == null) {
			unwindToMark();
			return null;
		}
	
		clearMark();
	
		return tok;
    }
    
    
    public Tok getLWSPCHAR () throws IOException 
    {
		int c;
	
		if ((c = peek()) == -1 || !(AgoRFC822.isSPACE(c) || AgoRFC822.isHTAB(c)))
		    return null;
	
		return new Tok(read());
    }
    
    
    public Tok getSPACE () throws IOException
    {
		int c;
	
		if ((c = peek()) == -1 || !AgoRFC822.isSPACE(c))
		    return null;
	
		return new Tok(read());
    }
    
    
    public Tok getCOLON () throws IOException
    {
		setMark();
	
		if (AgoRFC822.isCOLON(read())) {
			clearMark();
			return new Tok(':');
		}
	
		unwindToMark();
	
		return null;
    }
}
