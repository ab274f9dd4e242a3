/*
 * Adapts a server AgiSession to the servlet HttpSession contract. It keeps its own attribute map,
 * creation time, timeout and validity flag, and forwards identity, access time, login and
 * statistics calls to the wrapped session. Attribute reads and writes go through a read/write
 * lock, fire binding events on the values, and report adds, replacements and removals to the WAR
 * listener manager when one is set. passivate and activate notify activation-listener attributes
 * and flip a passive flag, and the four attribute methods activate a passive session first. The
 * wrapped session, context, listener manager and lock are transient, so a deserialized instance
 * needs reinitialize before any call that touches them.
 */
package com.syrorio.srv.busobj;

import com.syrorio.orb.util.AgoCustomPolicyStateHolder;
import com.syrorio.rt.util.AgiRemoteServerSessionList;
import com.syrorio.rt.util.AgiStatistics;
import com.syrorio.rt.util.AgoApiException;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.ReentrantReadWriteLock;
import com.syrorio.shr.page.AgiPageManager;
import com.syrorio.shr.page.AgpPage;
import com.syrorio.srv.api.AgiServer;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.cl.AgoBaseClassLoader;
import com.syrorio.srv.http.SilverSession;
import com.syrorio.srv.resources.AgWarListenerManager;

import java.io.Serializable;
import java.security.Principal;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import javax.security.auth.login.LoginContext;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpSessionActivationListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionContext;
import javax.servlet.http.HttpSessionEvent;
import javax.transaction.Transaction;

/**
* AgoHttpSession implements the javax.servlet.http methods
* by wrapping a normal AgiSession object. The methods
* are in some ways "subversive". They maintain a set of attributes that
* is independent of the AgiSession's.
* 
 */
public class AgoHttpSession implements AgiSession, Serializable
{
    /**
     * Attribute values by name, serialized with the session; terminateSession sets it to null
     * after unbinding everything, so later access relies on checkValid rejecting the call first.
     */
    private HashMap	m_attributes = null;
    /**
     * Only stored and returned by its accessors; not serialized.
     */
    private transient AgoCustomPolicyStateHolder	m_customPolicyStateHolder = null;
    /**
     * Guards m_attributes; being transient, it is recreated by reinitialize.
     */
    private transient ReentrantReadWriteLock	m_attributesLock = null;
    private transient AgiSession		m_session = null;
    private transient AgWarListenerManager	m_listenerManager = null;
    private transient ServletContext		m_context = null;
    /**
     * Timeout exactly as requested, which may be under 30 seconds; only the value passed to the
     * wrapped session is raised.
     */
    private int					m_maxInactiveInterval = 0;
    private long			m_creationTime = 0;
    private boolean	m_invalid = false;
    /**
     * When true, invalidate asks the servlet context to clean up the saved copy and then clears
     * this flag.
     */
    private boolean	m_wasSaved = false;
    /**
     * True from passivate until the next activate.
     */
    private boolean m_passive = false;

    //Creates a new, empty session wrapper; a previously saved one is reinitialized instead
    public AgoHttpSession(AgiSession session, ServletContext context,
	AgWarListenerManager listenerManager)
    {
	// Must run first, because setMaxInactiveInterval below forwards to m_session.
	reinitialize(session, context, listenerManager);
	m_attributes = new HashMap(); 
	m_invalid = false;
	m_wasSaved = false;
	m_passive = false;
	m_creationTime = System.currentTimeMillis();

	// Get default session timeout for this WAR
	int maxInactiveInterval =
	    ((AgoWarServletContext)context).getDefaultSessionTimeout();
	// -1 means the WAR has no default, so the wrapped session's current timeout is copied; a
	// default of 20 is stored as 20 here while the wrapped session gets 30.
	if (maxInactiveInterval == -1) {
		setMaxInactiveInterval(m_session.getMaxInactiveInterval());
	} else setMaxInactiveInterval(maxInactiveInterval);
    }

    //Rebinds the transient state: wrapped session, context, listeners and lock
    public void reinitialize(
	AgiSession session, ServletContext context, AgWarListenerManager listenerManager)
    {
	m_session = session;
	m_context = context;
    	m_listenerManager = listenerManager;
	// The lock is transient, so a deserialized session has none until this runs.
	m_attributesLock = new ReentrantReadWriteLock();
    }

    public long getCreationTime()
    {
	checkValid();
	return m_creationTime;
    }
    public String getId()
    {
	// Not validity-checked, so the id stays readable after invalidate.
	return m_session.getId();
    }

    public long getLastAccessedTime()
    {
	return m_session.getLastAccessedTime();
    }

    public boolean isNew()
    {
	checkValid();
	return m_session.isNew();
    }

    public int getMaxInactiveInterval()
    {
	return m_maxInactiveInterval;
    }
    public void setMaxInactiveInterval(int interval)
    {
	// The unclamped value is stored so getMaxInactiveInterval returns what was asked: 10 is kept
	// as 10 while the wrapped session gets 30, and 0 or negative values pass through unchanged.
	m_maxInactiveInterval = interval;
	//Don't let it set session for under 30 seconds
	if ((interval > 0) && (interval < 30))
	    interval = 30;
	m_session.setMaxInactiveInterval(interval);
    }

    //  Each attribute is checked against the current ClassLoader context;
    //  if the check yields a different object, that object is stored back
    //  under the same name.
    public Object getAttribute(String name)
    {
	checkValid();
	Object oldObj = null;
	Object newObj = null;
	// Must actually get the object associated with the name
	// to check the context.classloader since that context might change
	// 
	// If a session is "Passive", activate it due to this
	// attribute getting
	if (m_passive) activate();
	try {
	   m_attributesLock.lockForRead(); 
	   oldObj = m_attributes.get(name);
	   // If checkLoader hands back the same reference, the stored value is returned under the read
	   // lock alone; any other result replaces the stored value and is returned.
	   newObj = AgoBaseClassLoader.checkLoader(name, oldObj );
	   if (newObj == oldObj) {
		return oldObj;
	   }
	}
	finally {
	   m_attributesLock.unlockRead();
	}
	// The read lock is released before the write lock is taken.
	try {
	   m_attributesLock.lockForWrite(); 
	   m_attributes.put(name, newObj );
	}
	finally {
	   m_attributesLock.unlockWrite();
	}

	return newObj;
    }
    public Enumeration getAttributeNames()
    {
	checkValid();
	// If the session is passive, activate it now
	// That way we return all attribute names accurately
	if (m_passive) activate();
	try {
	   m_attributesLock.lockForRead(); 
	   AttributeEnumeration ae
	      = new AttributeEnumeration(m_attributes.keySet()); 
	   return( ae );
	}
	finally
	{
	   m_attributesLock.unlockRead();
	}
    }
    public void	setAttribute(String name, Object attribute)
    {
	checkValid();
	// Activate this session if it is passive
	if (m_passive) activate();
	// A null value is treated as a removal, so listeners see a removal rather than an add.
	if (attribute == null)
	{
	    removeAttribute(name);
	    return;
	}
	boolean replacing = false;
	Object		oldValue = null;
	try {
	   m_attributesLock.lockForWrite();
	   oldValue = m_attributes.get(name);
	   // No null is ever stored, so a non-null previous value means the name was already present.
	   if (oldValue!=null) replacing = true;
	   m_attributes.put(name, attribute);
		//fire the event
		if (attribute instanceof HttpSessionBindingListener)
		{
		    HttpSessionBindingListener l =  (HttpSessionBindingListener)attribute;
		    HttpSessionBindingEvent evt = new HttpSessionBindingEvent(this, name);
		    l.valueBound(evt);
		}
		// Storing the same object again skips the unbound event, but valueBound still fires again.
		if (oldValue instanceof HttpSessionBindingListener && oldValue != attribute)
		{
		    HttpSessionBindingListener ol = (HttpSessionBindingListener)oldValue;
		    ol.valueUnbound(new HttpSessionBindingEvent(this, name));
		}
	}
	finally
	{
	   m_attributesLock.unlockWrite();
	}
	// Listener-manager notices run after the lock is released; a replacement passes the old value,
	// an add passes the new one.
	if (m_listenerManager != null)
	{
	    if (replacing)
	    {
		m_listenerManager.sessionAttributeReplaced(this, name, oldValue);
	    }
	    else
	    {
		m_listenerManager.sessionAttributeAdded(this, name, attribute);
	    }
	}
    }

    public void removeAttribute(String name)
    {
	checkValid();
	// Must activate this session (if passive) before removing the attribute
	if (m_passive) activate();
	try {
	   m_attributesLock.lockForWrite();
	   // A name that is absent yields null, and with a listener manager set a removal is still
	   // reported with a null value.
	   Object attribute = m_attributes.remove(name);
	   unbindLockedAttribute(name, attribute);
	}
	finally
	{
	   m_attributesLock.unlockWrite();
	}
    }

    //Fires the unbind and removal events; called while the write lock is held
    private void unbindLockedAttribute (String name, Object attribute)
    {
	if (attribute instanceof HttpSessionBindingListener
	    || m_listenerManager != null)
	{
	   if (attribute instanceof HttpSessionBindingListener)
	   {
		//fire the event
		HttpSessionBindingListener l =  (HttpSessionBindingListener)attribute;
		HttpSessionBindingEvent evt = new HttpSessionBindingEvent(this, name);
		if (evt != null)
		{
		    l.valueUnbound(evt);
		}
	   }
	   if (m_listenerManager != null)
	   {
	       m_listenerManager.sessionAttributeRemoved(this, name, attribute);
	   }
	}
    }


    public void         invalidate()
    {
	checkValid();
	// sessionDestroyed fires while the session is still valid and still holds every attribute.
	if (m_listenerManager != null)
	{
	    m_listenerManager.sessionDestroyed(this);
	}
	// Set before attributes are unbound, so unbind callbacks that call checked methods on this
	// session get IllegalStateException.
	m_invalid = true;
	terminateSession();
	(((SilverSession)m_session)).internalLogout();
	if (m_wasSaved)
	{
	    ((AgoWarServletContext)m_context).cleanupSavedSession(this);
	    m_wasSaved = false;
	}

    }

    private void terminateSession()
    {

	//Nothing to do if the attributes were already released
	if (m_attributes == null)
	    return;

	try {
	   m_attributesLock.lockForWrite();  
	   // Each entry is removed through the iterator before its unbound event fires, so the map
	   // shrinks as callbacks run.
	   Iterator keysItr = m_attributes.keySet().iterator();
	   while (keysItr.hasNext())
	   {
		String key = (String)keysItr.next();
	        Object attribute = m_attributes.get(key);
		keysItr.remove();
		unbindLockedAttribute(key, attribute);
	    }
	}
	finally
	{
	   m_attributesLock.unlockWrite();
	}
	// Null marks the attributes as released, making any later call here return at once.
	m_attributes = null;
    }

    public ServletContext getServletContext()
    {
	return m_context;
    }

// Deprecated servlet API
    public Object	getValue(String name)
    {
	checkValid();
	return getAttribute(name);
    }

// Deprecated servlet API
    public String[]	getValueNames()
    {
	checkValid();
	// Unlike getAttributeNames, this reads the keys without the lock and without activating a
	// passive session.
	String[] ret = new String[m_attributes.size()];
	m_attributes.keySet().toArray(ret);
	return ret;
    }

// Deprecated servlet API
    public void		putValue(String name, Object value)
    {
	checkValid();
	setAttribute(name, value);
    }

// Deprecated servlet API
    public void		removeValue(String name)
    {
	checkValid();
	removeAttribute(name);
    }


// Deprecated servlet API
    public HttpSessionContext getSessionContext()
    {
	return null;
    }

    public AgoCustomPolicyStateHolder	getCustomPolicyStateHolder()
    {
	return m_customPolicyStateHolder;
    }
    public void	setCustomPolicyStateHolder(AgoCustomPolicyStateHolder cpsh)
    {
	m_customPolicyStateHolder = cpsh;
    }

/**
 * The AgiSession methods below forward unchanged to the wrapped session and do not check validity.
 */
public Principal 	getPrincipal()          { return m_session.getPrincipal();}
public int 		getDialectcode()        { return m_session.getDialectcode();}
public Locale 	getLocale()		{ return m_session.getLocale();}
public AgiServer 		getAgiServer()          { return m_session.getAgiServer();}
public AgiPageManager  getPageManager()        { return m_session.getPageManager();}
public AgpPage getPageForSession(String serverRelativeUrl) throws AgoApiException 
{ return m_session.getPageForSession(serverRelativeUrl);}
public void 	loginUser(String userName, String password) throws AgoUnrecoverableSystemException, AgoSecurityException
{ m_session.loginUser(userName, password);}
public void 	setTransaction(Transaction trans) throws AgoUnrecoverableSystemException{ m_session.setTransaction(trans);}
public Transaction 	getTransaction(){ return m_session.getTransaction();}
public Principal 		setRunAsIdentity(Principal runAsIdentity){ return m_session.setRunAsIdentity(runAsIdentity);}
public Principal 		getRunAsIdentity()      { return m_session.getRunAsIdentity();}
public AgiStatistics 	getSessionStatistics(){ return m_session.getSessionStatistics();}
public void 	incStat(int statIdx)	{ m_session.incStat(statIdx);}
public AgiRemoteServerSessionList 	getRemoteSessionList()
{ return m_session.getRemoteSessionList();}
public String 	getServerUUID() 	{ return m_session.getServerUUID();}
public String 	getID()			{ return m_session.getID();}
public String 	getUserName()   	{ return m_session.getUserName();}
public String 	getState()		{ return m_session.getState();}
public String 	getHost()		{ return m_session.getHost();}
public int 			getIdleTime()		{ return m_session.getIdleTime();}
public LoginContext getLoginContext(){ return m_session.getLoginContext();}
public boolean			isUserLoggedIn(){ return m_session.isUserLoggedIn();}
public String 	getProtocolVersionNumber()
{ return m_session.getProtocolVersionNumber();}

    public boolean isValid()
    {
	return !m_invalid;
    }

    public boolean getWasSaved()
    {
	return m_wasSaved;
    }
    public void setWasSaved()
    {
	m_wasSaved = true;
    }
    
    // fire the "willPassivate()" event
    // and mark the session as being passive.
    public void passivate()
    {
       // Repeated calls are ignored, so sessionWillPassivate fires once per passive period.
       if(m_passive) {
	  return;
       }
       try {
	  // A read lock suffices because listeners are only notified and the map is not changed.
	  m_attributesLock.lockForRead();  
          Iterator iter = m_attributes.keySet().iterator();
	  while (iter.hasNext()) {
		String attr = (String)iter.next();
		Object val = (Object)m_attributes.get(attr);
	        if (val instanceof HttpSessionActivationListener) {
	      		HttpSessionEvent ev = new HttpSessionEvent(this);
	      		//  Fire passivate event
		        HttpSessionActivationListener hval = (HttpSessionActivationListener)val;
	      	        hval.sessionWillPassivate(ev);
	        }
	  }
	  m_passive = true; 
       }
       finally { m_attributesLock.unlockRead(); }
    }
    // At this point the "passive" session is being reactivated
    // Fire the "DidActivate()" event
    public void activate()
    {
       // A session that is not passive is left as is, so sessionDidActivate fires only after a
       // matching passivate.
       if (!m_passive) return; 
       try { 
	  m_attributesLock.lockForRead();   
          Iterator iter = m_attributes.keySet().iterator();
	  while (iter.hasNext()) {
		String attr = (String)iter.next();
		Object val = (Object)m_attributes.get(attr);
	        if (val instanceof HttpSessionActivationListener) {
	      		HttpSessionEvent ev = new HttpSessionEvent(this);
	      		//  Fire activate event 
		        HttpSessionActivationListener hval = (HttpSessionActivationListener)val;
	      	        hval.sessionDidActivate(ev);
	        }
	  }
	  m_passive = false;
       }
       finally { m_attributesLock.unlockRead();  } 
    }


    private void checkValid()
    {
	// Thrown without a message; because invalidate also checks, a second invalidate throws.
	if (m_invalid)
	    throw new IllegalStateException();
    }
}
