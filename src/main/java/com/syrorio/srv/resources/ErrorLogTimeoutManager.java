package com.syrorio.srv.resources;

import com.syrorio.rt.util.AGC;
import com.syrorio.srv.ambry.AmbryThread;

import java.util.Vector;

/**
 * A timeout manager for ErrorLogResource(s). An ErrorLogTimeoutManager is
 * obtained through ErrorLogResource.getTimeoutManager(). Setting up the
 * timeouts is done internally.
 *
 * Objects of this class delete error log resources once their timeout
 * has expired.
 *
 * @see ErrorLogResource
 * @see TempDirectoryResource
 *
 */

class ErrorLogTimeoutManager extends AmbryThread
	{
	/**
	 * A timeout associates a timeout time with a resource.
	 */
	class Timeout
		{
		/** The resource */
		ErrorLogResource m_resource;
		/** The timeout time */
		long m_timeoutTime;

		/**
		 * Contructs a timeout record from a resource and a value
		 * of System.currentTimeMillis() versus which it is tested.
		 */

		Timeout (ErrorLogResource resource, long timeoutTime)
			{
			m_resource = resource;
			m_timeoutTime = timeoutTime;
			}

		}

	/**
	 * Number of milliseconds until a temporary resource is deleted.
	 * The default value is 3'600'000, that is 1 hour in millisecond units.
	 */
	static private long TIMEOUT = 3600000;

	/**
	 * The pending timeouts, ordered by timeout time.
	 */

	private Vector timeouts;


	/**
	 * Constructor.
	 *
	 * Call this in order to start timeout event monitoring.
	 */

	ErrorLogTimeoutManager ()
		{
		super ("Error-Log-Timeout-Manager");

		markBusy ("Initializing");

		String timeoutStr;

		// The value is in seconds and is multiplied by 1000, so "600" gives 600000 ms. A missing
		// or non-numeric value keeps the default. TIMEOUT is static and shared.
		timeoutStr = com.syrorio.rt.util.AGC.getStringFromIni(
			"com.syrorio.srv.ambry.ErrorLog.Timeout");

		// If the timeout value could not be obtained, use default

		if ( timeoutStr != null )
			{
			try
				{TIMEOUT = Long.parseLong(timeoutStr) * 1000;
				}
			catch (NumberFormatException E) {}
			}

		timeouts = new Vector(127);
		// A daemon thread, so it does not keep the JVM alive. It starts as soon as it is
		// constructed.
		setDaemon(true);
		start();
		}

	/**
	 * Adds a timeout definition, so that the resource is deleted
	 * once the timeout has expired.
	 *
	 * @param resource The resource to be destroyed.
	 */

	synchronized void addTimeout (ErrorLogResource resource)
		{
		// Each entry is due now plus the fixed TIMEOUT and is appended, so the vector stays
		// ordered by due time. Only element 0 is checked. notify wakes waitEvent to recompute its
		// wait.
		Timeout timeout = new Timeout(resource,
						System.currentTimeMillis() + TIMEOUT);
		timeouts.addElement(timeout);
		notify();
		}

	/**
	 * Waits until the resource with the least timeout time expires its
	 * grace period.
	 *
	 * @exception java.lang.InterruptedException
	 * When a thread that is waiting or sleeping is interrupted.
	 */

	synchronized void waitEvent ()
		throws InterruptedException
		{
		while ( true )
			{
			// If vector is empty, we must be waiting until some
			// addTimeout is issued.

			if ( timeouts.size() == 0 )
				{
				wait();			// Indefinite wait
				}
			else
				{
				Timeout nextTimeout = (Timeout)timeouts.elementAt(0);
				long nextTimeoutTime = nextTimeout.m_timeoutTime -
						System.currentTimeMillis();

				// A wait can end early through notify or spuriously, so the loop re-checks the
				// head entry before returning.
				if ( nextTimeoutTime <= 0 )
					return;		// Ready to destroy resource

				wait(nextTimeoutTime);
				}
			}
		}

	/**
	 * Deletes all the timed out nodes, and their resources.
	 */

	synchronized void doTimeouts ()
		{
		while ( timeouts.size() > 0 )
			{
			Timeout timeout = (Timeout)timeouts.elementAt(0);

			// Stops at the first unexpired entry, because every later entry is due no sooner.
			if ( timeout.m_timeoutTime > System.currentTimeMillis() )
				break;

			timeouts.removeElementAt(0);
			// delete runs while this monitor is held, so addTimeout blocks until the sweep ends.
			timeout.m_resource.delete();
			}
		}

	/**
	 * The body of the run method calls {@link #waitEvent} in
	 * order to (re)schedule the wakeup time and {@link #doTimeouts}
	 * in order to delete the nodes that have expired their grace period.
	 */

	public void run ()
		{
		while ( true )
			{
			try
				{
				markIdle("Idle");
				waitEvent();
				markBusy("Processing timeouts");
				doTimeouts();
				}
			catch (Exception E)
				{
				// The thread keeps running after an exception. An entry whose delete threw has
				// already been removed and is not retried.
				E.printStackTrace();
				}
			}
		}
	}
