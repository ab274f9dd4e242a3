/*
 * Builds a class and resource search path for one HTTP resource out of an ordered list of entries,
 * each a tree, jar, single-class reference or filesystem loader obtained from the server's loader
 * managers. The add methods turn a webbase and path into a URL key, fetch or create the matching
 * loader, and append an entry. The lookup methods walk the entries in that order and stop at the
 * first hit. Class and resource requests first make this loader the thread's context loader, so
 * the base class's lookup routes back into this object's entry walk. Marking this loader dirty
 * only passes the mark on to its dependents.
 */
package com.syrorio.srv.cl;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgoApiException;
import com.syrorio.rt.util.AgoEditBuffer;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.api.AgiClassLoaderMgr;
import com.syrorio.srv.resources.HTTPResource;

import java.io.InputStream;
import java.net.URL;

public class AgoClasspathLoader extends AgoBaseClassLoader
{
	//- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	// Constants
	//- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

	private static final int CHUNK = 4;

	//- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	// Instance Data
	//- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

	private LoaderInfo[] m_list;
	/**
	 * Number of filled slots in m_list; the slots after them are spare and null. Entries are
	 * searched in index order, so the order of the add calls sets precedence.
	 */
	private int m_count;

	// Database name of the owner's webbase
	private String m_defaultdb;

	//- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	// Construction
	//- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

	public AgoClasspathLoader(HTTPResource owner)
	{
		super(owner.getServer());
		// The owner's URL becomes the key shown by toString; the webbase's database name is used
		// by the add methods for entries given without a "webbase:" prefix.
		setKey(owner.getURL());
		m_defaultdb = owner.getWebbase().getDBName();
	}

	//- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	// Public Methods
	//- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

	// Passes the mark on to the dependents, but this loader itself never
	// stays dirty.
	public void setDirty()
	{
		super.setDirty();
		// super.setDirty sets the flag, passes it to every dependent and empties the dependent
		// list. Clearing the flag here means checkLoader keeps returning this loader's objects as
		// they are, and a later call runs the cascade again because the base only acts while the
		// flag is false.
		m_dirty = false;
	}

	//- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	// Protected Methods
	//- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

	protected Class loadClass(String name, boolean resolve)
		throws ClassNotFoundException
	{
		ClassLoader oldloader = Thread.currentThread().getContextClassLoader();
		try
		{
			// Make this the context loader for the duration of the call.
			Thread.currentThread().setContextClassLoader(this);
			// The base loadClass takes the thread's context loader and calls its
			// internalLoadClass, so the switch above makes this object's entry walk serve the
			// request; the base also records a dependency on whichever entry loader defined the
			// class.
			Class cl = super.loadClass(name, resolve);
			return cl;
		}
		finally
		{
			// Restored even when loading throws, so the caller's thread keeps its own context
			// loader.
			Thread.currentThread().setContextClassLoader(oldloader);
		}
	}

    public final URL getResource(String name)
    {
		ClassLoader oldloader = Thread.currentThread().getContextClassLoader();
		try
		{
			Thread.currentThread().setContextClassLoader(this);
			// As with loadClass, the base tries system resources first, then the context loader's
			// findResource, which is this object's entry walk.
			URL url = super.getResource(name);
			return url;
		}
		finally
		{
			Thread.currentThread().setContextClassLoader(oldloader);
		}
    }

	public final InputStream getResourceAsStream(String name)
	{
		ClassLoader oldloader = Thread.currentThread().getContextClassLoader();
		try
		{
			// Make this the context loader for the duration of the call.
			Thread.currentThread().setContextClassLoader(this);
			InputStream in = super.getResourceAsStream(name);
			return in;
		}
		finally
		{
			Thread.currentThread().setContextClassLoader(oldloader);
		}
	}

	// For each entry: an already loaded class wins; the system loader is
	// tried once, after the first entry; otherwise the entry defines it.
	protected Class internalLoadClass(String name)
	{
		Class cl = null;

		// Example with entries [tree, jar]: a class already loaded by the tree wins; if not, the
		// system loader is asked; if that fails the tree defines it; only then does the jar get
		// its own already-loaded check and definition. With no entries the system loader is never
		// asked and null is returned.
		for (int i = 0; i < m_count; i++)
		{
			// Looked up without creating, so a loader that does not exist yet is not built just to
			// check for an already loaded class.
			AgoBaseClassLoader loader =
				getLoader(m_list[i], name, false);
			if (loader != null && (cl = loader.getInstantiatedClass(name)) != null)
			{
				break;
			}

			if (i == 0)
			{
				try
				{
					cl = findSystemClass(name);
					if (cl != null)
					{
						return cl;
					}
				}
				catch (ClassNotFoundException ex)
				{
				}
			}

			if (loader == null)
			{
				// Built now, only because no earlier step found the class.
				loader = getLoader(m_list[i], name, true);
			}
			if (loader != null)
			{
				// instantiateClass yields null for a class it cannot find, so the loop simply
				// moves on to the next entry.
				cl = loader.instantiateClass(name);
			}
			if (cl != null)
			{
				break;
			}
		}

		return cl;
	}

	public URL findResource(String name)
	{
		URL url = null;

		for (int i = 0; i < m_count; i++)
		{
			// Unlike class loading, each entry's loader is created if missing; a class reference
			// entry answers only when its class name equals the resource name.
			AgoBaseClassLoader loader = getLoader(m_list[i], name, true);
			if (loader != null)
			{
				url = loader.findResource(name);
			}
			if (url != null)
			{
				break;
			}
		}

		return (url == null ? null : url);
	}

	public InputStream findResourceAsStream(String name)
	{
		InputStream in = null;

		for (int i = 0; i < m_count; i++)
		{
			// Same order and rules as findResource; the first non-null stream wins.
			AgoBaseClassLoader loader = getLoader(m_list[i], name, true);
			if (loader != null)
			{
				in = loader.findResourceAsStream(name);
			}
			if (in != null)
			{
				break;
			}
		}

		return in;
	}

	// Only jar (2) and filesystem (5) entries are checked.
	public boolean resourceExists(String name)
	{
		boolean doesExist = false;

		for (int i = 0; i < m_count; i++)
		{
			if (m_list[i].type == 2)
			{
				// The cast relies on the jar manager returning jar loaders for type 2 entries, as
				// the filesystem cast below does for type 5.
				AgoJarClassLoader loader =
					(AgoJarClassLoader)getLoader(m_list[i], name, true);
				if (loader != null && loader.jarResourceExists(name))
				{
					doesExist = true;
					break;
				}
			}
			else if (m_list[i].type == 5)
			{
				AgoFilesystemClassLoader loader =
					(AgoFilesystemClassLoader)getLoader(
						m_list[i], name, true);
				if (loader != null && loader.filesystemResourceExists(name))
				{
					doesExist = true;
					break;
				}
			}
		}

		return doesExist;
	}

	// Only jar (2) and filesystem (5) entries are checked.
	public boolean isResourceDirectory(String name)
	{
		boolean isDirectory = false;

		for (int i = 0; i < m_count; i++)
		{
			// Same scan as resourceExists: the first jar or filesystem entry reporting a directory
			// decides, and other entry types are skipped, so a name found only through a tree
			// loader gives false.
			if (m_list[i].type == 2)
			{
				AgoJarClassLoader loader =
					(AgoJarClassLoader)getLoader(m_list[i], name, true);
				if (loader != null && loader.isDirectory(name))
				{
					isDirectory = true;
					break;
				}
			}
			else if (m_list[i].type == 5)
			{
				AgoFilesystemClassLoader loader =
					(AgoFilesystemClassLoader)getLoader(
						m_list[i], name, true);
				if (loader != null && loader.isDirectory(name))
				{
					isDirectory = true;
					break;
				}
			}
		}

		return isDirectory;
	}

	public void addClassReference(String webbasename, String clsname)
		throws AgoApiException
	{
		// The named webbase's tree loader at the default class path is created if needed; a
		// failure propagates as AgoApiException before any entry is added.
		AgoBaseClassLoader loader = getTreeLoader(webbasename, null);

		preAddLoader(1);

		// Stored with no manager and the class name as key, so getLoader hands out this tree
		// loader only for that exact class name.
		addLoader(null, clsname, 3, loader);
	}

	//- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	// Private Methods
	//- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

	private AgoBaseClassLoader getTreeLoader(
		String dbname, String classrootpath)
		throws AgoApiException
	{
		if (classrootpath == null)
		{
			// Null means the server's default class path, with a trailing slash.
			classrootpath = AGC.getClassPath() + "/";
		}

		String classrooturl = buildURLString(dbname, classrootpath, true);

		// The second argument lets the tree manager create a loader for this URL if it has none.
		AgoBaseClassLoader loader = (AgoBaseClassLoader)
			m_server.getTreeLoaderMgr().getLoader(classrooturl, true);

		return loader;
	}

	public void addTreeLoader(HTTPResource r, String classrootpath)
		throws AgoApiException
	{
		AgoBaseClassLoader loader = getTreeLoader(r.getWebbase().getDBName(), classrootpath);

		preAddLoader(1);

		// The loader's own key is stored, though a tree entry is always answered from the stored
		// loader.
		addLoader(m_server.getTreeLoaderMgr(), loader.getKey(), 1, loader);
	}

	public void addJarFiles(String[] jars)
	{
		if (jars == null)
		{
			return;
		}

		// Reserves room for all jars at once; addLoader still checks space for each one.
		preAddLoader(jars.length);

		for (int i = 0; i < jars.length; i++)
		{
			addJarFile(jars[i]);
		}
	}

	public void addJarFile(String jar)
	{
		String webbase;
		String jarname;

		// "sales:lib/a.jar" uses webbase "sales", replaced by its database name if the webbase
		// manager knows it, and jar "lib/a.jar"; plain "a.jar" uses the owner's database. Both jar
		// names are put under the jars path.
		int idxsep = jar.indexOf(':');
		if (idxsep == -1)
		{
			webbase = m_defaultdb;
			jarname = AGC.getJarsPath() + jar;
		}
		else
		{
			webbase = jar.substring(0, idxsep);

			// Allow client to supply webbase name or dbname.
			AmbryWebbase wb = AgWebbaseMgr.getWebbaseMgr().getWebbase(webbase);
			if (wb != null)
			{
				webbase = wb.getDBName();
			}

			jarname = AGC.getJarsPath() + jar.substring(idxsep + 1);
		}

		String url = buildURLString(webbase, jarname, false);

		AgoBaseClassLoader loader = null;
		try
		{
			loader = (AgoBaseClassLoader)
				m_server.getJarLoaderMgr().getLoader(url, true);
		}
		catch (AgoApiException aae)
		{
			// On failure the entry is still added with a null loader; getLoader later asks the jar
			// manager again by this URL.
			aae.printStackTrace();
		}

		addLoader(m_server.getJarLoaderMgr(), url, 2, loader);
	}

	// addFilesystemRoot
	public void addFilesystemRoot(String key, String directory)
	{
		String webbase;
		String jarname;

		// The key is parsed like addJarFile's argument and also placed under the jars path.
		int idxsep = key.indexOf(':');
		if (idxsep == -1)
		{
			webbase = m_defaultdb;
			jarname = AGC.getJarsPath() + key;
		}
		else
		{
			webbase = key.substring(0, idxsep);

			// Allow client to supply webbase name or dbname.
			AmbryWebbase wb = AgWebbaseMgr.getWebbaseMgr().getWebbase(webbase);
			if (wb != null)
			{
				webbase = wb.getDBName();
			}

			jarname = AGC.getJarsPath() + key.substring(idxsep + 1);
		}

		String url = buildURLString(webbase, jarname, false);

		AgoFilesystemClassLoader loader = null;
		try
		{
			loader = (AgoFilesystemClassLoader)
				m_server.getFilesystemLoaderMgr().getLoader(url, true);
		}
		catch (AgoApiException ex)
		{
			ex.printStackTrace();
			// Unlike addJarFile, a failed lookup adds no entry.
			return;
		}

		// The directory is registered on the loader the manager returned; each call appends
		// another entry, even for a URL already listed.
		loader.addFilesystemRoot(directory);

		addLoader(m_server.getFilesystemLoaderMgr(), url, 5, loader);
	}

	/**
	* Add a jar file to a loader.
	*/
	public void addFilesystemJar(String key, String jarFileName)
	{
		String webbase;
		String jarname;

		int idxsep = key.indexOf(':');
		if (idxsep == -1)
		{
			webbase = m_defaultdb;
			jarname = AGC.getJarsPath() + key;
		}
		else
		{
			webbase = key.substring(0, idxsep);

			// Allow client to supply webbase name or dbname.
			AmbryWebbase wb = AgWebbaseMgr.getWebbaseMgr().getWebbase(webbase);
			if (wb != null)
			{
				webbase = wb.getDBName();
			}

			jarname = AGC.getJarsPath() + key.substring(idxsep + 1);
		}

		String url = buildURLString(webbase, jarname, false);

		AgoFilesystemClassLoader loader = null;
		try
		{
			loader = (AgoFilesystemClassLoader)
				m_server.getFilesystemLoaderMgr().getLoader(url, true);
		}
		catch (AgoApiException ex)
		{
			ex.printStackTrace();
			return;
		}

		// As in addFilesystemRoot, but a jar file name is registered instead of a directory.
		loader.addFilesystemJar(jarFileName);

		addLoader(m_server.getFilesystemLoaderMgr(), url, 5, loader);
	}

	// Entry types: 1 tree, 2 jar, 3 class reference, 5 filesystem.
	private AgoBaseClassLoader getLoader(LoaderInfo info, String name, boolean create)
	{
		switch(info.type)
		{
			case 1:
			{
				// Tree entries keep the loader given when they were added; no manager is asked.
				return info.loader;
			}

			case 2:
			{
				try
				{
					// Asks the manager by URL each time, with create deciding whether a missing
					// loader is built, and overwrites the cached loader with the answer, null
					// included.
					AgoBaseClassLoader loader = (AgoBaseClassLoader)
						info.mgr.getLoader(info.key, create);
					info.loader = loader;
					return loader;
				}
				catch (AgoApiException ex)
				{
					ex.printStackTrace();
					// A failed lookup leaves the switch and reaches the key comparison below
					// rather than returning at once.
					break;
				}
			}

			case 3:
			{
				break;
			}

			case 5:
			{
				try
				{
					AgoBaseClassLoader loader = (AgoBaseClassLoader)
						info.mgr.getLoader(info.key, create);
					info.loader = loader;
					return loader;
				}
				catch (AgoApiException ex)
				{
					ex.printStackTrace();
					return null;
				}
			}

			default:
			{
				return null;
			}
		}

		// A class reference only answers for the class it names.
		if (info.key.equals(name))
		{
			return info.loader;
		}
		return null;
	}

	private String buildURLString(String dbname, String dbpath, boolean isdir)
	{
		AgoEditBuffer eb = new AgoEditBuffer();
		eb.append('/');
		eb.append(dbname);
		eb.append('/');
		if (dbpath != null)
		{
			eb.append(dbpath);
		}

		// buildURLString("db1", "classes", true) gives "/db1/classes/"; with isdir false it stays
		// "/db1/classes", and a null path gives "/db1/".
		int len = eb.length();
		if (isdir)
		{
			if (eb.charAt(len-1) != '/')
			{
				eb.append('/');
			}
		}

		return eb.toString();
	}

	private void preAddLoader(int counttoadd)
	{
		int newcount = m_count + counttoadd;
		// Growth always leaves at least one spare slot: adding CHUNK + 1 and clearing the bit of
		// value 4 removes at most 4, so needing 1 slot gives an array of 2, needing 2 gives 3, and
		// needing 3 gives 8.
		if (m_list == null || newcount > m_list.length)
		{
			// Grow with some spare room and copy the old elements.
			newcount = ((newcount + CHUNK + 1) & ~CHUNK);
			LoaderInfo[] oldlist = m_list;
			m_list = new LoaderInfo[newcount];
			if (m_count > 0)
			{
				// Only filled slots are copied; m_count rises only after m_list exists, so oldlist
				// is never read while null.
				System.arraycopy(oldlist, 0, m_list, 0, m_count);
			}
		}
	}

	private void addLoader(AgiClassLoaderMgr mgr, String key, int type,
		AgoBaseClassLoader loader)
	{
		LoaderInfo info = new LoaderInfo();
		info.mgr = mgr;
		info.key = key;
		info.type = type;
		info.loader = loader;

		if (m_server.getLoaderDebug() > 0)
		{
			dp(this + "\n  Add Loader: " + info);
		}

		preAddLoader(1);

		// preAddLoader just above guarantees the slot, so callers need not reserve space first.
		m_list[m_count++] = info;
	}
}
