package com.syrorio.srv.resources;

//--------------------------------------------------------------------------
//
// Class: UserEnvironmentState
//
//--------------------------------------------------------------------------
class UserEnvironmentState
{
	//
	// Fields maintained for the class.
	//

	// := null
  private ClassLoader	m_loader			= null;

	// := false
  private boolean		m_setupJNDINamespace= false;
											// Determines whether the
											// namespace has been setup.

	// := false
  private boolean		m_assertedAnonymous	= false;
											// Whether anonymous identity has
											// been asserted.

	// := true
  private boolean		m_setupFailed		= true;
											// Whether the setup failed.

	// := null
  private Exception		m_exception			= null;
											// The exception if one was thrown.

	// := null
  private com.syrorio.rt.util.AgMetaData	m_javaCompEnv	= null;
											// The thread's java:comp/env meta
											// data from before the setup.

	//
	// Constructors for the class.
	//

	// ---------------------------------------------------------------------
	// Constructs a new UserEnvironmentState instance.
	// ---------------------------------------------------------------------
	public UserEnvironmentState()
	{

	} // UserEnvironmentState()
	
	//
	// Methods provided by the class.
	//

	// ---------------------------------------------------------------------
	// Sets the classloader.  
	//
	// @param	loader		The classloader to be set.
	// ---------------------------------------------------------------------
	public
	void
	setClassLoader(
	ClassLoader		loader
	)
	{

		// Null is accepted, and it is also the initial value.
		m_loader = loader;

	} // setClassLoader(ClassLoader)

	// ---------------------------------------------------------------------
	// Returns the classloader.
	//
	// @return				A ClassLoader object is returned containing a 
	//						reference to the class loader.
	// ---------------------------------------------------------------------
	public
	ClassLoader
	getClassLoader(
	)
	{

		return( m_loader );

	} // getClassLoader()

	// ---------------------------------------------------------------------
	// Sets the JNDI Namespace.
	//
	// @param	setup		Specify true to setup the environment.
	// ---------------------------------------------------------------------
	public
	void
	setSetupJNDINamespace(
	boolean		setup
	)
	{

		// Only records the flag; nothing in this class sets up a namespace.
		m_setupJNDINamespace = setup;

	} // setSetupJNDINamespace(boolean)

	// ---------------------------------------------------------------------
	// Returns whether or not the namespace has been setup.
	//
	// @return				A boolean is returned containing whether or not the
	//						namespace has been setup.
	// ---------------------------------------------------------------------
	public
	boolean
	getSetupJNDINamespace(
	)
	{

		// False until setSetupJNDINamespace(true) has been called.
		return( m_setupJNDINamespace );

	} // getSetupJNDINamespace()

	// ---------------------------------------------------------------------
	// Sets the thread's java:comp/env meta data from before the setup.
	//
	// @param	javaCompEnv	The meta data to be put back.
	// ---------------------------------------------------------------------
	public
	void
	setJavaCompEnv(
	com.syrorio.rt.util.AgMetaData	javaCompEnv
	)
	{

		m_javaCompEnv = javaCompEnv;

	} // setJavaCompEnv(AgMetaData)

	// ---------------------------------------------------------------------
	// Returns the thread's java:comp/env meta data from before the setup.
	//
	// @return				The meta data to be put back.
	// ---------------------------------------------------------------------
	public
	com.syrorio.rt.util.AgMetaData
	getJavaCompEnv(
	)
	{

		return( m_javaCompEnv );

	} // getJavaCompEnv()

	// ---------------------------------------------------------------------
	// Sets whether an anonymous identity has been asserted.
	//
	// @param	assertedAnonymous
	//						Specify true if an identity has been asserted.
	// ---------------------------------------------------------------------
	public
	void
	setAssertedAnonymous(
	boolean		assertedAnonymous
	)
	{

		// Only records the flag; no identity is asserted here.
		m_assertedAnonymous = assertedAnonymous;

	} // setAssertedAnonymous(boolean)

	// ---------------------------------------------------------------------
	// Returns whether an anonymous identity has been asserted.
	//
	// @return				A boolean is returned containing whether an
	//						anonymous identity has been asserted.
	// ---------------------------------------------------------------------
	public
	boolean
	getAssertedAnonymous(
	)
	{

		return( m_assertedAnonymous );

	} // getAssertedAnonymous()

	// ---------------------------------------------------------------------
	// Sets whether the setup of the user's environment failed.
	//
	// @param	failed		Specify true if the setup failed.
	// ---------------------------------------------------------------------
	public
	void
	setFailed(
	boolean		failed
	)
	{

		// Setup counts as failed from construction until setFailed(false) is called, so a caller
		// that never reports success sees failure.
		m_setupFailed = failed;

	} // setFailed(boolean)

	// ---------------------------------------------------------------------
	// Returns whether the setup of the user's environment failed.
	//
	// @return				A boolean is returned containing whether or not
	//						the user's environment failed to set up.
	// ---------------------------------------------------------------------
	public
	boolean
	setupFailed(
	)
	{

		// True by default; see setFailed.
		return( m_setupFailed );

	} // setupFailed()

	// ---------------------------------------------------------------------
	// Sets the exception for the user's environment that was thrown.
	//
	// @param	exception	The Exception that was thrown.
	// ---------------------------------------------------------------------
	public
	void
	setException(
	Exception		exception
	)
	{

		// Kept separately from the failed flag: setting an exception does not mark setup as
		// failed, and clearing the flag does not clear the exception.
		m_exception = exception;

	} // setException(Exception)

	// ---------------------------------------------------------------------
	// Returns the exception that was thrown.
	//
	// @return				An Exception object is returned containing the
	//						reference to the thrown exception.
	// ---------------------------------------------------------------------
	public
	Exception
	getException(
	)
	{

		// Null when no exception was recorded.
		return( m_exception );

	} // getException()

}; // UserEnvironmentState
