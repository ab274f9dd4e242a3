package com.syrorio.srv.busobj;

import com.syrorio.orb.util.AgoCustomPolicyController;
import com.syrorio.orb.util.AgoCustomPolicyStateHolder;
import com.syrorio.orb.util.AgoOrbSingleton;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.srv.ambry.AmbryThread;
import com.syrorio.srv.api.AgiExecutor;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.api.AgiThreadPool;
import com.syrorio.srv.compctx.AgInvocationCtxMgrFactory;
import com.syrorio.srv.compctx.AgResourceReferences;
import com.syrorio.srv.compctx.AgiInvocationContextMgr;
import com.syrorio.srv.http.SilverSession;
import com.syrorio.srv.http.httpd;
import com.syrorio.srv.security.AgLoginContext;

import java.security.Principal;

import javax.security.auth.login.LoginException;

/**
 * Description:
 *    The executor handles ramping up a servlet thread
 *    and wires in the pool shared by other servlet threads
 *
 */
public class AgoWarServletExecutor implements AgiExecutor
{

    /* Data Members */
    private final httpd m_server;
    /**
     * The server is used for logging, the login context stack, the user manager and the shared
     * servlet background pool.
     */
    private final AgoWarServletContext m_servletContext;
    /**
     * Upper bound on tasks this executor has handed to the pool and that have not yet finished;
     * never negative.
     */
    private final int m_maxThreads;
    /**
     * Guarded by this object's lock through incParallelCount and decParallelCount only.
     */
    private int m_curThreads;
    
    /* Constructor(s) */
         
    /**
     * Constructor for the executor
     *
     * @param server Reference back to the server, used often
     * @param servletContext The servlet context, used for
     *        servlet based resources and the session
     * @param maxThreads The maximum servlet threads
     *
     */
    public AgoWarServletExecutor(httpd server, AgoWarServletContext servletContext, int maxThreads)
    {
	m_server = server;
	m_servletContext = servletContext;
	// Make sure that it isn't negative
	m_maxThreads = (maxThreads < 0) ? 0 : maxThreads;
	m_curThreads = 0;
    }
    
    /* Public Interface */
    /**
     * Let attempt to add this to the pool of executor threads
     * - or just run it normally
     *
     * @param runnable the task to execute (mostly a servlet/filter chain)
     */
    public void execute(Runnable runnable) 
    {
	// Spawn a thread?
	boolean started = false;
	boolean runningInBackground = false;
	try
	{
	    // Increment the count for another thread
	    // If it can't then just run it normally
	    runningInBackground = incParallelCount();
	    if (runningInBackground)
	    {
		// We start something? Then increment/decrement count
		started = executeInBackground(runnable);
		// The pool declined or setup failed before hand-off: release the slot here, because the
		// wrapper will never run to release it.
		if (!started)
		{
		    runningInBackground = false;
		    decParallelCount();
		}
	    }
	    
	    // Just run it
	    if (!runningInBackground)
	    {
		runnable.run();
	    }

	}
	finally
	{
	    // Reached only if executeInBackground threw after the slot was reserved. Once the task is
	    // handed off, the wrapper owns the slot and releases it.
	    if ((runningInBackground)&&(!started))
	    {
		decParallelCount();
	    }
	}
    }

    /* Supporting routines - private */
    /** Increment */ 
    private synchronized boolean incParallelCount()
    {
	// Too many already
	if (m_curThreads >= m_maxThreads)
	{
	    return false;
	}
	else
	{
	    m_curThreads++;
	    return true;
	}
    }

    /** Decrement */
    private synchronized void decParallelCount()
    {
	// This is a big error (sync problem that needs to be fixed)!
	if (m_curThreads <= 0)
	{
	    String msg = BusobjRsrc.getIC().buildMessage(
		BusobjRsrc.WAR_EXECUTOR_THREAD_COUNT_ERROR,
		   m_curThreads + "", null);
	    throw new IllegalStateException(msg);
	}
	else
	{
	    m_curThreads--;
	}
    }

    /**
     * Grabs a thread from the Server's thread pool to run the task.
     *
     * @param runnable the task to execute
     * @return true if task is executing in the background, false if task has to be run normally
     */
    private boolean executeInBackground(Runnable runnable)
    {
	boolean allocated = false;
	try
	{
            // Session, class loader and env meta are read on the calling thread. The pool thread
            // has its own values and must be given these.
            SilverSession curSess = (SilverSession) AmbryThread.getCurrentSession();
            AgoHttpSession curHttpSess = (AgoHttpSession) curSess.getHttpSession(
		m_servletContext, m_servletContext.getInternalName());

	    /* Capture the Context Class Loader and th env meta */
	    final ClassLoader cl = Thread.currentThread().getContextClassLoader();
	    // Cloned so the background task does not share mutable env meta with the caller.
	    final AgMetaData envMeta = (AgMetaData) (AmbryThread.getJavaCompEnvMeta()).clone();

	    // Get the Resources used based on the webapp
	    final AgResourceReferences resRefs =
		m_servletContext.getResource().getWebApplication().getResourceReferences();

	    // User Principals have to match for run as to make change
	    final AgLoginContext curCtx = (AgLoginContext) m_server.
		getLoginContextStack().getCurrentLoginContext();
	    // Null when the session user is already the current login user. Otherwise the task must
	    // run as the current login context's principal.
	    final Principal runAsPrin =
		curSess.getPrincipal().equals(curCtx.getSinglePrincipal()) ? null :
		curCtx.getSinglePrincipal();

            // Get the server wide thread pool
            AgiThreadPool pool = m_server.getServletBackgroundThreadPool();
            
            // Create the runnable that will switch contexts
            Runnable wrapper = new Runnable()
            {
		// Details of session and context handling here - contexts
		AgiSession m_oldSess = null;
		ClassLoader m_oldCl = null;
		AgMetaData m_oldEnvMeta = null;
		boolean m_createdIC = false;
		boolean m_setCPC = false;
		boolean m_pushedLC = false;

		/* Let the invocation context manager do the work */
		AgiInvocationContextMgr m_icMgr = AgInvocationCtxMgrFactory.getInvocationContextMgr();

                /* Run the delegate in the specified session */
                public void run()
                {
		    // The count is released after the context has been reset, whether the task ran, failed
		    // setup or threw.
		    try
		    {
			// For exception handling, etc.
			if (setupServletRuntimeContext())
			{
			    // Actual processing
			    runnable.run(); 
			}
                    }
		    catch (Throwable th)
                    {
                        m_server.errlog(this, BusobjRsrc.getIC().
                            buildMessage(BusobjRsrc.WAR_EXECUTOR_TASK_UNHANDLED_EXCEPTION,
			    th.getMessage(), null));
                    }
		    finally
		    {
			resetServletRuntimeContext();
		    }
		    decParallelCount();
                }

		boolean setupServletRuntimeContext()
		{
		    boolean status = false;

		    try
		    {
			/* Set up the java $env, etc. */
			/* session, cl, and envmeta */
			m_oldSess = AmbryThread.getCurrentSession();
			AmbryThread.setCurrentSession(curSess);
			m_oldCl = Thread.currentThread().getContextClassLoader();
			Thread.currentThread().setContextClassLoader(cl);
			m_oldEnvMeta = AmbryThread.getJavaCompEnvMeta();
			AmbryThread.setJavaCompEnvMeta(envMeta);

			/* Let other routines set up their stuff (1 = servlet invocation) */
			m_icMgr.createInvocationContext(resRefs, 1);
			m_createdIC = true;

			/* Custom Policy Handling */
			/* First get the controller, if null, nothing was set */
			final AgoOrbSingleton orbSingl = AgoOrbSingleton.getOrbSingleton();
			if (null != orbSingl)
			{
			    final AgoCustomPolicyController policyCtrl = orbSingl.getCustomPolicyController();
			    if ((null!=policyCtrl)&&(null!=curHttpSess))
			    {
				// Sets the custom policy based on the current session's state
				policyCtrl.setCustomPolicyStateHolder(curHttpSess.getCustomPolicyStateHolder());
				m_setCPC = true;
			    }
			}

			// Get the run as if present
			// Simulates a new user login on the stack
			if (null != runAsPrin)
			{
			    AgLoginContext runAsCtxt =
				m_server.getUserManager().getAssertedLoginContext(runAsPrin.getName());
			    m_server.getLoginContextStack().pushCurrentLoginContext(runAsCtxt);
			    m_pushedLC = true;
			}
			// False on any failure, so the task is skipped. Reset still runs for whatever was
			// already set up.
			status = true; // gone here without exception
		    }
		    catch (LoginException lex)
		    {
			m_server.errlog(this, BusobjRsrc.getIC().
			    buildMessage(BusobjRsrc.WAR_EXECUTOR_SEC_ERROR,
			    lex.getMessage(), null));
		    }
		    catch (Throwable th)
		    {
			m_server.errlog(this, BusobjRsrc.getIC().
			    buildMessage(BusobjRsrc.WAR_EXECUTOR_TASK_SETUP_ERROR,
			    th.getMessage(), null));
		    }
		    return status;
		}

		// Undoes setup in reverse order: login context, policy state, invocation context, then the
		// thread-level state.
		void resetServletRuntimeContext()
		{
		    // Reset the Login Context if necessary
		    if (m_pushedLC)
		    {
			m_server.getLoginContextStack().popCurrentLoginContext();
		    }

		    // Now get the controller and set the current state back to the session
		    if ((m_setCPC)&&(null != curHttpSess))
		    {
			AgoCustomPolicyController custPolicyController = AgoOrbSingleton.getOrbSingleton().getCustomPolicyController();
			AgoCustomPolicyStateHolder stateHolder = curHttpSess.getCustomPolicyStateHolder();
			// Copies the policy state the task may have changed back into the HTTP session, so it
			// persists after the task.
			stateHolder = custPolicyController.getCustomPolicyStateHolder(stateHolder);
			curHttpSess.setCustomPolicyStateHolder(stateHolder);
		    }
		    // Standard handling resetting at the end
		    if (m_createdIC)
		    {
			m_icMgr.deActivateInvocationContext(true);
		    }

		    /* Reset back the java env and the cl */
		    AmbryThread.setJavaCompEnvMeta(m_oldEnvMeta);
		    Thread.currentThread().setContextClassLoader(m_oldCl);
		    AmbryThread.setCurrentSession(m_oldSess);
		}
            };
            // Call the allocateThread() method to execute in this session
            allocated = pool.allocateThread(wrapper);
	}
	catch (ResourceLockException ex)
	{
	    m_server.errlog(this, BusobjRsrc.getIC().
		buildMessage(BusobjRsrc.WAR_EXECUTOR_RESOURCE_LOCK_ERROR,
		ex.getMessage(), null));
	    allocated = false;
	}
        return allocated;
    }
}
