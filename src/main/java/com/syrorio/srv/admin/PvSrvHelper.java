package com.syrorio.srv.admin;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Internal class (package access only) which is used for handling common
 * things.
 */
class PvSrvHelper {

	/**
	 * Constants for URL to access the main directories
	 */
	static final String URL_WEBBASES = "SilverStream/Meta/Webbases";	// webbases
	static final String URL_TABLES = "SilverStream/Meta/Tables";		// tables
	static final String URL_TABLES_DIR = "SilverStream/Meta/Entities";	// objects
	static final String URL_FORMS_DIR = "SilverStream/Meta/Forms";	// objects
	static final String URL_VIEWS_DIR = "SilverStream/Meta/Views";	// objects
	static final String URL_MEDIA_DIR = "SilverStream/Objectstore";	// media
	static final String URL_GENERAL_DIR = "SilverStream/Objectstore/General";	// general elements
	static final String URL_IMAGES_DIR = "SilverStream/Objectstore/Images";	// images
	static final String URL_SOUNDS_DIR = "SilverStream/Objectstore/Sounds";	// sounds
	static final String URL_JARS_DIR = "SilverStream/Objectstore/Jars";		// JARs
	static final String URL_PAGES_DIR = "SilverStream/Pages";			// pages
	static final String URL_APP_OBJECTS_DIR = "SilverStream/Meta/Agents/Types";	// application agents
	static final String URL_SECURITY_DIR = "SilverStream/Security";

	static final String URL_WORLDGROUP = "SilverStream/Security/World";

	static final String URL_NTSECURITY_DIR = "SilverStream/Security/NTSecurity";	// NT security storage
	static final String URL_SILVERSECURITY = "SilverStream/Security/SilverSecurity";	// Silver security storage
	static final String URL_LDAPSECURITY = "SilverStream/Security/LDAPSecurity";	// LDAP security storage
	static final String URL_NISPLUSSECURITY = "SilverStream/Security/NISPLUSSecurity";	// NIS+ security storage
	static final String URL_CERTIFICATESECURITY = "SilverStream/Security/CertificateSecurity";	// Certificate security storage

	static final String URL_WINDOWSNT_GROUPS = "NTGroups";		// NT security groups
	static final String URL_SILVERGROUPS = "SilverStream/Security/SilverSecurity/SilverGroups";       // Silver security groups
	static final String URL_LDAPGROUPS = "LDAPGroups";		// LDAP security groups
	static final String URL_NISPLUSGROUPS = "NISPLUSGroups";		// NIS+ security groups
	static final String URL_WINDOWSNT_USERS = "NTUsers";		// NT security user definitions
	static final String URL_SILVERUSERS = "SilverStream/Security/SilverSecurity/SilverUsers";       // Silver security user definitions
	static final String URL_LDAPUSERS = "LDAPUsers";		// LDAP security user definitions
	static final String URL_NISPLUSUSERS = "NISPLUSUsers";		// NIS+ security user definitions

        static final String URL_SILVERSTREAM = "SilverStream";
        static final String URL_ADMINISTRATION = "SilverStream/Administration";
	static final String URL_HTTP = "http://";
	static final String HTTP_PROTOCOL = "http";
	static final String SILVERSTREAM = "SilverStream";

	static final String ACTION_INFO = "action=info";		// describes the HTTP requests

	/**
	 * Constants for attribute changes on a server object
	 */
	static final int CHANGE_PROPERTIES = 1;
	/**
	 * These are the only type codes registerChange accepts; any other value is rejected with an
	 * exception.
	 */
	static final int CHANGE_PERMISSIONS = 2;
	static final int CHANGE_SRV_RELATED = 3;

	/**
	 * Special SilverMaster object
	 */
	static final String SILVERMASTER = "SilverMaster";

	/**
	 * Constants for database connection parameters.
	 */
	private static final int DATABASE_NAME = 0;
	private static final int USERNAME = 1;
	private static final int PASSWORD = 2;
	private static final int JDBC_URL = 3;
	private static final int JDBC_URL_ATTR = 4;
	private static final int JDBC_DRIVER = 5;
	private static final int DB_DRIVER = 6;

	/**
	 * Retrieves the next token from the string tokenizer and returns it.
	 * @return the next token from the string. If not avail, returns a
	 * zero length string.
	 * @see StringTokenizer#nextToken()
	 */
	static String nextToken(StringTokenizer tok) {
		// StringTokenizer never returns empty tokens, so "" here reliably means the tokenizer had
		// nothing left. Callers can keep calling past the end without catching
		// NoSuchElementException.
		try {
			return(tok.nextToken());
		} catch (NoSuchElementException ex) {
			return("");
		}
	}

	/**
	 * Extracts the category (for resource dirs) from the content-type
	 * @param contentType the content type, of which the category name
	 *        has to be extracted
	 * @return the category name for the specified contentType
	 */
	static String getCategory(String contentType) {
		int index;
		String category = "General";		// default category for misc files.
		// Only the major type before the first '/' is examined. For example, "image/gif" gives
		// "Images" and "audio/wav" gives "Sounds". Any other type, or a value with no '/', falls
		// back to "General". A null contentType throws NullPointerException.
		index = contentType.indexOf('/');
		if(index != -1) {
			String type = contentType.substring(0, index);
			if("image".equals(type)) {
				category = "Images";
			} else if ("audio".equals(type)) {
				category = "Sounds";
			}
		}
		return(category);
	}

	/**
	 * Splits a path at '/' and drops empty segments between slashes, but always appends the text
	 * after the last slash, even if it is empty. For example, "a//b/" gives {"a", "b", ""}, "/x"
	 * gives {"x"}, and "" gives {""}.
	 */
	static String[] parseURL(String strURL) {
		String[] strings = null;
		int toIndex = 0;
		int fromIndex = 0;
		String token;
		Vector v = new Vector();

		while(toIndex >= 0) {
			toIndex = strURL.indexOf("/", fromIndex);
			if (toIndex >= 0) {
				if (fromIndex != toIndex)
				{
					token = strURL.substring(fromIndex, toIndex);
					v.addElement(token);
				}
				// Advance past the slash so the next search starts at the following segment.
				// Consecutive slashes leave fromIndex == toIndex and add nothing.
				fromIndex = toIndex + 1;
			}
		}
		/*
		 * The remainder after the last slash is the final token
		 * (empty if the string ends with a slash)
		 */
		token = strURL.substring(fromIndex);
		v.addElement(token);

		if(!v.isEmpty()) {
			strings = new String[v.size()];
			v.copyInto(strings);
		}
		return(strings);
	}

	/**
	 * Appends a relative path to the file part of baseURL with exactly one slash between them.
	 * Protocol, host and port are kept, and a missing port stays -1. For example, "/a" + "b" and
	 * "/a/" + "/b" both give "/a/b".
	 */
	static URL buildUrlWithRelative(URL baseURL, String relative)
		throws MalformedURLException
	{
            int port = baseURL.getPort();
            String protocol = baseURL.getProtocol();
            String host = baseURL.getHost();
            String file = baseURL.getFile();
            boolean endswithslash = file.endsWith("/");
            boolean startswithslash = relative.startsWith("/");
	    // Prevent doubling of the slash character between both names
            if(!endswithslash && !startswithslash) {
                file = file + "/" + relative;
            }
            else if (endswithslash && startswithslash) {
                // A relative path of just "/" adds nothing, so "/a/" stays "/a/".
                if (relative.length() > 1) {
                    file = file + relative.substring(1);
                }
            }
            else {
                file = file + relative;
            }
            URL newURL = new URL(protocol, host, port, file);
            return(newURL);
	}


	/*
	 * Converts an element type into the appropriate HTML content type
	 */
	static String mapElementTypeToContentType(String eType) {
		// Unknown element types, and null, give "", the same result as the known types that have
		// no fixed content type. The literal-first equals calls mean a null eType does not throw.
		String contentType = "";

		if("Table".equals(eType)) {
			contentType = "text/x-silver-meta";
		} else if ("Form".equals(eType)) {
			contentType = "text/x-silver-meta";
		} else if ("View".equals(eType)) {
			contentType = "text/x-silver-meta";
		} else if ("Image".equals(eType)) {
			contentType = "";
		} else if ("Sound".equals(eType)) {
			contentType = "";
		} else if ("Page".equals(eType)) {
			contentType = "text/html";
		} else if ("General element".equals(eType)) {
			contentType = "";
		} else if ("JAR".equals(eType)) {
			contentType = "";
		} else if ("Deployment plan".equals(eType)) {
			contentType = "";
		}  else if ("Application Object".equals(eType)) {
			contentType = "text/x-silver-appobj";
		}

		return(contentType);
	}

	/**
	 * Copies the content of the Hashtable "from" into the Hashtable "to". It
	 * iterates over all keys within the source table and copies all entries
	 * into the destination.
	 *
	 * <p>Note, that this function does not remove any keys in the destination
	 *    which are not available in the source.
	 *
	 * @param from the source Hashtable
	 * @param to the destination Hashtable
	 */
    static void mergePropertyBags(Hashtable from, Hashtable to) {
		// A null source or destination makes this a silent no-op. Keys present in both tables take
		// the source value. Keys must be Strings, or the cast throws ClassCastException.
		if (from == null || to == null)
			return;
		String key;
		Object value;
		for (Enumeration i = from.keys(); i.hasMoreElements();) {
			key = (String) i.nextElement();
			value = from.get(key);
			to.put(key, value);
		}
	}

}
