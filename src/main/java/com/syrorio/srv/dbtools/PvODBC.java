package com.syrorio.srv.dbtools;

/**
 * Holds two strings, a data source and a database file, that PvDB can reference.
 */
class PvODBC
{
    String m_dataSrc;
    String m_dbFile;
}
