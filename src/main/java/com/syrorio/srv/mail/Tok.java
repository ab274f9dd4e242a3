/*
 * Holds a piece of parsed mail text as a character buffer, plus an optional list of comment tokens
 * attached to it. Both fields start null and are created lazily by the append methods. Subclasses
 * reuse this storage and add their own structure.
 */
package com.syrorio.srv.mail;

import com.syrorio.rt.util.AgoEmptyEnumeration;

import java.io.IOException;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Vector;

public class Tok
{
	private StringBuffer m_token;
	private Vector m_comments;

	public Tok()
	{
	}

	public Tok(Tok tok)
	{
		// Shares the other token's buffer and comment list by reference rather than copying them,
		// so later appends through either token are seen by both.
		this(tok.m_token, tok.m_comments);
	}

	public Tok(StringBuffer buffer)
	{
		m_token = buffer;
	}

	public Tok(int i)
	{
		set(i);
	}

	public Tok(StringBuffer buffer, Vector comments)
	{
		m_token = buffer;
		m_comments = comments;
	}

	public void set(int i)
	{
		m_token = new StringBuffer();
		// The int is cast to a char, so a value of -1 would be stored as the character 0xFFFF
		// rather than rejected.
		m_token.append((char)i);
	}

	public void set(String str)
	{
		m_token = new StringBuffer(str);
	}

	public void append(int i)
	{
		if (null == m_token)
			m_token = new StringBuffer();

		m_token.append((char)i);
	}

	public void append(String str)
	{
		if (null == m_token)
			m_token = new StringBuffer();

		m_token.append(str);
	}

	public void append(Tok tok)
	{
		if (null == m_token)
			m_token = new StringBuffer();

		// A source token with no text adds nothing here. Its comments are then added one by one,
		// so they stay separate entries instead of merging into the text.
		append((null == tok.m_token) ? "" : tok.m_token.toString());

		Enumeration enumeration = tok.comments();

		while (enumeration.hasMoreElements())
		{
			appendComment((Tok)enumeration.nextElement());
		}
	}

	public int length()
	{
		return (null == m_token) ? 0 : m_token.length();
	}

	public String toString()
	{
		// Returns null, not an empty string, for a token that never received text; TokCOMMENT
		// tests for this case.
		return (null == m_token) ? null : m_token.toString();
	}

	public AgoBufferingReader getReader() throws IOException
	{
		// Requires text to have been set first; the reader works on a snapshot of the text as it
		// is now.
		return new AgoBufferingReader(new StringReader(m_token.toString()));
	}

	public Vector getComments()
	{
		return m_comments;
	}

	public void setComments(Vector comments)
	{
		m_comments = comments;
	}

	public void appendComment(Tok token)
	{
		if (null == m_comments)
			m_comments = new Vector();

		m_comments.addElement(token);
	}

	public Enumeration comments()
	{
		// Lets callers loop over comments without a null check when none was ever added.
		if (null == m_comments)
			return new AgoEmptyEnumeration();

		return m_comments.elements();
	}

	public void dumpComments()
	{
		if (null == m_comments)
			return;

		Enumeration enumeration = comments();
		while(enumeration.hasMoreElements())
		{
			// Each comment goes to standard output through its own toString, so TokCOMMENT entries
			// print inside parentheses.
			System.out.println("Comment: '" + ((Tok)enumeration.nextElement()).toString() + "'");
		}
	}
}
