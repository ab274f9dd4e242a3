package com.syrorio.srv.resources;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.srv.ambry.AmbryThread;
import com.syrorio.srv.api.AgiHttpd;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextAttributeEvent;
import javax.servlet.ServletContextAttributeListener;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionActivationListener;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * This object manages installing and using application listeners
 * that are registered for the given ServletContext.
 *
 */
public class AgWarListenerManager {

    /**
     * Read only for the debug level check.
     */
    private AgiHttpd m_server = null;

    /** The class names of all the listeners */
    private String[] m_listeners = null;

    /* The application classLoader responsible for loading context
       listeners */
    private ClassLoader m_classLoader = null;

    /* List of listeners that we invoke when events happen on the
       specific webapp's application servlet context which is app
       scoped. */
    private List m_contextListeners = null;

    /**
     * List of context attribute listeners that we invoke when events happen
     * on attributes of a the specific webapp's application
     * servlet context, which is an app scoped.
     */
    private List m_contextAttributeListeners = null;

    /* List of session listeners that we invoke when events happen on the
       session connected to the specific webapp's application servlet
       context, which is an app scoped. */
    private List m_sessionListeners = null;

    /**
     * List of session attribute listeners that we invoke when events happen
     * on attributes in the session connected to the specific webapp's application
     * servlet context, which is an app scoped.
     */
    private List m_sessionAttributeListeners = null;

    /**
     * List of context listeners that we invoke when events happen on the
     * session activation/passivation connected to the specific webapp's application
     * servlet context, which is an app scoped.
     */
    private List m_sessionActivationListeners = null;

    /**
     * Application component environment context meta data.
     */
    private AgMetaData m_appEnvMeta = null;

    /**
     * Ctor for the listener manager.
     * @param server - The server.
     * @param meta - the meta data that contains the listener names.
     * @param appEnvMeta - the meta data that contains the environment context.
     */
    public AgWarListenerManager(AgiHttpd server,
                                AgMetaData meta,
                                AgMetaData appEnvMeta) {
        m_server = server;
        m_appEnvMeta = appEnvMeta;

        //Obtain and copy the listener array.
        String[] listeners =
            (String[])meta.getProperty("WarListenerList");
        if (listeners != null) {
            // The array is copied, so later changes to the array held in meta do not alter the
            // listener names used here.
            m_listeners = (String[])listeners.clone();
        }
    }

    /**
     * Initialize the list of listeners so that they can later be
     * called on the respective events.  If no listeners have been
     * registered, this function is a no-op.
     * @param classLoader - the class loader
     */
    public void init(ClassLoader classLoader) {

        //Bail if there are no listeners.
        if ((m_listeners == null) || (m_listeners.length == 0)) {
            if (webappDebug(4)) {
                dp("init: No listeners to register.");
            }
            // The lists stay null and the class loader stays unset. Every event method then
            // returns at its null check, so the unset loader is never installed.
            return;
        }

        // Save the classLoader
        m_classLoader = classLoader;

        // We determine which type of listeners are present, so we
        // know whether to allocate the lists and notify them when
        // the events occur.
        m_contextListeners = null;
        m_contextAttributeListeners = null;
        m_sessionListeners = null;
        m_sessionAttributeListeners = null;
        m_sessionActivationListeners = null;

        // Instantiate the listener class objects.
        Object listener = null;
        // The lists were just reset, so calling init again rebuilds them rather than appending
        // duplicates.
        int count = m_listeners.length;
        for (int i = 0; i < count; i++) {

            try {
                // Instantiate this listener
                Class cls = classLoader.loadClass
                    (m_listeners[i]);
                // This needs an accessible no-argument constructor. Any exception thrown by the
                // listener's constructor is not caught here and aborts init for the remaining
                // names.
                listener = cls.newInstance();
            }

            // A class not found exception means we couldn't find
            // this class; we log it and skip this listener
            catch (ClassNotFoundException cnfex) {
                cnfex.printStackTrace();
                // Besides skipping this name, continue keeps the previous iteration's object,
                // still held in listener, from being registered a second time.
                continue;
            }
            // A InstantiationException means that the class found
            // was a interface or was abstract, this is a soft fail
            catch (InstantiationException iex) {
                iex.printStackTrace();
                continue;
            }
            // A IllegalAccessException means that we're not able to
            // access this class or its no-argument constructor.
            catch (IllegalAccessException iaex) {
                iaex.printStackTrace();
                continue;
            }

            // Register listener as all the correct types
            if (listener instanceof ServletContextListener) {
                if (m_contextListeners == null) {
                    m_contextListeners = new ArrayList();
                }
                if (webappDebug(4)) {
                    dp("Constructor: Adding " + listener +
                           " to context listeners.");
                }
                m_contextListeners.add(listener);
            }

            if (listener instanceof ServletContextAttributeListener) {
                if (m_contextAttributeListeners == null) {
                    m_contextAttributeListeners = new ArrayList();
                }
                if (webappDebug(4)) {
                    dp("Constructor: Adding " + listener +
                           " to context attribute listeners.");
                }
                m_contextAttributeListeners.add(listener);
            }

            if (listener instanceof HttpSessionListener) {
                if (m_sessionListeners == null) {
                    m_sessionListeners = new ArrayList();
                }
                if (webappDebug(4)) {
                    dp("Constructor: Adding " + listener +
                           " to session listeners.");
                }
                m_sessionListeners.add(listener);
            }

            if (listener instanceof HttpSessionAttributeListener) {
                if (m_sessionAttributeListeners == null) {
                    m_sessionAttributeListeners = new ArrayList();
                }
                if (webappDebug(4)) {
                    dp("Constructor: Adding " + listener +
                           " to session attribute listeners.");
                }
                m_sessionAttributeListeners.add(listener);
            }

            if (listener instanceof HttpSessionActivationListener) {
                if (m_sessionActivationListeners == null) {
                    m_sessionActivationListeners = new ArrayList();
                }
                if (webappDebug(4)) {
                    dp("Constructor: Adding " + listener +
                           " to session activation listeners.");
                }
                m_sessionActivationListeners.add(listener);
            }
        }
    }

    /**
     * Performs application dependent initialization.
     * @param context - the servlet context.
     */
    public void contextInitialized(ServletContext context) {

            //Bail if no listeners.
            if ((m_contextListeners == null) || (context == null)) {
                // A null context is ignored rather than sent to listeners.
                return;
            }

            // Create the context event object
            ServletContextEvent event =
                new ServletContextEvent(context);

            ClassLoader savedLoader = null;
            AgMetaData savedMeta = AmbryThread.getJavaCompEnvMeta();
            try {
                // Save away the existing classloader, and set the current
                // classloader to be the application's
                savedLoader = setupEnvironment();
    
                // Notify all the context listeners of the event.
                ServletContextListener listener = null;
                // Listeners are called in registration order. A listener that throws stops the
                // ones after it, but the finally block still restores the thread.
                int count = m_contextListeners.size();
                for (int i = 0; i < count; i++) {
                listener = (ServletContextListener)
                m_contextListeners.get(i);
                listener.contextInitialized(event);
            }
            }
            finally {
                // The thread's loader and java:comp/env meta are put back even when a listener
                // throws, so the caller's thread does not keep the application's environment.
                restoreEnvironment(savedLoader, savedMeta);
            }
    }

    /**
     * Performs application dependent shutdown.
     * @param context - the servlet context.
     */
    public void contextDestroyed(ServletContext context) {

        //Bail if no listeners.
        if ((m_contextListeners == null) || (context == null)) {
            return;
        }

        // Create the context event object
        ServletContextEvent event =
            new ServletContextEvent(context);

        ClassLoader savedLoader = null;
        AgMetaData savedMeta = AmbryThread.getJavaCompEnvMeta();
        try {
            savedLoader = setupEnvironment();

            // Notify all the context listeners of the event, in
            // reverse order of registration.
            ServletContextListener listener = null;
            // Reverse order means the listener initialized last is destroyed first.
            for (int i = m_contextListeners.size() - 1; i >= 0; i--) {

                listener = (ServletContextListener)m_contextListeners.get(i);
                listener.contextDestroyed(event);
            }
        }
        finally {
            restoreEnvironment(savedLoader, savedMeta);
        }
    }

    /**
     * Indicates that an attribute on the servlet context has beeen
     * added.
     * @param context - the servlet context
     * @param name - the attribute name
     * @param value - the value
     */
    public void contextAttributeAdded(ServletContext context,
                                      String name,
                                      Object value) {

        //Bail if no listeners.
        if ((m_contextAttributeListeners == null) || (context == null)) {
            return;
        }

        // Create the context attribute event object
        ServletContextAttributeEvent event =
            new ServletContextAttributeEvent(context,name,value);

        // These are the same steps as setupEnvironment, written inline. The loader is read before
        // the try, so the finally block always has a value to put back.
        ClassLoader savedLoader = Thread.currentThread().getContextClassLoader();
        AgMetaData savedMeta = AmbryThread.getJavaCompEnvMeta();
	try {
	    // Switch in the application's classloader, then its
	    // environment meta.
	    Thread.currentThread().setContextClassLoader(m_classLoader);
	    // The meta is switched after the loader, matching setupEnvironment.
	    setApplicationEnvironmentMeta();

	    // Notify all the context listeners of the event.  There
	    // is no specific order to performing this.
	    ServletContextAttributeListener listener = null;
	    int count = m_contextAttributeListeners.size();
	    for (int i = 0; i < count; i++) {
		listener = (ServletContextAttributeListener)m_contextAttributeListeners.get(i);
		listener.attributeAdded(event);
	    }
	}
        finally {
	    // The restore order matches restoreEnvironment: loader first, then meta.
	    Thread.currentThread().setContextClassLoader(savedLoader);
	    restoreApplicationEnvironmentMeta(savedMeta);
        }
    }

    /**
     * Indicates that an attribute on the servlet context has beeen
     * removed.
     * @param context - the servlet context
     * @param name - the attribute name
     * @param value - the value
     */
    public void contextAttributeRemoved(ServletContext context,
                                        String name,
                                        Object value) {

        //Bail if no listeners.
        if ((m_contextAttributeListeners == null) || (context == null)) {
            return;
        }

        // Create the context attribute event object
        ServletContextAttributeEvent event =
            new ServletContextAttributeEvent(context,name,value);

        ClassLoader savedLoader = null;
        AgMetaData savedMeta = AmbryThread.getJavaCompEnvMeta();
        try {
            savedLoader = setupEnvironment();

            // Notify all the context listeners of the event.  There
            // is no specific order to performing this.
            ServletContextAttributeListener listener = null;
            int count = m_contextAttributeListeners.size();
            for (int i = 0; i < count; i++) {

                listener = (ServletContextAttributeListener)m_contextAttributeListeners.get(i);
                listener.attributeRemoved(event);
            }
        }
        finally {
            restoreEnvironment(savedLoader, savedMeta);
        }
    }

    /**
     * Indicates that an attribute on the servlet context has beeen
     * replaced.
     * @param context - the servlet context
     * @param name - the attribute name
     * @param value - the value
     */
    public void contextAttributeReplaced(ServletContext context,
                                         String name,
                                         Object value) {

        //Bail if no listeners.
        if ((m_contextAttributeListeners == null) || (context == null)) {
            return;
        }

        // Create the context attribute event object
        ServletContextAttributeEvent event =
            new ServletContextAttributeEvent(context,name,value);

        ClassLoader savedLoader = null;
        AgMetaData savedMeta = AmbryThread.getJavaCompEnvMeta();
        try {
            savedLoader = setupEnvironment();

            // Notify all the context listeners of the event.  There
            // is no specific order to performing this.
            ServletContextAttributeListener listener = null;
            int count = m_contextAttributeListeners.size();
            for (int i = 0; i < count; i++) {
                listener = (ServletContextAttributeListener)m_contextAttributeListeners.get(i);
                listener.attributeReplaced(event);
            }
        }
        finally {
            restoreEnvironment(savedLoader, savedMeta);
        }
    }


    /**
     * Indicates that a session has been created.
     * @param session - the session
     */
    public void sessionCreated(HttpSession session) {

        //Bail if no listeners.
        if ((m_sessionListeners == null) || (session == null)) {
            return;
        }

        // Create the context event object
        HttpSessionEvent event =
            new HttpSessionEvent(session);

	ClassLoader savedLoader = null;
	AgMetaData savedMeta = AmbryThread.getJavaCompEnvMeta();
	try {
            savedLoader = setupEnvironment();

	    // Notify all the session listeners of the event.  There
	    // is no specific order to performing this.
	    HttpSessionListener listener = null;
	    int count = m_sessionListeners.size();
	    // Created events go in registration order, and destroyed events go in reverse.
	    for (int i = 0; i < count; i++) {
		listener = (HttpSessionListener)m_sessionListeners.get(i);
		listener.sessionCreated(event);
	    }
	}
	finally {
	    restoreEnvironment(savedLoader, savedMeta);
	}
    }

    /**
     * Indicates that a session has become invalid.
     * @param session - the session.
     */
    public void sessionDestroyed(HttpSession session) {

        //Bail if no listeners.
        if ((m_sessionListeners == null) || (session == null)) {
            return;
        }

        // Create the context event object
        HttpSessionEvent event =
            new HttpSessionEvent(session);

        ClassLoader savedLoader = null;
        AgMetaData savedMeta = AmbryThread.getJavaCompEnvMeta();
        try {
	    savedLoader = setupEnvironment();

            // Notify all the session listeners of the event, in
            // reverse order of registration.
            HttpSessionListener listener = null;
            // Reverse order mirrors sessionCreated, so the listener notified first of creation
            // hears of destruction last.
            for (int i = m_sessionListeners.size() - 1; i >= 0; i--) {
                listener = (HttpSessionListener)m_sessionListeners.get(i);
                listener.sessionDestroyed(event);
            }
        }
        finally {
            restoreEnvironment(savedLoader, savedMeta);
        }
    }


    /**
     * Indicates that an attribute on the session has beeen
     * added.
     * @param session - the session
     * @param name - the attribute name
     * @param value - the value
     */
    public void sessionAttributeAdded(HttpSession session,
                                      String name,
                                      Object value) {

        //Bail if no listeners.
        if ((m_sessionAttributeListeners == null) || (session == null)) {
            return;
        }

        // Create the context attribute event object
        HttpSessionBindingEvent event =
            new HttpSessionBindingEvent(session, name, value);

        ClassLoader savedLoader = null;
        AgMetaData savedMeta = AmbryThread.getJavaCompEnvMeta();
        try {
	    savedLoader = setupEnvironment();

            // Notify all the session attribute listeners of the
            // event.  There is no specific order to performing this.
            HttpSessionAttributeListener listener = null;
            int count = m_sessionAttributeListeners.size();
            for (int i = 0; i < count; i++) {

                listener = (HttpSessionAttributeListener)m_sessionAttributeListeners.get(i);
                listener.attributeAdded(event);
            }
        }
        finally {
            restoreEnvironment(savedLoader, savedMeta);
        }
    }

    /**
     * Indicates that an attribute on the session has beeen
     * removed.
     * @param session - the session
     * @param name - the attribute name
     * @param value - the value
     */
    public void sessionAttributeRemoved(HttpSession session,
                                        String name,
                                        Object value) {
        //Bail if no listeners.
        if ((m_sessionAttributeListeners == null) || (session == null)) {
            return;
        }

        // Create the context attribute event object
        HttpSessionBindingEvent event =
            new HttpSessionBindingEvent(session, name, value);

        ClassLoader savedLoader = null;
        AgMetaData savedMeta = AmbryThread.getJavaCompEnvMeta();
        try {
	    savedLoader = setupEnvironment();

            // Notify all the session attribute listeners of the
            // event.  There is no specific order to performing this.
            HttpSessionAttributeListener listener = null;
            int count = m_sessionAttributeListeners.size();
            for (int i = 0; i < count; i++) {
                listener = (HttpSessionAttributeListener)m_sessionAttributeListeners.get(i);
                listener.attributeRemoved(event);
            }
        }
        finally {
            restoreEnvironment(savedLoader, savedMeta);
        }
    }

    /**
     * Indicates that an attribute on the session has beeen
     * replaced.
     * @param session - the session
     * @param name - the attribute name
     * @param value - the value
     */
    public void sessionAttributeReplaced(HttpSession session,
                                         String name,
                                         Object value) {
        //Bail if no listeners.
        if ((m_sessionAttributeListeners == null) || (session == null)) {
            return;
        }

        // Create the context attribute event object
        HttpSessionBindingEvent event =
            new HttpSessionBindingEvent(session, name, value);

        ClassLoader savedLoader = null;
        AgMetaData savedMeta = AmbryThread.getJavaCompEnvMeta();
        try {
	    savedLoader = setupEnvironment();

            // Notify all the session attribute listeners of the
            // event.  There is no specific order to performing this.
            HttpSessionAttributeListener listener = null;
            int count = m_sessionAttributeListeners.size();
            for (int i = 0; i < count; i++) {
                listener = (HttpSessionAttributeListener)m_sessionAttributeListeners.get(i);
                listener.attributeReplaced(event);
            }
        }
        finally {
            restoreEnvironment(savedLoader, savedMeta);
        }
    }

    /**
     * Indicates that an session has been activated.
     * @param session - the session whos activation is occuring
     */
    public void sessionDidActivate(HttpSession session) {

        //Bail if no listeners.
        if ((m_sessionActivationListeners == null) || (session == null)) {
            return;
        }

        // Create the context event object
        HttpSessionEvent event =
            new HttpSessionEvent(session);

        ClassLoader savedLoader = null;
        AgMetaData savedMeta = AmbryThread.getJavaCompEnvMeta();
        try {
	    savedLoader = setupEnvironment();

            // Notify all the session activation listeners of the
            // event.  There is no specific order to performing this.
            HttpSessionActivationListener listener = null;
            int count = m_sessionActivationListeners.size();
            for (int i = 0; i < count; i++) {
                listener = (HttpSessionActivationListener)m_sessionActivationListeners.get(i);
                listener.sessionDidActivate(event);
            }
        }
        finally {
            restoreEnvironment(savedLoader, savedMeta);
        }
    }

    /**
     * Indicates that an session has been passivated.
     * @param session - the session whos passivation is occuring
     */
    public void sessionWillPassivate(HttpSession session) {

        //Bail if no listeners.
        if ((m_sessionActivationListeners == null) || (session == null)) {
            return;
        }

        // Create the context event object
        HttpSessionEvent event =
            new HttpSessionEvent(session);

        ClassLoader savedLoader = null;
        AgMetaData savedMeta = AmbryThread.getJavaCompEnvMeta();
        try {
	    savedLoader = setupEnvironment();

            // Notify all the session activation listeners of the
            // event.  There is no specific order to performing this.
            HttpSessionActivationListener listener = null;
            int count = m_sessionActivationListeners.size();
            for (int i = 0; i < count; i++) {
                listener = (HttpSessionActivationListener)m_sessionActivationListeners.get(i);
                listener.sessionWillPassivate(event);
            }
        }
        finally {
            restoreEnvironment(savedLoader, savedMeta);
        }
    }

    /**
     * Common routine for setting up the environment when calling out
     * the application.
     * @return - the classloader that was set when this method was invoked.
     */
    private ClassLoader setupEnvironment() {
        // Save away the existing classloader, and set the current
        // classloader to be the application's
        ClassLoader savedClassLoader =
            Thread.currentThread().getContextClassLoader();

        Thread.currentThread().setContextClassLoader(m_classLoader);

        // Set the application's environment meta.
        setApplicationEnvironmentMeta();

        // Return the classloader.
        return savedClassLoader;
    }

    /**
     * Common routine for restoring the environment when popping out of
     * the application.
     * @param savedLoader - the saved internal classloader.
     * @param savedMeta - the thread's java:comp/env meta data from before the call.
     */
    private void restoreEnvironment(ClassLoader savedLoader, AgMetaData savedMeta) {
        // Restore the classloader
        Thread.currentThread().setContextClassLoader(savedLoader);

        // Restore the application environment to the meta data it was originally
        restoreApplicationEnvironmentMeta(savedMeta);
    }

    /**
     * Called to set the meta data that represents the java:comp/env data.
     */
    private void setApplicationEnvironmentMeta() {

        // From here until the restore, the thread sees this application's java:comp/env data.
        AmbryThread.setJavaCompEnvMeta(m_appEnvMeta);
    }

    /**
     * Called to restore the meta data that represents the java:comp/env data.
     * @param savedMeta - the thread's java:comp/env meta data from before the call.
     */
    private void restoreApplicationEnvironmentMeta(AgMetaData savedMeta) {

        // Each call keeps the thread's meta in a local of its own, so a nested call (a listener
        // that sets a context attribute) or another thread's call can't change what is put back.
        AmbryThread.setJavaCompEnvMeta(savedMeta);
    }

    /**
     * Returns whether debugging is turned on for this level.
     * @param debugLevel - debug level of message
     * @return boolean - true if debug level is set appropriately
     */
    protected boolean webappDebug(int debugLevel) {

        // A message at level N prints only when the server's agent debug level is N or higher. For
        // example, the level 4 messages here need a setting of at least 4.
        return (m_server.getAgentDebug() >= debugLevel);
    }

    /**
     * Prints a debug message.
     * @param str - message to be printed
     */
    private void dp(String str) {

        // Debug output goes to standard out, with the class name as a prefix.
        System.out.println("AgWarListenerManager."  + str);
    }


}
