/*
 * Adapts an AgentRowDataStore to the row cursor and row set manager interfaces. The constructor
 * takes the store's cursor; after that, navigation and child checks go through the inherited
 * cursor, while column names, column presence, the dirty flag and updates are answered by the
 * store. Most reads and moves first call the inherited validateCursor and return false, null or -1
 * when it fails, without touching the store. makePrimaryVersion, refreshRows, clearRows and both
 * query overloads always throw AgoUnsupportedOperationException.
 */
package com.syrorio.srv.busobj;

import com.syrorio.rt.util.AgiRowSetManager;
import com.syrorio.rt.util.AgoDataConcurrencyException;
import com.syrorio.rt.util.AgoInvalidDataException;
import com.syrorio.rt.util.AgoMissingDataException;
import com.syrorio.rt.util.AgoRowCursor;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoTransientSystemException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.AgoUnsupportedOperationException;
import com.syrorio.srv.agents.AgentRowDataStore;

public class AgaRowData extends AgoRowCursor implements AgiRowSetManager {
   private AgentRowDataStore m_ds = null;
   private String m_name = "";
   /**
    * The store must not be null, because its cursor is read here at once.
    */
   public AgaRowData(AgentRowDataStore ds) {
      m_ds = ds;
      setCursor(ds.getCursor());
   }
   public void setName(String name) {
      m_name = name;
   }
   AgentRowDataStore getDataStore() {
      return m_ds;
   }
   /**
    * True only when the cursor is valid and its current entry has at least one child entry.
    */
   public boolean hasChildren() {
      if (!validateCursor()) {
         return false;
      }
      return m_cursor.getChildEntryCount() > 0;
   }
   /**
    * An unknown name gives -1 and so returns false before the store is asked.
    */
   public boolean isPropertyPresent(String name) {
      int i = getPropertyIndex(name);
      if (i < 0) {
         return false;
      }
      return isPropertyPresent(i);
   }
   /**
    * Presence is checked against the store's columns, not against the current row.
    */
   public boolean isPropertyPresent(int col) {
      if (!validateCursor()) {
         return false;
      }
      return m_ds.hasColumn(col);
   }

   public Object getProperty(String name) {
      Object o = super.getProperty(name);
      return o;
   }
   public String getPropertyName(int colnum) {
      if (!validateCursor() || colnum < 0) {
         return null;
      }
      // Names come from the first column descriptor set; with names {"ID","NAME"}, colnum 1 gives
      // "NAME" and colnum 2 gives null.
      String[] names = m_ds.getColumnDescriptors(0);
      if (colnum >= names.length) {
         return null;
      }
      return names[colnum];
   }
   /**
    * Matching is exact and case-sensitive; if a name repeats, the first index wins.
    */
   public int getPropertyIndex(String name) {
      if (!validateCursor() || name == null) {
         return -1;
      }
      String[] names = m_ds.getColumnDescriptors(0);
      for (int i=0;i<names.length;i++) {
         if (names[i].equals(name)) {
            return i;
         }
      }
      return -1;
   }
   public void makePrimaryVersion() {
      throw new AgoUnsupportedOperationException();
   }
   public boolean haveRowsChanged() {
      return m_ds.isDataStoreDirty();
   }
   /**
    * Writes the store's pending changes back; any of the declared exceptions from the store
    * reaches the caller unchanged.
    */
   public void updateRows() throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException,
         AgoInvalidDataException, AgoMissingDataException, AgoDataConcurrencyException {
      if (m_ds instanceof AgentRowDataStore) {
         m_ds.update();
      } else {
         throw new AgoUnsupportedOperationException();
      }
   }
   public void refreshRows() throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException {
      throw new AgoUnsupportedOperationException();
   }
   public void clearRows() throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException {
      throw new AgoUnsupportedOperationException();
   }
   public void query(String query, String orderBy) throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException {
      throw new AgoUnsupportedOperationException();
   }
   /**
    * Passes a null orderBy, so this overload throws the same unsupported exception.
    */
   public void query(String query) throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException {
      query(query, null);
   }

   /**
    * cursorChanged runs only after a successful move; a failed move returns false with no
    * notification, and the other goto methods follow the same rule.
    */
   public boolean gotoFirst() throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException {
      if (!validateCursor()) {
         return false;
      }
      final boolean b = m_cursor.gotoFirst();
      if (b) {
         cursorChanged();
      }
      return b;
   }

   public boolean gotoLast() throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException {
      if (!validateCursor()) {
          return false;
       }
      final boolean b = m_cursor.gotoLast();
      if (b) {
         cursorChanged();
      }
      return b;
    }

   public boolean gotoNext() throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException {
      if (!validateCursor()) {
          return false;
       }
      final boolean b = m_cursor.gotoNext();
      if (b) {
         cursorChanged();
      }
      return b;
    }

   public boolean gotoPrevious() throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException {
      if (!validateCursor()) {
         return false;
      }
      final boolean b = m_cursor.gotoPrevious();
      if (b) {
         cursorChanged();
      }
      return b;
   }

}
