package com.syrorio.rts.adminapi;

/**
 * A subset of a database's tables for dynamic table list processing. The server's databases don't
 * support it (AgoDatabase.getTableSubset throws), so it carries nothing.
 */
public class AgoAdmTableSubset
{
}
