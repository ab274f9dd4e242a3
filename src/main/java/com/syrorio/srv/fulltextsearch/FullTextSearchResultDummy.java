/*
 * Empty result: next always reports no rows and getString always throws, so callers never see a
 * key.
 */
package com.syrorio.srv.fulltextsearch;

class FullTextSearchResultDummy extends FullTextSearchResult
{
   public boolean next() throws java.sql.SQLException
   {
      System.out.println("FullTextSearchResultDummy called: returning false");
      return false;
   }
   public String getString(int colIdx) throws java.sql.SQLException
   {
      throw new java.sql.SQLException("No key fields are ever available from dummy");
   }
   public void close()
   {
   }
}
