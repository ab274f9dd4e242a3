package com.syrorio.srv.fulltextsearch;

import java.sql.Statement;

/**
 * Access to SQL statements need to "exclusive" access to Fulcrum.  Any other activity may
 * intermittently cause failure.  Submitted statements are handed to a single task thread
 * which executes them one at a time.
 */
public class FullTextHelper 
{
	/**
	 * Once true it is never reset; later submissions return false without running.
	 */
	static private boolean m_shutdown = false;

	/**
	 * A single task slot: one statement, its flag and its outcome are shared between one submitter
	 * and the worker thread.
	 */
	static private boolean 		m_hasTask 	= false;
	static private Statement 	m_stmt		= null;
	static private String 		m_sql 			= null;
	static private boolean 		m_ignoreErr = false;
	static private boolean 		m_result = false;
	static private Throwable 	m_ex = null;

	static private FullTextHelper m_I = null;
	static
	{
		m_I = new FullTextHelper(); 	
	}
	
	/**
	 * The class lock lets only one submitter in at a time, so the slot is never overwritten while
	 * a task is pending; wait on m_I releases m_I but not this lock.
	 */
	public static synchronized boolean submitFTTask( Statement stmt,
			   String sql, 
			   boolean ignoreErr )
			   				throws Throwable 
	{
		synchronized (m_I) 
		{
			// Cleared so an error from an earlier task is not rethrown for this one.
			m_ex = null;
			if( !m_shutdown )
			{
				m_stmt = stmt;
				m_sql = sql;
				m_ignoreErr = ignoreErr;
				m_hasTask = true;

				// submit task to thread for execution
				m_I.notify();
			}
			
			// wait for task to complete
			while( m_hasTask && !m_shutdown )
			{
				// Loops because wait may return early; it stops when the worker clears m_hasTask
				// or on shutdown.
				try { m_I.wait(); } catch (InterruptedException ex) {
					m_hasTask = false;
					Thread.currentThread().interrupt();
					throw ex;
				}
			}
			
			// An error thrown by the worker is rethrown in the submitting thread.
			if( null != m_ex )
				throw m_ex;

			if( !m_shutdown )
				return m_result;
			else 
				return false;
		}
	}
	
	/**
	 * Runs on the worker thread and blocks until shutdown, executing submitted statements one at a
	 * time.
	 */
	public static void performFTTask()
				throws Throwable
	{
		try
		{
			synchronized (m_I) 
			{
				while( !m_shutdown )
				{
					// wait for a task
					while( !m_hasTask && !m_shutdown ) {
						try { m_I.wait(); } catch (InterruptedException ex) {}
					}
					
					// perform task if not shutdown
					if( !m_shutdown )
					{
						try {
							m_result = FullTextFulcrum.execSQLReal( 
								m_stmt, m_sql, m_ignoreErr );
						} catch (Throwable ex) {
							// Stored rather than thrown so the worker keeps running and the
							// submitter sees the error.
							m_ex = ex;
						}

						// advise performer task is complete
						m_hasTask = false;
						// Only the one submitter can be waiting, since submitters are serialized
						// by the class lock.
						m_I.notify();
					}
				}
			}
		} catch (Throwable e) {
			// Any error escaping the loop stops the helper, so later submissions return without
			// waiting.
			m_shutdown = true;
			throw e;
		}
	}

	public static void shutdown()
	{
		synchronized (m_I) 
		{
			m_shutdown = true;
			// notifyAll wakes both the worker and any waiting submitter.
			m_I.notifyAll();
		}
	}
	
}
//-------------------------------------------------------------
