/*
 * Exposes the transaction service's settings and statistics for administration by reading and
 * writing named properties on the transaction manager's manageable object. Each getter that reads
 * a property first calls checkSecurity(1), and each setter calls checkSecurity(2). Both checks sit
 * before the try block, so a rejected check propagates as thrown instead of being wrapped. Each
 * setter then writes the live property, copies the same value into the server configuration under
 * a dotted key, and saves the server changes. Any exception inside a try is wrapped in
 * AgoUnrecoverableSystemException, with code 231 for reads and 232 for writes; this includes a
 * failed cast or unboxing a null.
 */
package com.syrorio.srv.admin;

import com.syrorio.jbroker.api.admin.ManageableBase;
import com.syrorio.jts.core.TransactionManagerImpl;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rts.adminapi.AgiAdmJTS;
import com.syrorio.srv.api.SrvAdmResources;
import com.syrorio.srv.resources.AgAdminResource;
import com.syrorio.srv.trans.AgTransactionManager;

/**
 * AgoAdmJTS JTS admin implementation.
 */
public
class AgoAdmJTS
					implements AgiAdmJTS
{
    /**
     * This is the server whose configuration the setters update and save; only the setters use it.
     */
    private AgoServer               m_server;
    /**
     * Passed along with the numeric code into every AgoUnrecoverableSystemException this class
     * throws.
     */
    private AgoRsrcMgr              m_IC;
    /**
     * Cast to the implementation class so getManageable can be called; if another implementation
     * were returned, the cast would throw ClassCastException in the constructor.
     */
    private TransactionManagerImpl  m_tm;
    /**
     * Holds the live values and counters; every getter reads through it, and every setter writes
     * to it first.
     */
    private ManageableBase          m_manageable;

    public AgoAdmJTS(AgoServer server)
    {
        // setup
        m_server = server;

        m_tm = (TransactionManagerImpl)AgTransactionManager.getTransactionManager();
        m_manageable = m_tm.getManageable();


        m_IC = SrvAdmResources.getIC();

    }

    public String getServiceID()
		throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        // The check runs before the try, so anything it throws is not turned into code 231.
        AgAdminResource.getAdminResource().checkSecurity(1);
        try
        {
            // A null property is returned as null; a non-String value makes the cast throw, and
            // the catch wraps that as code 231.
            return (String)m_manageable.getProperty("ServiceID");
        }
        catch (Exception ex)
        {
            throw new AgoUnrecoverableSystemException(ex, m_IC, 231);
        }
    }

    public int getRecoveryWorkerThreads()
    	throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        AgAdminResource.getAdminResource().checkSecurity(1);
        try
        {
            // Unboxing a null property throws NullPointerException and a non-Integer throws
            // ClassCastException; both are wrapped as code 231.
            return ((Integer)m_manageable.getProperty("RecoveryWorkerThreads")).intValue();
        }
        catch (Exception ex)
        {
        	// In the shown code, only this getter prints the stack trace before wrapping.
        	ex.printStackTrace();
            throw new AgoUnrecoverableSystemException(ex, m_IC, 231);
        }
    }

    public void setRecoveryWorkerThreads(int nthread)
    	throws AgoUnrecoverableSystemException, AgoSecurityException
    {

        // Writes call checkSecurity with 2 instead of the 1 used by reads.
        AgAdminResource.getAdminResource().checkSecurity(2);
        try
        {

            Integer v = new Integer(nthread);
            // Order matters. The live value changes first and is then copied to the server
            // configuration and saved. If the live set fails, nothing is persisted; if saving
            // fails, the live value stays changed while code 232 is thrown.
            m_manageable.setProperty("RecoveryWorkerThreads",v);
            m_server.setProperty("transaction.service.recovery.worker.threads", v);
            m_server.saveChanges();
        }
        catch (Exception ex)
        {
            throw new AgoUnrecoverableSystemException(ex, m_IC, 232);
        }
    }

    public int getLogFileMaxSize()
    	throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        AgAdminResource.getAdminResource().checkSecurity(1);
        try
        {
            return ((Integer)m_manageable.getProperty("LogFileMaxSize")).intValue();
        }
        catch (Exception ex)
        {
            throw new AgoUnrecoverableSystemException(ex, m_IC, 231);
        }
    }

    public void setLogFileMaxSize(int maxsize)
		throws AgoUnrecoverableSystemException, AgoSecurityException
    {

        AgAdminResource.getAdminResource().checkSecurity(2);
        try
        {
            Integer v = new Integer(maxsize);
            // Same three-step write as the other setters, under the key for the log file maximum
            // size.
            m_manageable.setProperty("LogFileMaxSize",v);
            m_server.setProperty("transaction.service.log.file.maxsize", v);
            m_server.saveChanges();
        }
        catch (Exception ex)
        {
            throw new AgoUnrecoverableSystemException(ex, m_IC, 232);
        }
    }

    public int getRecoveryResourceRetryMinutes()
    	throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        AgAdminResource.getAdminResource().checkSecurity(1);
        try
        {
            return ((Integer)m_manageable.getProperty("RecoveryResourceRetryMinutes")).intValue();
        }
        catch (Exception ex)
        {
            throw new AgoUnrecoverableSystemException(ex, m_IC, 231);
        }
    }

    public void setRecoveryResourceRetryMinutes(int minutes)
    	throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        AgAdminResource.getAdminResource().checkSecurity(2);
        try
        {
            Integer v = new Integer(minutes);
            m_manageable.setProperty("RecoveryResourceRetryMinutes",v);
            m_server.setProperty("transaction.service.recovery.resource.retry.mins", v);
            m_server.saveChanges();
        }
        catch (Exception ex)
        {
            throw new AgoUnrecoverableSystemException(ex, m_IC, 232);
        }
    }

    public boolean getLogFilePreAlloc()
   		throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        AgAdminResource.getAdminResource().checkSecurity(1);
        try
        {
            // Cast to Boolean; the same wrapping rules apply as for the Integer getters.
            return ((Boolean)m_manageable.getProperty("LogFilePreAlloc")).booleanValue();
        }
        catch (Exception ex)
        {
            throw new AgoUnrecoverableSystemException(ex, m_IC, 231);
        }
    }

    public void setLogFilePreAlloc(boolean prealloc)
    	throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        AgAdminResource.getAdminResource().checkSecurity(2);
        try
        {
            // Boxed as Boolean so both stores receive an object that matches the getter's Boolean
            // cast.
            Boolean v = new Boolean(prealloc);
            m_manageable.setProperty("LogFilePreAlloc",v);
            m_server.setProperty("transaction.service.log.file.prealloc", v);
            m_server.saveChanges();
        }
        catch (Exception ex)
        {
            throw new AgoUnrecoverableSystemException(ex, m_IC, 232);
        }
    }

    public int getTransactionTimeout()
    	throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        AgAdminResource.getAdminResource().checkSecurity(1);
        try
        {
            return ((Integer)m_manageable.getProperty("TransactionTimeout")).intValue();
        }
        catch (Exception ex)
        {
            throw new AgoUnrecoverableSystemException(ex, m_IC, 231);
        }
    }

    public void setTransactionTimeout(int seconds)
    	throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        AgAdminResource.getAdminResource().checkSecurity(2);
        try
        {
            Integer v = new Integer(seconds);
            m_manageable.setProperty("TransactionTimeout",v);
            m_server.setProperty("transaction.service.transaction.timeout", v);
            m_server.saveChanges();
        }
        catch (Exception ex)
        {
            throw new AgoUnrecoverableSystemException(ex, m_IC, 232);
        }
    }

    public String getLogType()
    	throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        AgAdminResource.getAdminResource().checkSecurity(1);
        try
        {
            return (String)m_manageable.getProperty("LogType");
        }
        catch (Exception ex)
        {
            throw new AgoUnrecoverableSystemException(ex, m_IC, 231);
        }
    }

    public void setLogType(String mechanism)
    	throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        AgAdminResource.getAdminResource().checkSecurity(2);
        try
        {
            // The string is passed through as given, with no validation here; any rejection from
            // either store surfaces as code 232.
            m_manageable.setProperty("LogType",mechanism);
            m_server.setProperty("transaction.service.log.type", mechanism);
            m_server.saveChanges();
        }
        catch (Exception ex)
        {
            throw new AgoUnrecoverableSystemException(ex, m_IC, 232);
        }
    }

    public String getLogDirectory()
    	throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        AgAdminResource.getAdminResource().checkSecurity(1);
        try
        {
            return (String)m_manageable.getProperty("LogDirectory");
        }
        catch (Exception ex)
        {
            throw new AgoUnrecoverableSystemException(ex, m_IC, 231);
        }
    }

    public void setLogDirectory(String dir)
    	throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        AgAdminResource.getAdminResource().checkSecurity(2);
        try
        {
            // The directory string is not checked here; any failure in setting or saving it
            // surfaces as code 232.
            m_manageable.setProperty("LogDirectory",dir);
            m_server.setProperty("transaction.service.log.directory", dir);
            m_server.saveChanges();
        }
        catch (Exception ex)
        {
            throw new AgoUnrecoverableSystemException(ex, m_IC, 232);
        }
    }

    public void readProperties() throws AgoUnrecoverableSystemException, AgoSecurityException
    {
    }


	// StatTS methods

    public long getStatTransactionsTotal()
    	throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        AgAdminResource.getAdminResource().checkSecurity(1);
        try
        {
            // Counters are read as Long, so a value stored as Integer would fail the cast and
            // surface as code 231.
            return ((Long)m_manageable.getProperty("TransactionsTotal")).longValue();
        }
        catch (Exception ex)
        {
            throw new AgoUnrecoverableSystemException(ex, m_IC, 231);
        }
    }

    /**
     * Reads the two counters through separate calls, each with its own security check, so they are
     * not read together. For example, 40 committed and 2 rolled back give 42. Timed-out
     * transactions are not added separately.
     */
    public long getStatTransactionsCompleted()
		throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        // Computed as committed plus rolled back transactions
        return getStatTransactionsCommit() + getStatTransactionsRollback();
    }

    public long getStatTransactionsCommit()
    	throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        AgAdminResource.getAdminResource().checkSecurity(1);
        try
        {
            return ((Long)m_manageable.getProperty("TransactionsCommitted")).longValue();
        }
        catch (Exception ex)
        {
            throw new AgoUnrecoverableSystemException(ex, m_IC, 231);
        }
    }

    public long getStatTransactionsRollback()
     	throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        AgAdminResource.getAdminResource().checkSecurity(1);
        try
        {
            // The key is spelled TransactionsRolledback and must match the manageable's property
            // name exactly.
            return ((Long)m_manageable.getProperty("TransactionsRolledback")).longValue();
        }
        catch (Exception ex)
        {
            throw new AgoUnrecoverableSystemException(ex, m_IC, 231);
        }
    }

    public long getStatTransactionsTimedOut()
    	throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        AgAdminResource.getAdminResource().checkSecurity(1);
        try
        {
            return ((Long)m_manageable.getProperty("TransactionsTimedOut")).longValue();
        }
        catch (Exception ex)
        {
            throw new AgoUnrecoverableSystemException(ex, m_IC, 231);
        }
    }

    public long getStatForeignTransactionsTotal()
    	throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        AgAdminResource.getAdminResource().checkSecurity(1);
        try
        {
            // The foreign transaction counters follow the same Long cast and code 231 wrapping.
            return ((Long)m_manageable.getProperty("ForeignTransactionsTotal")).longValue();
        }
        catch (Exception ex)
        {
            throw new AgoUnrecoverableSystemException(ex, m_IC, 231);
        }
    }

    public long getStatForeignTransactionsActive()
    	throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        AgAdminResource.getAdminResource().checkSecurity(1);
        try
        {
           return ((Long)m_manageable.getProperty("ForeignTransactionsActive")).longValue();
        }
        catch (Exception ex)
        {
            throw new AgoUnrecoverableSystemException(ex, m_IC, 231);
        }
    }

}
