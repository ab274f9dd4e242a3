/*
 * Declares the administration view of the server's transaction service: paired getters and setters
 * for its recovery, log file and timeout settings, followed by read-only transaction counts. Every
 * method declares the unrecoverable system and security exceptions, so a caller must handle both
 * on each read and each write. The interface says nothing about when a setter takes effect.
 */
package com.syrorio.rts.adminapi;

import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;

/** The server's transaction service: its settings and its transaction counts. */
public interface AgiAdmJTS
{
    public String getServiceID() throws AgoUnrecoverableSystemException, AgoSecurityException;

    public int getRecoveryWorkerThreads() throws AgoUnrecoverableSystemException, AgoSecurityException;

    /**
     * Only the parameter's name marks this value as a thread count; the interface declares no
     * range.
     */
    public void setRecoveryWorkerThreads(int nthread) throws AgoUnrecoverableSystemException, AgoSecurityException;

    public int getLogFileMaxSize() throws AgoUnrecoverableSystemException, AgoSecurityException;

    public void setLogFileMaxSize(int maxsize) throws AgoUnrecoverableSystemException, AgoSecurityException;

    public int getRecoveryResourceRetryMinutes() throws AgoUnrecoverableSystemException, AgoSecurityException;

    /**
     * The retry interval is set in minutes, the same unit the getter returns.
     */
    public void setRecoveryResourceRetryMinutes(int minutes) throws AgoUnrecoverableSystemException, AgoSecurityException;

    public boolean getLogFilePreAlloc() throws AgoUnrecoverableSystemException, AgoSecurityException;

    /**
     * True asks for the log file's space to be allocated ahead of use.
     */
    public void setLogFilePreAlloc(boolean prealloc) throws AgoUnrecoverableSystemException, AgoSecurityException;

    public int getTransactionTimeout() throws AgoUnrecoverableSystemException, AgoSecurityException;

    /**
     * The timeout is given in seconds, as the parameter says; the getter uses the same unit.
     */
    public void setTransactionTimeout(int seconds) throws AgoUnrecoverableSystemException, AgoSecurityException;

    public String getLogType() throws AgoUnrecoverableSystemException, AgoSecurityException;

    /**
     * Takes a free-form mechanism string; the interface lists no allowed values.
     */
    public void setLogType(String mechanism) throws AgoUnrecoverableSystemException, AgoSecurityException;

    public String getLogDirectory() throws AgoUnrecoverableSystemException, AgoSecurityException;

    public void setLogDirectory(String dir) throws AgoUnrecoverableSystemException, AgoSecurityException;

    /**
     * Each count is a separate call and the counts are longs; read one after another on a live
     * server, they may not come from the same moment.
     */
    public long getStatTransactionsTotal() throws AgoUnrecoverableSystemException, AgoSecurityException;

    public long getStatTransactionsCommit() throws AgoUnrecoverableSystemException, AgoSecurityException;

    public long getStatTransactionsRollback() throws AgoUnrecoverableSystemException, AgoSecurityException;

    public long getStatTransactionsTimedOut() throws AgoUnrecoverableSystemException, AgoSecurityException;

    /**
     * Foreign transactions have their own total and active counts, apart from the counts above.
     */
    public long getStatForeignTransactionsTotal() throws AgoUnrecoverableSystemException, AgoSecurityException;

    public long getStatForeignTransactionsActive() throws AgoUnrecoverableSystemException, AgoSecurityException;
}
