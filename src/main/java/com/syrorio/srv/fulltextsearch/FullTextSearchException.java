/*
 * Checked exception carrying a message built by FullTextSearch.FTSException.
 */
package com.syrorio.srv.fulltextsearch;

public class FullTextSearchException extends Exception
{
   public FullTextSearchException(String msg)
   {
      super(msg);
   }
}
