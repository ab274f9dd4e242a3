/*
 * Builds and holds the daemon's server handlers, keyed by id, in a lazily created singleton. The
 * constructor reads a pipe-separated id list and launches each id in order. A handler is either
 * instantiated from a configured class and initialized, or cloned from a handler launched earlier.
 * Failures for a single id are printed to standard error and that id is skipped, but an undefined
 * list or no launched handler at all ends the process. main installs a DaemonProperties as the
 * system properties before the first getServerHandlerManager call, and the constructor's cast
 * relies on that.
 */
package com.syrorio.srv.daemon;

import com.syrorio.srv.commandshell.AgCommandShell;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

public class ServerHandlerManager
{
	protected static final String HANDLERS_P = "com.syrorio.srv.daemon.handlers";

	protected static final String CLASS_P = "com.syrorio.srv.daemon.class";

	protected static final String CLONES_P = "com.syrorio.srv.daemon.clones";

	protected static ServerHandlerManager manager = null;

	protected Hashtable handlers = null;

	protected DaemonProperties props = null;

	protected void error(String msg)
	{
		System.err.println(msg);
	}

	protected void fatal(String msg)
	{
		System.out.println("*** FATAL Error:");
		System.out.println(msg);
		System.exit(1);
	}

	protected void launchServerHandler(String id, DaemonProperties props)
	{
		ServerHandler	server = null;
		
		//	
		// Detects the class name.
		//
		String cls = props.getString(id, CLASS_P, null);
		if (cls != null)
		{
			try
			{
				Class clazz = Class.forName(cls);
				server = (ServerHandler) clazz.newInstance();
				server.initialize(id, props);
			}
			catch (ClassNotFoundException ex)
			{
				error(new StringBuffer().append("Unable to launch ")
					.append(id).append(": class ").append(cls)
					.append(" not found.").toString());
				return;
			}
			catch (InstantiationException ex)
			{
				error(new StringBuffer().append("Unable to launch ")
					.append(id).append(": unable to instanciate ")
					.append(cls).toString());
				return;
			}
			catch (IllegalAccessException ex)
			{
				error(new StringBuffer().append("Unable to launch ")
					.append(id).append(": illegal access to ")
					.append(cls).toString());
				return;
			}
			catch (ServerHandlerInitException ex)
			{
				error(new StringBuffer().append("Unable to launch ")
					.append(id).append(": ").append(ex.getMessage()).toString());
				return;
			}
		}
		else
		{
			String clones = props.getString(id, CLONES_P, null);
			if (clones == null)
			{
				error(new StringBuffer().append("Unable to launch ")
					.append(id).append(": no class or clones defined.").toString());
				return;
			}
			
			// Only handlers already in the table are found, so a clone must follow its source in
			// the list: web|copy with copy.com.syrorio.srv.daemon.clones=web works, but copy|web
			// does not.
			server = lookupServerHandler(clones);
			if (server == null)
			{
				error(new StringBuffer().append("Unable to launch ")
					.append(id).append(": ").append(clones)
					.append(" doesn exit.").toString());
				return;
			}

			try
			{
				server = server.clone(id, props);
			}
			catch (Exception ex)
			{
				error(new StringBuffer().append("Unable to launch ")
					.append(id).append(": clone failed on ")
					.append(server).append("\r\n").append(ex.getMessage())
					.toString());
				return;
			}
		}
		
		// Every failure above returns first, so only launched handlers are stored; a repeated id
		// replaces the earlier handler.
		handlers.put(id, server);
	}

	public static synchronized ServerHandlerManager getServerHandlerManager()
	{
		if (manager == null)
		{
			manager = new ServerHandlerManager(System.getProperties());
		}

		return manager;
	}

	public ServerHandler lookupServerHandler(String id)
	{
		return (ServerHandler) handlers.get(id);
	}
	
	ServerHandlerManager(Properties properties)
	{
		handlers = new Hashtable(7);

		// This throws ClassCastException unless the system properties were replaced by a
		// DaemonProperties, as main does.
		props = (DaemonProperties)properties;

		//
		// Determines all servers to launch
		//
		String hprop = props.getProperty(HANDLERS_P);
		if (hprop == null || hprop.equals(""))
			fatal("The property [" + HANDLERS_P + "] is undefined.");

		// Consecutive delimiters yield no empty ids, so a||b launches a and b; tokens are not
		// trimmed.
		StringTokenizer st = new StringTokenizer(hprop, "|");
		while (st.hasMoreTokens())
		{
			String id = st.nextToken();
			launchServerHandler(id, props);
		}

		if (handlers.size() <= 0)
			fatal("No servers launched !");
	}

	public static void main(String[] args)
	{
		DaemonProperties props = new DaemonProperties();
		props.setAllProperties(System.getProperties());
		if (args.length > 0)
		{
			BufferedInputStream in = null;
			try
			{
				in = new BufferedInputStream(new FileInputStream(args[0]));
				// The file is loaded after the system properties, so its values win for the same
				// key. A failed load only prints its trace, and the daemon starts with the system
				// properties alone.
				props.load(in);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			finally
			{
				if (in != null)
				{
					try
					{
						in.close();
					}
					catch (Exception ex)
					{
					}
				}
			}
		}

		// The manager expects the system properties to be a DaemonProperties instance.
		System.setProperties(props);

		getServerHandlerManager();

		// The operator's commands on the console (or the configured pipe).
		AgCommandShell.getCommandShell();
	}
}
