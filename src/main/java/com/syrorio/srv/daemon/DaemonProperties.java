package com.syrorio.srv.daemon;

import com.syrorio.shr.util.ObservableProperties;

import java.io.File;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Holds the settings of all server handlers in one table, keyed as "<identifier>.<name>". The
 * handler-aware accessors add that prefix and pass the call to ObservableProperties. For example,
 * handler "http" and name "port" read "http.port".
 */
public class DaemonProperties extends ObservableProperties
{
	public String getPropertyName(ServerHandler handler, String name)
	{
		return new StringBuffer().append(handler.getIdentifier())
					.append(".").append(name).toString();
	}
	
	/**
	 * This method will build the property name to query
	 * into the properties.
	 * 
	 * \param server \b String : The server identifier,
	 * \param name \b String : The property without server identifier.
	 *
	 * \return \b String : The full property name for a search into the
	 * properties.
	 */
	public String getPropertyName(String server, String name)
	{
		return new StringBuffer().append(server)
					.append(".").append(name).toString();
	}
	
	/**
	 * Reverses getPropertyName. The part before the first dot is removed only when it equals the
	 * handler identifier. With id "http", "http.port" becomes "port", "http.a.b" becomes "a.b",
	 * and "ftp.port" or "port" stay unchanged.
	 */
	public String getBasePropertyName(ServerHandler handler, String property)
	{
		String id = handler.getIdentifier();
		int idx = property.indexOf(".");
		if (idx >= 0 && id.equals(property.substring(0, idx)))
			property = property.substring(idx + 1);
		return property;
	}
	
	public synchronized boolean putValue(ServerHandler handler, String name, String value)
	{
		return super.putValue(getPropertyName(handler, name), value);
	}
	
	public boolean getBoolean(ServerHandler handler, String name, boolean def)
	{
		return super.getBoolean(getPropertyName(handler, name), def);
	}
	
	public String getString(ServerHandler handler, String name, String def)
	{
		return super.getString(getPropertyName(handler, name), def);
	}
	
	/**
	 * This method will retrieve a property
	 * assuming that the identifier is <code>server</code>.
	 *
	 * \param server \b String: The server identifier,
	 * \param key \b String: The property without server identifier.
	 *
	 * \return \b The property value, \b def if the property 
	 * does not exist.
	 */
	public String getString(String server, String key, String def)
	{
		return super.getString(getPropertyName(server, key), def);
	}
	
	public String[] getStringArray(ServerHandler handler, String name, String[] def)
	{
		return super.getStringArray(getPropertyName(handler, name), def);
	}
	
	public int getInteger(ServerHandler handler, String name, int def)
	{
		return super.getInteger(getPropertyName(handler, name), def);
	}
	
	public double getDouble(ServerHandler handler, String name, double def)
	{
		return super.getDouble(getPropertyName(handler, name), def);
	}
	
	public File getFile(ServerHandler handler, String name, File def)
	{
		return super.getFile(getPropertyName(handler, name), def);
	}
	
	public synchronized void save(ServerHandler handler, OutputStream out, String header)
	{
		save(handler.getIdentifier(), out, header);
	}
	
	/**
	 * Writes only the dotted entries, with this server's prefix removed (see stripHandler).
	 * Properties.save ignores I/O errors on the stream.
	 */
	public synchronized void save(String id, OutputStream out, String header)
	{
		Properties tempProps = stripHandler(id);
		tempProps.save(out, header);
	}
	
	/**
	 * This method will create another properties object
	 * unstripping all the properties which correspond to
	 * server. The server name is trimed and does not appear
	 * anymore in the properties.
	 */
	public synchronized Properties stripHandler(String id)
	{
		Properties	tempProps = new Properties();
		
		//
		// Walk through the original properties.
    	//
		for (Enumeration enumeration = this.propertyNames(); enumeration.hasMoreElements();)
		{
			//
			// Read a property.
	    	//
			String propName = (String) enumeration.nextElement();
			
			//
			// Read the value of this property.
	    	//
			String value = null;
			// A lookup that throws is treated as a missing value, and such entries are dropped
			// below.
			try { value = getProperty(propName); } catch(Throwable t) { value = null; }
			
			//
			// Detect a property which belongs to a server handler (xxxx.yyy)...
	    	//
			int idx = (value == null) ? -1 : propName.indexOf(".");
			if (idx >= 0)
			{
				//
				// The property belongs to a server handler...
		    	//
				if (id.equals(propName.substring(0, idx)))
				{
					//
					// Trim the property name from handler name,
					// keeping only the yyy part.
			    	//
					propName = propName.substring(idx + 1);
				}
				
				//
				// Add the property name and its value in the new properties
				// instance.
		    	//
				tempProps.put(propName, value);
			}
		}

		//
		// Returne the stripped properties.
    	//
		return tempProps;
	}

	public DaemonProperties()
	{
		super();
	}
	
	public DaemonProperties(Properties props)
	{
		super(props);
	}
}
