package com.syrorio.rts.adminapi;

/**
 * The outcome of analysing a change of a database's table list. The server's databases don't
 * support table list changes (AgoDatabase.analyzeTableListChanges throws), so it carries nothing.
 */
public class AgoAdmTableListChanges
{
}
