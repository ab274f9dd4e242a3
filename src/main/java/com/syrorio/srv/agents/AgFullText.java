package com.syrorio.srv.agents;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoException;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.ambry.DBXFailedInitialization;
import com.syrorio.srv.ambry.DBXFailedToConnect;
import com.syrorio.srv.fulltextsearch.FullTextIndexer;
import com.syrorio.srv.fulltextsearch.FullTextSearch;

/**
 * Full text indexing of webbase tables.
 */
public class AgFullText {
  /*
  * Index all of the text columns in a table.
  */
   public static void index( String dbname, String tabname ) throws AgoException {
      // Both catches rethrow the same exception, so callers see the same failures as if the lookup
      // were not wrapped.
      try {
         AmbryWebbase webbase = AgWebbaseMgr.lookup( dbname );

         // get table meta data so we have column info
         AgMetaData tabMeta = webbase.getTableMeta( tabname );

         // index each of the text fields
         FullTextIndexer.tableIndex( tabMeta, dbname );
      } catch ( DBXFailedToConnect e ) {
         throw( e );
      } catch ( DBXFailedInitialization e ) {
         throw( e );
      }
   }

  /*
  * Blocking version of index: indexes the table, then flushes
  * its full text index.
  */
   public static void indexBlock( String dbname, String tabname ) throws AgoException {
      // Indexing runs first. The index named from the database and table is then flushed, so this
      // returns only after the flush call.
      index( dbname, tabname );
      FullTextIndexer.tableIndexFlush( FullTextSearch.genFullTextName(dbname, tabname) );
   }
}
