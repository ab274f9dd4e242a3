package com.syrorio.srv.sql.Sybase.SQLAnywhere;

import com.syrorio.rt.util.AGC;
import com.syrorio.srv.sql.AgJdbcConnMgr;

import java.sql.SQLException;

/**
 This class is the Server JDBC Connection Manager. It is based on
 the AgJdbcConnMgr and provides the preConnect action of Authorization. 
*/
public class JdbcConnMgr extends AgJdbcConnMgr
{
	private static boolean g_sqlaauthLoaded = false;

	/**
	 * The library name depends on the VM: the "_rni" suffix under the MS VM, "_jni" otherwise. If
	 * the library is missing, the flag stays false and authorization is skipped rather than
	 * failing class loading.
	 */
	static
	{
	    //loads the SQLAnywhere authorization library, only on windows
	    String dllname = 
				( AGC.isMSVM ? "agsa" + "_rni" : "agsa" + "_jni" );
			try
			{
				if (AGC.isOS_AnyWindows)
				{
					System.loadLibrary(dllname);
					g_sqlaauthLoaded = true;
				}
			}
			catch (UnsatisfiedLinkError ule)
			{
				//gobble it
			}
	}

	/**
	 * Overriden to provide preliminary authorization.
	 * <p>
	 * throws SQLException when an error occurs.
	 */
	public final void doPreConnectAction() throws SQLException
	{
		// authInit is native, so it is called only when its library was loaded. A failed
		// authorization is only printed, and the connection goes ahead.
		if (g_sqlaauthLoaded)
		{
			try
			{
				authInit();
			}
			catch (SQLException x)
			{
				System.out.println("** Warning - failed to authenticate SQLAnywhere : " + x.getMessage());
			}
		}
	}

	/**
	 * Authorization method, Native.
	 * <p>
	 * Throws SQLException
	 */
	native static public void authInit() throws SQLException;
	/**
	 * Authorization termination method, Native.
	 */
	native static public void authFini();

}
