/*
 * Pages hits from a native search handle in batches of five, advancing resStart by five on each
 * fetch. getString ignores its index and returns the current hit, and close releases the handle
 * through the owner.
 */
package com.syrorio.srv.fulltextsearch;

import java.sql.SQLException;

class FullTextSearchResultVerity extends FullTextSearchResult
{
   private String[] results;
   private int resStart;
   private int resIndex;
   private long natSrcHdl;

   FullTextSearchResultVerity(FullTextSearch owner, long natSrcHdl)
   {
      this.owner    = owner;
      this.natSrcHdl  = natSrcHdl;
      refresh();
   }

   // fetches the next batch of 5 results
   private boolean    refresh()
   {
      // resIndex resets to -1 so the next increment lands on 0. A null batch makes this call and
      // every later next return false.
      results  = ((FullTextVerity)owner).searchGetResult(natSrcHdl, resStart, 5);
      if (results == null)
         ((FullTextVerity)owner).printLastError();
      resStart+=5;
      resIndex=-1;
      return   (results != null);
   }

   public boolean next() throws SQLException
   {
      boolean  res   = false;
      if (results != null)
         if (++resIndex < results.length) res  = true;
         else if (!refresh())        res  = false;
         else                       res  = ++resIndex < results.length;
      return   res;
   }

   public String getString(int colIdx) throws SQLException
   {
      return   results[resIndex];
   }

   public void close()
   {
      results           = null;
      ((FullTextVerity)owner).searchClose(natSrcHdl);
   }

}
