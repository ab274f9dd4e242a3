/*
 * Prefixes messages with a factory name and writes them to a PrintWriter when their level is at or
 * below the current threshold, which starts at off (0). By default output goes to standard output
 * through an autoflushing writer over SystemOutProxy. The inner PoolEventListener is created
 * lazily and shared per logger; it turns pool events into medium (2) messages through the same log
 * method, so they appear only at level 2 or 3.
 */
package com.syrorio.srv.rm;

import com.syrorio.srv.resourcepool.AgPooledResource;
import com.syrorio.srv.resourcepool.AgiPoolManager;
import com.syrorio.srv.resourcepool.AgiResourceDescriptor;
import com.syrorio.srv.resourcepool.AgiResourcePoolEventListener;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

public class AgLogger {

	public static final int LOGGING_OFF = 0;
	public static final int LOGGING_LOW = 1;
	public static final int LOGGING_MEDIUM = 2;
	public static final int LOGGING_HIGH = 3;
	
	private String m_factoryName;
	private int m_logLevel;
	private PrintWriter m_logWriter;
	private PoolEventListener m_poolEventListener;

	/**
	 * Forwards every write, flush and close to System.out as it stands at each call; the logger
	 * reference is stored but never read.
	 */
	static class SystemOutProxy extends OutputStream {

		private final AgLogger logger;
		
		SystemOutProxy(AgLogger logger) {
			this.logger = logger;
		}
		
		public void close() throws IOException {
			System.out.close();
		}

		public void flush() throws IOException {
			System.out.flush();
		}

		public void write(byte b[]) throws IOException {
			System.out.write(b);			
		}

		public void write(byte b[], int off, int len) throws IOException {
			System.out.write(b, off, len);			
		}

		public void write(int b) throws IOException {
			System.out.write(b);
		}
		
	}
	
	/** 
	 * Constructor.
	 */
	public AgLogger(String factoryName) {
		m_logLevel = LOGGING_OFF;
		if (null == factoryName)
			throw new IllegalArgumentException();
		m_factoryName = factoryName;
		m_logWriter = new PrintWriter(new SystemOutProxy(this), true);
	}
	
	public void setLogLevel(int logLevel) {
		m_logLevel = logLevel;
	}
	
	public int getLogLevel() {
		return m_logLevel;
	}
	
	public void setLogWriter(PrintWriter logWriter) {
		if (null == logWriter)
			logWriter = new PrintWriter(new SystemOutProxy(this), true);
		m_logWriter = logWriter;		
	}
	
	public PrintWriter getLogWriter() {
		return m_logWriter;
	}
	
	public void log(int logLevel, String msg) {		
		// With threshold MEDIUM (2), LOW and MEDIUM messages pass and HIGH (3) is dropped; for
		// factory "pool1" and msg "x" the line is "[pool1] x".
		if (logLevel <= m_logLevel) {
			String outputMsg = new StringBuffer().append("[").append(m_factoryName).append("] ").append(msg).toString();
			if (null != m_logWriter)
				m_logWriter.println(outputMsg);
		}		
	}
	
	/**
	 * Prints the full stack trace under the same level rule.
	 */
	public void log(int logLevel, Throwable e) {
		if (logLevel <= m_logLevel && null != m_logWriter)
			e.printStackTrace(m_logWriter);
	}

	/**
	 * Synchronized so concurrent first calls build only one listener.
	 */
	public synchronized AgiResourcePoolEventListener getLogPoolEventListener() {
		if (null == m_poolEventListener)
			m_poolEventListener = new PoolEventListener();
		return m_poolEventListener;
	}
	
	/**
	 * Inner, not static, so events use the enclosing logger's level and writer; restart, wait,
	 * timeout and listener add/remove events are ignored.
	 */
	public class PoolEventListener implements AgiResourcePoolEventListener {
									
		public void resourceRetrieved(AgPooledResource resource) {
			log(LOGGING_MEDIUM, new StringBuffer().append("retrieved from pool ").append(resource).toString());
		}
		
		public void resourceReleased(AgPooledResource resource) {
			log(LOGGING_MEDIUM, new StringBuffer().append("released to pool ").append(resource).toString());
		}
		
		public void resourceCreated(AgPooledResource resource) {
			// Also reads the current pool size through the resource's pool manager and its pool.
			log(LOGGING_MEDIUM, new StringBuffer().append("created ").append(resource).append(", pool size ").append(resource.getPoolManager().getResourcePool().getPoolSize()).toString());
		}
		
		public void resourceDestroyed(AgPooledResource resource) {
			log(LOGGING_MEDIUM, new StringBuffer().append("destroyed ").append(resource).toString());			
		}
		
		public void resourceAsyncCreationFailed(Throwable e) {
			// Logs only the throwable's message, not its stack trace.
			log(LOGGING_MEDIUM, new StringBuffer().append("(exception) connection creation failed, reason: ").append(e.getMessage()).toString());			
		}
		
		public void resourcePoolShutDown(AgiPoolManager poolManager) {
			log(LOGGING_MEDIUM, "shutdown complete");			
		}

		public void resourcePoolRestarted(AgiPoolManager poolManager) {
		}
		
		public void waitingForResource (AgiResourceDescriptor descriptor) {
		}

		public void waitingForResourceTimeout (AgiResourceDescriptor descriptor){
		}

		public void listenerAdded(AgiPoolManager poolManager) {
		}

		public void listenerRemoved(AgiPoolManager poolManager) {
		}
	}

	
}
