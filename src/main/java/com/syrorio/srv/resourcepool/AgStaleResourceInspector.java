/*
 * Destroys pooled resources that stay idle in the pool longer than a set timeout. When a resource
 * is released and the timeout is positive, it schedules a TimeoutHandler on one daemon Timer
 * shared by all inspectors; retrieving or destroying that resource cancels the handler. When the
 * task fires, it acquires the resource through its manager and destroys it if nothing else used it
 * in between. listenerAdded switches the inspector on; listenerRemoved switches it off and cancels
 * the shared timer once no registered manager remains.
 */
package com.syrorio.srv.resourcepool;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class AgStaleResourceInspector implements AgiResourcePoolEventListener {

	static class TimeoutHandler extends TimerTask {
		private AgPooledResource m_resource;
		/**
		 * Logical timestamp captured at release. If the resource's timestamp differs from this
		 * when the task runs, the resource was used again and the task stops.
		 */
		private long m_logicalTimestamp;
		private final AgStaleResourceInspector outer;

		TimeoutHandler(AgStaleResourceInspector outer, AgPooledResource resource) {
			super();
			this.outer = outer;
			m_resource = resource;
			m_logicalTimestamp = m_resource.getLogicalTimestamp();
		}

		public void run() {
			// Each pass ends the loop on a changed timestamp, a failed acquire or an exception;
			// otherwise it destroys or hands back the resource and checks again while the
			// inspector stays active.
			while(this.outer.m_active) {
				if(m_logicalTimestamp != m_resource.getLogicalTimestamp()) {
					break;
				}
				AgiPoolManager mgr = m_resource.getPoolManager();
				boolean isAcquired = false;
				try {
					isAcquired = mgr.getResource(m_resource);
				} catch(ResourcePoolException e) {
					break;
				}
				if(isAcquired) {
					// acquiring bumps the timestamp by one; if nothing else touched it, the resource is stale
					if(m_logicalTimestamp == (m_resource.getLogicalTimestamp() - 1) && mgr.isDestroyable(m_resource)) {
						mgr.destroyResource(m_resource);
					} else {
						try {
							mgr.releaseResource(m_resource);
						} catch(ResourcePoolException e) {
							// If handing the resource back fails, it is destroyed so it does not
							// stay held by this task.
							mgr.destroyResource(m_resource);
						}
					}
				} else {
					break;
				}
			}
		}
	}

	/**
	 * Idle timeout in seconds; zero or less means no handler is scheduled on release.
	 */
	private long m_availableTimeout = 0L;

	private boolean m_active = false;

	private AgiPoolManager m_manager;

	/**
	 * Static set shared by every inspector, so the shared timer is cancelled only after the last
	 * manager is removed.
	 */
	private static Set m_managers = Collections.synchronizedSet(new HashSet());

	private static Timer m_timer;

	public long getAvailableTimeout() {
		return m_availableTimeout;
	}

	public void setAvailableTimeout(long timeout) {
		m_availableTimeout = timeout;
	}

	@Override
	public void resourceRetrieved(AgPooledResource resource) {
		TimerTask handler = resource.getActiveTimeoutHandler();
		if(null != handler) {
			resource.setActiveTimeoutHandler(null);
			handler.cancel();
		}
	}

	@Override
	public void resourceCreated(AgPooledResource resource) {
	}

	@Override
	public void resourceReleased(AgPooledResource resource) {
		TimeoutHandler handler = null;
		if(m_availableTimeout > 0) {
			handler = new TimeoutHandler(this, resource);
			resource.setActiveTimeoutHandler(handler);
		}
		// Locks on the Timer class object, so only one timer is created across inspectors.
		synchronized(Timer.class) {
			if(null == m_timer) {
				m_timer = new Timer(true);
			}
			if(null != handler) {
				// Seconds are converted to milliseconds, so 30 becomes 30000. The timer is still
				// created even when no handler is scheduled.
				m_timer.schedule(handler, m_availableTimeout * 1000);
			}
		}
	}

	@Override
	public void resourceDestroyed(AgPooledResource resource) {
		TimerTask handler = resource.getActiveTimeoutHandler();
		if(null != handler) {
			resource.setActiveTimeoutHandler(null);
			handler.cancel();
		}
	}

	@Override
	public void waitingForResource(AgiResourceDescriptor descriptor) {
	}

	@Override
	public void waitingForResourceTimeout(AgiResourceDescriptor descriptor) {
	}

	@Override
	public void resourcePoolShutDown(AgiPoolManager manager) {
		listenerRemoved(manager);
	}

	public void resourcePoolRestarted(AgiPoolManager manager) {
		listenerAdded(manager);
	}

	@Override
	public void listenerAdded(AgiPoolManager manager) {
		m_manager = manager;
		m_managers.add(manager);
		m_active = true;
	}

	@Override
	public void listenerRemoved(AgiPoolManager manager) {
		if(null != m_manager) {
			m_manager = null;
			m_managers.remove(manager);
			m_active = false;
			synchronized(Timer.class) {
				// A cancelled Timer cannot be reused, so it is cleared here and built again on the
				// next release.
				if(m_managers.isEmpty() && null != m_timer) {
					m_timer.cancel();
					m_timer = null;
				}
			}
		}
	}

	@Override
	public void resourceAsyncCreationFailed(Throwable e) {
	}

}
