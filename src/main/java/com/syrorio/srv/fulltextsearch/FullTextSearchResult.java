/*
 * Cursor over search hits: next advances and getString reads columns, while the owning engine
 * supplies the key column metadata. finalize calls close as a fallback.
 */
package com.syrorio.srv.fulltextsearch;

public abstract class FullTextSearchResult
{
   public FullTextSearch owner=null;
   public abstract boolean next() throws java.sql.SQLException;
   public   int   numIDcols() { return ((owner==null)?0:owner.m_keyCols.length);}
   public   FullTextSearchColumn[]  getKeyCols()   { return ((owner==null)? null:owner.m_keyCols);}

   public abstract String getString(int colIdx) throws java.sql.SQLException;
   public abstract void close();
   protected  void finalize() throws Throwable
   {
      close();
      super.finalize();
   }

}
