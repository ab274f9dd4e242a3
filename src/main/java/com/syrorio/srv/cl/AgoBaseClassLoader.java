package com.syrorio.srv.cl;

import com.syrorio.rt.util.AgByteBuffer;
import com.syrorio.rt.util.AgoObjectInputStream;
import com.syrorio.rt.util.ByteBufferInputStream;
import com.syrorio.rt.util.ByteBufferOutputStream;
import com.syrorio.srv.api.AgiHttpd;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Vector;

/**
 * Common base for the server's class loaders. Each loader records the loaders that got classes
 * from it, so marking one dirty spreads to every loader that used it.
 */
public abstract class AgoBaseClassLoader extends ClassLoader
{
	//- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	// Constants
	//- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

	private static final int DEFAULT_BUFFER_SIZE = 1024;

	//- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	// Class Methods
	//- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

	protected static void dp(String msg) { System.out.println(msg); }

	//- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	// Instance Data
	//- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

	private Vector m_dependents;
	/**
	 * Its loader debug level gates all dp output: above 0 for dirty, dependency and definition
	 * messages, above 1 for every class load and resource lookup.
	 */
	protected AgiHttpd m_server;
	protected boolean m_dirty;
	private String m_key;
	private String m_name;

	//- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	// Public Methods
	//- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

	public AgoBaseClassLoader(AgiHttpd server)
	{
		m_server = server;
	}

	public String getKey()
	{
		return m_key;
	}

	protected void setKey(String key)
	{
		m_key = key;
	}

	public boolean isDirty()
	{
		return m_dirty;
	}

	// Marks this loader dirty and passes the mark on to every dependent,
	// which is then dropped from the list.
	public void setDirty()
	{
		// The flag is set before dependents are visited, so a cycle of dependents stops at the
		// first loader already dirty.
		if (!m_dirty)
		{
			if (m_server.getLoaderDebug() > 0)
			{
				dp("*** DIRTY ***: " + this);
			}

			m_dirty = true;
			if (m_dependents != null)
			{
				int index = m_dependents.size();
				// Walking from the end lets each entry be removed without shifting the ones still
				// to visit; the list ends up empty.
				while (index > 0)
				{
					index--;
					((AgoBaseClassLoader)m_dependents.elementAt(index)).setDirty();
					m_dependents.removeElementAt(index);
				}
			}
		}
	}

	public void releaseClassLoader()
	{
	}

	//- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	// Protected Methods
	//- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

	// Loading is always done through the thread's context loader.
	protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException
	{
		ClassLoader contextloader = Thread.currentThread().getContextClassLoader();

		AgoBaseClassLoader loader = null;
		if (!(contextloader instanceof AgoBaseClassLoader))
		{
			// Walk up to the nearest parent that is one of our loaders.
			ClassLoader parent;
			// Empty loop body; it stops at the first of our loaders or at null.
			for (
				parent = contextloader.getParent();
				parent != null && !(parent instanceof AgoBaseClassLoader);
					parent = parent.getParent());

			if (parent != null)
			{
				contextloader = parent;
			}
			else
			{
				// No such context loader, so delegate to the default loading.
				if (m_server.getLoaderDebug() > 0)
				{
					dp("ooooooooooooooooooooooo No Context Loader oooooooooooooo: " + name);
					Thread.dumpStack();
				}
				return super.loadClass(name, resolve);
			}
		}
		loader = (AgoBaseClassLoader)contextloader;

		Class cl = loader.internalLoadClass(name);

		// internalLoadClass reports failure with null, so the exception is raised only here.
		if (cl == null)
		{
			throw new ClassNotFoundException(name);
		}

		ClassLoader actualloader = cl.getClassLoader();

		// If another of our loaders defined the class, this loader depends on it.
		AgoBaseClassLoader ldr = this;
		if (actualloader != ldr && actualloader instanceof AgoBaseClassLoader)
		{
			ldr = (AgoBaseClassLoader)actualloader;
			ldr.addDependent(this, name);
		}

		// Link the class if requested
		if (resolve)
		{
			// The loader that defined the class links it, which need not be this one.
			ldr.resolveClass(cl);
		}

		if (m_server.getLoaderDebug() > 1)
		{
			dp("***LoadedClass: " + name +
				"\n   called on: " + this +
				"\n   actual loader: " + cl.getClassLoader() +
				"\n   context loader is: " + loader);
		}

		return cl;
	}

	// Already loaded classes first, then system classes, then our own definition.
	protected Class internalLoadClass(String name)
	{
		Class cl = getInstantiatedClass(name);

		if (cl == null)
		try
		{
			cl = findSystemClass(name);
		}
		catch (ClassNotFoundException ex)
		{
		}
		if (cl == null)
		{
			cl = instantiateClass(name);
		}

		return cl;
	}

	// Null means the class is not loaded by this loader yet.
	public Class getInstantiatedClass(String name)
	{
		return findLoadedClass(name);
	}

	/**
	 * Defines the class from this loader's own source through findClass unless it is already
	 * loaded. t0 is only read when debugging.
	 */
	protected Class instantiateClass(String name)
	{
		boolean doDebug = m_server.getLoaderDebug() > 0;
		long t0 = -1;
		if (doDebug)
		{
			t0 = System.currentTimeMillis();
		}

		Class cls = null;

		// A class that is not found yields null rather than an exception.
		try
		{
			cls = getInstantiatedClass(name);
			if (cls == null)
			{
				cls = findClass(name);
				if (doDebug && cls != null)
					dp("*- DEFINED -* " + name + " in " + (System.currentTimeMillis() - t0) + " ms.");
			}
		}
		catch (ClassNotFoundException ex)
		{
		}

		return cls;
	}

	/**
	 * The base loader has no resources of its own; subclasses override this and
	 * findResourceAsStream.
	 */
	public URL findResource(String name)
	{
		return null;
	}

	// System resources first, then the context loader's own resources.
	public URL getResource(String name)
	{
		ClassLoader contextloader = null;
		URL url = getSystemResource(name);
		if (url == null)
		{
			contextloader = Thread.currentThread().getContextClassLoader();
			if (contextloader instanceof AgoBaseClassLoader)
			{
				url = ((AgoBaseClassLoader)contextloader).findResource(name);
			}
		}

		if (m_server.getLoaderDebug() > 1)
		{
			if (url != null)
			{
				dp("*** Got Resource: " + url + " for " + name +
					"\n   called on: " + this +
					"\n   context loader is: " + contextloader);
			}
			else
			{
				dp("*** Get Resource Failed: " + name +
					"\n   called on: " + this +
					"\n   context loader is: " + contextloader);
			}
		}

		return url;
	}

	public InputStream findResourceAsStream(String name)
	{
		return null;
	}

	// System resources first, then the context loader's own resources.
	public InputStream getResourceAsStream(String name)
	{
		ClassLoader contextloader = null;
		InputStream in = getSystemResourceAsStream(name);
		if (null == in)
		{
			contextloader = Thread.currentThread().getContextClassLoader();
			if (contextloader instanceof AgoBaseClassLoader)
			{
				in = ((AgoBaseClassLoader)contextloader).findResourceAsStream(name);
			}
		}

		if (m_server.getLoaderDebug() > 1)
		{
			if (in != null)
			{
				dp("***Got Resource: " + name +
					"\n   called on: " + this +
					"\n   context loader is: " + contextloader);
			}
			else
			{
				dp("***Get Resource Failed: " + name +
					"\n   called on: " + this +
					"\n   context loader is: " + contextloader);
			}
		}

		return in;
	}

	/**
	 * After this, setDirty on this loader reaches dependent. The first call creates the list; a
	 * dependent already listed is not added twice.
	 */
	private void addDependent(AgoBaseClassLoader dependent, String classname)
	{
		if (m_dependents == null)
		{
			m_dependents = new Vector();
		}
		else if (m_dependents.contains(dependent))
		{
			return;
		}

		if (m_server.getLoaderDebug() > 0)
		{
			dp("**- DEPEND -**\n     " + dependent + "\n  on " + this);
		}

		m_dependents.addElement(dependent);
	}

	public String toString()
	{
		// Class name of the loader (w/o package) and its key.
		if (m_name == null)
		{
			// Built once and cached, so a key set after the first call does not show. Class
			// com.syrorio.srv.cl.AgoClasspathLoader with key "/db/x" gives
			// "AgoClasspathLoader[/db/x]".
			String cn = getClass().getName();
			cn = cn.substring(cn.lastIndexOf('.')+1);
			m_name = cn + "[" + getKey() + "]";
		}

		return m_name;
	}

	//- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	// Static Methods
	//- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

	public static Object checkLoader(String name, Object obj)
	{
		// Returns obj unchanged unless its class came from one of our loaders that is now dirty.
		// In that case a Serializable obj is copied so its classes load again, and anything else
		// raises AgoClassReloadedException. Null yields null.
		if (obj == null)
			return null;

		ClassLoader cl = obj.getClass().getClassLoader();

		if (cl instanceof AgoJ2EEClassLoader)
		{
			return AgoJ2EEClassLoader.checkLoader(name, obj);
		}
		else if (!(cl instanceof AgoBaseClassLoader))
		{
			return obj;
		}
		// For our classloaders, if not dirty then it's good to return.
		else if (!((AgoBaseClassLoader)cl).isDirty())
		{
			return obj;
		}
		else if (!(obj instanceof Serializable))
		{
			throw new AgoClassReloadedException(null, name, obj);
		}
		else
		{
			// Copy the object by serializing it and reading it back
			// through the current context loader.
			try
			{
				AgByteBuffer bbuf = new AgByteBuffer(DEFAULT_BUFFER_SIZE);
				ByteBufferOutputStream bbos = new ByteBufferOutputStream(bbuf);
				ObjectOutputStream oos = new ObjectOutputStream(bbos);
				oos.writeObject(obj);
				// Closing flushes every byte into bbuf before it is read back.
				oos.close();
				ByteBufferInputStream bbis = new ByteBufferInputStream(bbuf);
				ClassLoader contextloader = Thread.currentThread().getContextClassLoader();
				// Class names in the stream are looked up through the current context loader, not
				// the dirty loader that defined obj.
				ObjectInputStream ois = new AgoObjectInputStream(bbis, contextloader);
				obj = ois.readObject();
			}
			catch (Exception ex)
			{
				// obj is not reassigned on failure, so the exception names the original object's
				// class.
				throw new AgoClassReloadedException(ex, name, obj);
			}
			return obj;
		}
	}
}
