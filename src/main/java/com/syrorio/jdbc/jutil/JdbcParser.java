/*
 * Rewrites a JDBC SQL string into the prepared-statement form this package emits. getPrepareStmt
 * walks the input one character at a time through three states: statement text, single-quoted
 * literal and double-quoted identifier. It numbers each '?' outside quotes as :a1, :a2 and so on,
 * and hands each '{' in statement text to convertEscape, which rewrites date, time, timestamp,
 * LIKE-escape and function escapes and returns where scanning resumes. The running parameter count
 * lives in m_cnt and is read back by getParameterCount. stripJdbcPackaging separately turns a
 * braced call escape into a PL/SQL-style call.
 */
package com.syrorio.jdbc.jutil;

import com.syrorio.rt.util.AgoEditBuffer;

import java.sql.SQLException;

/**
 * This parser converts a JDBC SQL statement to prepare statement syntax.
 */

public class JdbcParser
{
  
  private static final int INSTMT = 1;
  private static final int INSQUOTE = 2;
  private static final int INDQUOTE = 3;
  private static final int ESCAPE_TIME = 10;
  private static final int ESCAPE_DATE = 11;
  private static final int ESCAPE_TIMESTAMP = 12;
  private static final int ESCAPE_UNKNOWN = 13;
  private static final int ESCAPE_LIKE = 14;
  private static final int ESCAPE_FUNCTION = 15;
  
  private static final String STR_ESCAPE = "ESCAPE";
  private static final String STR_FUNCTION = "FN";
  private static final String STR_UPPER_CALL = "CALL";
  private static final String STR_LOWER_CALL = "call";
  
  private static final String STR_TO_DATE = "TO_DATE";
  private static final String STR_DATE_FORMAT = "YYYY-MM-DD";
  private static final String STR_TIME_FORMAT = "HH24:MI:SS";
  private static final String STR_TIMESTAMP_FORMAT = "YYYY-MM-DD HH24:MI:SS";

  /**
   * Number of '?' markers replaced so far; getPrepareStmt does not reset it, so a second call
   * keeps numbering upward from the first call's count.
   */
  private int m_cnt;
  private String m_input;
  /**
   * Stays 0 when input is null.
   */
  private int m_length;

  public JdbcParser(String input)
  {
    this.m_input = input;
    if (input != null)
    {
      this.m_length = input.length();
    }
    this.m_cnt = 0;
  }

  public final String getPrepareStmt()
  {
    char curchar;
    char nextchar;
    int counter, currentState;

    counter = 0;
    currentState = 1;

    if (this.m_input == null)
    {
      return null;
    }
    // With neither '?' nor '{' present, the input is returned unchanged and no parameters are
    // counted.
    int lastQuestion = this.m_input.indexOf('?');
    int lastBrace = this.m_input.indexOf('{');
    if (Math.max(lastQuestion, lastBrace) == -1)
    {
      return this.m_input;
    }
    AgoEditBuffer buf = new AgoEditBuffer(this.m_length);

    while (counter < this.m_length) {
      curchar = this.m_input.charAt(counter);
      // Past the last character a space stands in as lookahead, so the doubled-quote checks never
      // read beyond the end.
      if (counter < this.m_length - 1)
      {
        nextchar = this.m_input.charAt(counter + 1);
      }
      else
      {
        nextchar = ' ';
      }
      switch (currentState)
      {
      case INSTMT:
        // 39 is the single-quote character; a doubled quote outside a literal is copied as a pair
        // without entering INSQUOTE.
        if ((curchar == 39) && (nextchar == 39))
        {
          buf.append(curchar);
          buf.append(curchar);
          counter++;
          counter++;
        }
        else if (curchar == 39)
        {
          currentState = INSQUOTE;
          buf.append(curchar);
          counter++;
        }
        else if (curchar == '"')
        {
          currentState = INDQUOTE;
          buf.append(curchar);
          counter++;
        }
        else if (curchar == '?')
        {
          // Each marker gets the next count, so "a=? and b=?" becomes "a=:a1 and b=:a2".
          buf.append(":a");
          buf.append(++this.m_cnt);
          counter++;
        }
        else if (curchar == '{')
        {
          // convert escape code sequences to Oracle acceptable strings
          counter = convertEscape(counter, buf);
        }
        else
        {
          buf.append(curchar);
          counter++;
        }
        break;

      case INSQUOTE:
        // Inside a literal a doubled quote is an escaped quote and keeps the literal open, while a
        // lone quote closes it, so any '?' or '{' inside quotes is copied unchanged.
        if ((curchar == '\'') && (nextchar == '\''))
        {
          buf.append(curchar);
          buf.append(curchar);
          counter++;
          counter++;
        }
        else
        {
          if ((curchar == '\'') && (nextchar != '\''))
          {
            currentState = INSTMT;
          }
          buf.append(curchar);
          counter++;
        }
        break;

      case INDQUOTE:
        // No escape handling happens inside double quotes; the next '"' ends the identifier.
        if (curchar == '"')
        {
          currentState = INSTMT;
        }
        buf.append(curchar);
        counter++;
        break;
      }
    }
    return buf.toString();
  }
  
  public final int getParameterCount()
  {
    return this.m_cnt;
  }
  
  private int skipWhitespace(int pos)
  {
    int i;
    for (i = pos; i < this.m_length && Character.isWhitespace(this.m_input.charAt(i)); i++);
    return i;
  }
  
  private int getEscapeType(int pos)
  {
    // Whitespace after the brace is allowed, so "{ d 'x'}" and "{d 'x'}" are both dates.
    pos = skipWhitespace(pos);
    if (pos >= this.m_length)
      return ESCAPE_UNKNOWN;
    char c1 = this.m_input.charAt(pos);
    char c2;
    switch (c1)
    {
      case 'e':
      case 'E':
        if (this.m_input.regionMatches(true, pos, STR_ESCAPE, 0, 6))
          return ESCAPE_LIKE;
        else
          return ESCAPE_UNKNOWN;
      
      case 'f':
      case 'F':
        if (this.m_input.regionMatches(true, pos, STR_FUNCTION, 0, 2))
          return ESCAPE_FUNCTION;
        else
          return ESCAPE_UNKNOWN;
      
      // Only lowercase t and d are recognised here; "ts" selects timestamp, and "t" followed by
      // whitespace or the end of input selects time.
      case 't':
        pos++;
        if (pos >= this.m_length)
          return ESCAPE_TIME;
        c2 = this.m_input.charAt(pos);
        if (c2 == 's')
          return ESCAPE_TIMESTAMP;
        else if (Character.isWhitespace(c2))
          return ESCAPE_TIME;
        else
          return ESCAPE_UNKNOWN;
      
      case 'd':
        return ESCAPE_DATE;
      
      default:
        return ESCAPE_UNKNOWN;
    }
  }
  
  private void formatToDate(String data, String format, AgoEditBuffer buf)
  {
    // Produces, e.g., TO_DATE ('x', 'HH24:MI:SS') for a time escape whose quoted text is x.
    buf.append(STR_TO_DATE);
    buf.append(" (\'");
    buf.append(data);
    buf.append("\', \'");
    buf.append(format);
    buf.append("\')");
  }
  
  private void formatFunction(String function, AgoEditBuffer buf)
  {
    buf.append(function);
  }
  
  /**
   * pos is the index of '{'; the return value is where getPrepareStmt resumes scanning, normally
   * just past the matching '}'.
   */
  private int convertEscape(int pos, AgoEditBuffer buf)
  {
    int exprBegin = 0;
    int exprEnd = 0;
    int i;

    if (this.m_input.charAt(pos) != '{')
      return pos + 1;
    
    pos++;
    String data = "";
    int escapeType = getEscapeType(pos);
    if ((escapeType == ESCAPE_LIKE) ||
        (escapeType == ESCAPE_TIME) ||
        (escapeType == ESCAPE_DATE) ||
        (escapeType == ESCAPE_TIMESTAMP))
    {
      // Find the first (')
      exprBegin = this.m_input.indexOf('\'', pos);
      // When no usable opening quote follows, nothing is appended and scanning resumes right after
      // the brace, so the brace itself is not copied.
      if (exprBegin == -1)
        return pos;
      if (exprBegin == this.m_length - 1)
        return pos;
      exprBegin++;

      // Now find the second (')
      exprEnd = this.m_input.indexOf('\'', exprBegin);
      if (exprEnd == -1)
        return pos + 1;

      // Now extract it
      data = this.m_input.substring(exprBegin, exprEnd);
    }
    else if (escapeType == ESCAPE_FUNCTION)
    {
      // Find the first paren
      exprBegin = this.m_input.indexOf('(', pos);
      
      // Now search backwards for the first whitespace
      i = exprBegin;
      while(!Character.isWhitespace(this.m_input.charAt(--i)));
      
      // Find the last paren
      int close = this.m_input.indexOf('}', exprBegin);
      // exprEnd is one past the last ')' at or before the closing brace, so nested parentheses
      // stay in data; for "{fn UCASE(a)}" the backward scan stops at the space after fn and data
      // is "UCASE(a)".
      exprEnd = this.m_input.lastIndexOf(")", close < 0 ? this.m_length : close) + 1;
      
      // Now extract it
      data = this.m_input.substring(i + 1, exprEnd);
    }

    // Format data into acceptable oracle string
    switch (escapeType)
    {
      // Emits ESCAPE followed by the text found between the quotes, re-quoted.
      case ESCAPE_LIKE:
        buf.append(STR_ESCAPE);
        buf.append(" \'");
        buf.append(data);
        buf.append("\'");
        break;
        
      case ESCAPE_TIME:
        formatToDate(data, STR_TIME_FORMAT, buf);
        break;
        
      case ESCAPE_DATE:
        formatToDate(data, STR_DATE_FORMAT, buf);
        break;
        
      case ESCAPE_TIMESTAMP:
        formatToDate(data, STR_TIMESTAMP_FORMAT, buf);
        break;
      
      case ESCAPE_FUNCTION:
        formatFunction(data, buf);
        break;
        
      default:
        // Unrecognised escapes keep the '{' and resume just after it, so the following text is
        // copied by the normal statement state.
        buf.append('{');
        return pos;
    }
    // Searching from exprEnd skips any '}' inside the quoted data; with no closing brace, scanning
    // resumes just past exprEnd.
    int escapeTerminator = this.m_input.indexOf('}', exprEnd);
    if (escapeTerminator == -1)
      return exprEnd + 1;
    else
      return escapeTerminator + 1;
  }

  /**
   * Rewrites a braced call escape to a PL/SQL-style call, returning null when braces or the call
   * keyword are missing or when '=' opens the expression. Example: "{? = call p(?)}" gives
   * expression "? = call p(?)", callIndex 4, equalSign 2, and result "? := p(?);".
   */
  public String stripJdbcPackaging()
    throws SQLException
  {
    String input = this.m_input;

    StringBuffer rez = new StringBuffer();

    int openCurley = input.indexOf('{');
    if (openCurley < 0) {
      return null;
    }
    // lastIndexOf makes the expression span from the first '{' to the last '}', keeping any inner
    // braces.
    int closedCurley = input.lastIndexOf('}');

    if (closedCurley < 0) {
      return null;
    }
    try
    {
      String expression = input.substring(openCurley + 1, closedCurley);

      // Only all-upper or all-lower "call" is matched; mixed case yields null.
      int callIndex = expression.indexOf(STR_UPPER_CALL);

      if (callIndex < 0) {
        callIndex = expression.indexOf(STR_LOWER_CALL);
      }
      if (callIndex < 0) {
        return null;
      }
      int equalSign = expression.indexOf('=');

      if (equalSign == 0)
      {
        return null;
      }

      // An '=' after the keyword, such as one inside the arguments, is not treated as a result
      // assignment.
      if ((equalSign > 0) && (equalSign < callIndex))
      {
        // The slice stops at '=' and surrounding whitespace is trimmed, dropping the space in "? =".
        rez.append(expression.substring(0, equalSign).trim());
        rez.append(" := ");
      }
      // Skips the four keyword letters plus the one character after them, normally a space.
      rez.append(expression.substring(callIndex + 5));

      rez.append(';');
    }
    catch (NullPointerException npe)
    {
      return null;
    }
    return rez.toString();
  }
}
