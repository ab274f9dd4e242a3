package com.syrorio.srv.agents;

import com.syrorio.rt.util.AgoDataConcurrencyException;
import com.syrorio.rt.util.AgoInvalidDataException;
import com.syrorio.rt.util.AgoMissingDataException;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoTransientSystemException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.Assert;
import com.syrorio.rt.util.DataCursor;
import com.syrorio.rt.util.DataStore;
import com.syrorio.srv.ambry.AmbryUpdateRow;

import java.util.Hashtable;

/**
 * A DataStore over one AmbryUpdateRow. Edits go to a local copy of the values and reach the
 * wrapped row only in update().
 */
public
class AgentRowDataStore extends DataStore {

  AmbryUpdateRow m_ambryRow;
  private Object[] m_row;
  private Object[] m_oldRow;
  private boolean[] m_changed;
  private Hashtable m_names;
  private String[]  m_columnNames;
  private int m_columnCount = 0;
  private boolean m_modified = false;

  private void dp( String s ) {
     System.out.println( s );
  }

   /**
    * Asserts that the cursor is non-null and comes from this store. With a single row, callers
    * ignore the returned object and use this only as a check.
    */
   protected ADSRow validate( DataCursor cursor ) {
      Assert.isNonNull( cursor,
                        "Invalid DataCursor (cannot be null)" );
      Assert.isTrue( cursor.getStore() == this,
                     "DataCursor not from this DataStore" );

      return (ADSRow)cursor.getObject();
   }

   public AgentRowDataStore( AmbryUpdateRow row, String[] columnNames ) {
      m_ambryRow = row;
      m_columnNames = columnNames;
      m_columnCount = m_columnNames.length;
      m_changed = new boolean[m_columnCount];
      for ( int i = 0; i < m_columnCount; i++ ) {
         m_changed[i] = false;
      }
      m_row = new Object[m_columnCount];
      for ( int i = 0; i < m_columnCount; i++ ) {
         // Columns the row lacks stay null, so a later read cannot tell an absent column from a
         // null value.
         if ( row.hasElementAt( i ) ) {
            m_row[i] = row.getData( i );
         }
      }
      // row is captured now

      int capacity;
      if ( m_columnCount > 0 ) {
         // Twice the column count keeps all names under the default 0.75 load factor without
         // rehashing. For example, 6 columns give capacity 12 and threshold 9.
         capacity = 2 * m_columnCount;
         m_names = new Hashtable( capacity );
      } else {
         m_names = new Hashtable();
      }
      // map column names to their ordinals
      for ( int i = 0; i < m_columnCount; i++ ) {
         Integer I = new Integer( i );
         // With duplicate names the last ordinal wins here. getOrdinalFromName scans and returns
         // the first match instead.
         m_names.put( m_columnNames[i], I );
      }
   }

   /**
    * Determine nesting flag
    * @param cursor Specifies the position of the DataCursor in the DataStore
    * @return true if children are allowed
    */
   public boolean allowsChildren( DataCursor cursor )
   {
      // flat structure
      return false;
   }


   /**
    * Answers from the wrapped row, not from the local copy that setProperty changes.
    */
   public boolean hasColumn( int col ) {
      return m_ambryRow.hasElementAt( col );
   }

   /**
      returns the number of columns in a DataSet row outlined by the cursor.
    */
   public int getColumnCount( DataCursor dc ) {
      return m_columnCount;
   }

   /**
      returns an array of DataSetElement descriptors for the requested nest level.
    */
   public String[] getColumnDescriptors( int level ) {
      return m_columnNames;
   }

   /**
     Retrieve the column's ordinal in a DataSet by name.
    */
   public int getOrdinalFromName( String name, DataCursor dc ) {
      // Linear scan that returns -1 for an unknown name. A null name throws NullPointerException
      // at equals.
      for ( int i = 0; i < m_columnCount; i++ ) {
         if ( name.equals( m_columnNames[i] ) ) {
            return i;
         }
      }
      return -1;
   }


   /**
    * Get a named DataStore property.
    * @param  cursor Specifies the position of the DataCursor in the DataStore
    * @param  name Property name
    *
    * @return the value for the specified property, or <CODE>null</CODE> if the property name is null
    * or unknown.
    */
   public synchronized Object getProperty( DataCursor cursor, String name ) {
      if ( name == null ) {
         return null;
      }

      Integer I =(Integer)m_names.get( name );
      if ( I == null ) {
         return null;
      }

      // validate again in getProperty(DataCursor,int)...
      return getProperty( cursor, I.intValue() );
   }


   public synchronized Object getProperty( DataCursor cursor, int colnum ) {
      // Negative ordinals return null before the cursor is checked.
      if ( colnum < 0 ) {
         return null;
      }
      validate( cursor );
      if ( (m_row != null) && (colnum < m_row.length) ) {
         return m_row[colnum];
      }
      return null;
   }


   public boolean setProperty( DataCursor cursor, String name, Object value ) {
      Integer I =(Integer)m_names.get( name );
      // Unknown names report false and leave the row unmodified.
      if ( I == null ) {
         return false;
      }
      return setProperty( cursor, I.intValue(), value );
   }

   public synchronized boolean setProperty( DataCursor cursor, int col, Object value ) {
      validate( cursor );
      if ( m_row == null ) {
         return false;
      }
      if ( (col >= 0) && (col < m_row.length) ) {

         // The snapshot is taken only on the first successful set, so m_oldRow holds the values
         // from before any edit.
         if ( ! m_modified ) {
            m_modified = true;
            m_oldRow = new Object[m_columnCount];
            System.arraycopy( m_row, 0, m_oldRow, 0, m_columnCount );
         }

         m_row[col] = value;
         // Only columns marked here are written back by update.
         m_changed[col] = true;
         return true;
      }
      return false;
   }

   public synchronized
   void
   update()
   throws AgoSecurityException,
   AgoTransientSystemException,
   AgoUnrecoverableSystemException,
   AgoInvalidDataException,
   AgoMissingDataException,
   AgoDataConcurrencyException
   {
      // Neither m_modified nor m_changed is cleared afterwards, so a second call writes the same
      // columns again.
      if ( ! m_modified ) {
         return;
      }
      for ( int i = 0; i < m_columnCount; i++ ) {
         if ( m_changed[i] ) {
            m_ambryRow.setData( i, m_row[i] );
         }
      }
   }
}
