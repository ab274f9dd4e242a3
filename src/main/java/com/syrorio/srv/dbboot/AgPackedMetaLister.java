/*
 * Collects paths of existing .meta files found in the directories that AgSubDirsLister.listDirs
 * returns, using this class as the filename filter; main prints the collected list numbered from
 * 1.
 */
package com.syrorio.srv.dbboot;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Enumeration;
import java.util.Vector;

class AgPackedMetaLister implements FilenameFilter {
	static String _separator = null;
	static {
		_separator = System.getProperty("file.separator");
	}

	static void dp(String s) {
		System.out.println(s);
	}

	/**
	 * Appends to files when given, otherwise to a new Vector. When listDirs yields null it returns
	 * files or a new empty Vector, so the result is never null.
	 */
	public static Vector getList(String dirName, Vector files, AgPackedMetaLister lister) throws SecurityException {
		Vector dirList = AgSubDirsLister.listDirs(dirName, null, null);
		if (null == dirList) {
			return (null == files ? new Vector() : files);
		}
		if (null == lister)
			lister = new AgPackedMetaLister();
		if (null == files)
			files = new Vector();

		Enumeration e = dirList.elements();
		while (e.hasMoreElements()) {
			String dirname = (String) e.nextElement();
			File dir = new File(dirname);
			String metaFiles[] = dir.list(lister);
			// File.list returns null when the entry is not a readable directory; such entries are
			// skipped.
			if (null == metaFiles)
				continue;
			for (int i = 0; i < metaFiles.length; i++) {
				// Each result is the directory name joined to the file name with the platform file
				// separator, for example dir/x.meta on Unix.
				files.addElement(dirname + AgPackedMetaLister._separator + metaFiles[i]);
			}
		}
		return files;
	}

	/**
	 * checks whether or not the given file name string is acceptable
	 * 
	 * @param dir
	 *            - dir name
	 * @param name
	 *            - file name to be checked
	 * @return a boolean, true if acceptable, o/w false
	 */
	public boolean accept(File dir, String name) {
		File file = new File(dir, name);
		return (file.exists() && name.endsWith(".meta"));
	}

	public static void main(String[] args) {
		String dir = args[0];
		dp("-- checking directory : " + dir);
		Vector list = AgPackedMetaLister.getList(dir, null, null);
		if (null == list) {
			dp("==> no directories found under : " + dir);
		} else {
			dp("++> Packed Meta File Listing <++");
			Enumeration e = list.elements();
			int i = 1;
			while (e.hasMoreElements()) {
				dp(i + ".\t" + e.nextElement());
				i++;
			}
		}
		System.exit(0);
	}
}
