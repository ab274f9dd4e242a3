package com.syrorio.srv.ambry;

import com.syrorio.rt.util.AgiBandDescriptor;
import com.syrorio.rt.util.AgiDataRow;
import com.syrorio.rt.util.AgiDataSource;
import com.syrorio.rt.util.AgiDataUpdateRequestFactory;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoTransientSystemException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;

/**
 * Passes the calls on to a data source with the context class loader of the code that made it
 * (a data source object's loader) set on the calling thread, so that the rows it reads resolve
 * that code's classes. The thread's loader is put back after each call.
 */
public class AmbryDataSourcePassthru implements AgiDataSource
{
    private final AgiDataSource m_dataSource;
    private final ClassLoader m_loader;

    public AmbryDataSourcePassthru(AgiDataSource dataSource, ClassLoader loader)
    {
        m_dataSource = dataSource;
        m_loader = loader;
    }

    private ClassLoader enter()
    {
        Thread thr = Thread.currentThread();
        ClassLoader old = thr.getContextClassLoader();
        if (m_loader != null)
            thr.setContextClassLoader(m_loader);
        return old;
    }

    public AgiBandDescriptor getBandDescriptor()
    {
        ClassLoader old = enter();
        try
        {
            return m_dataSource.getBandDescriptor();
        }
        finally
        {
            Thread.currentThread().setContextClassLoader(old);
        }
    }

    public AgiDataRow fetchRow()
        throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException
    {
        ClassLoader old = enter();
        try
        {
            return m_dataSource.fetchRow();
        }
        finally
        {
            Thread.currentThread().setContextClassLoader(old);
        }
    }

    public AgiDataUpdateRequestFactory getDataUpdateRequestFactory()
    {
        return m_dataSource.getDataUpdateRequestFactory();
    }

    public void close()
        throws AgoException
    {
        ClassLoader old = enter();
        try
        {
            m_dataSource.close();
        }
        finally
        {
            Thread.currentThread().setContextClassLoader(old);
        }
    }
}
