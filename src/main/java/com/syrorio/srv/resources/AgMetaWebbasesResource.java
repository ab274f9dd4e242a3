package com.syrorio.srv.resources;

import com.syrorio.rt.util.AgByteBuffer;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.StringSort;
import com.syrorio.shr.mime.MimeType;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.html.HtmlGenerator;
import com.syrorio.srv.http.Client;
import com.syrorio.srv.http.HTTPException;
import com.syrorio.srv.http.Reply;
import com.syrorio.srv.http.Request;
import com.syrorio.srv.http.httpd;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Lists the known webbases in two forms, as streamed meta data and as an HTML page. Each form is
 * built once and cached until the root resource changes.
 */
public class AgMetaWebbasesResource extends AgDirectoryResource
{

  /**
   * Rebuilds the cached meta listing only when none exists or the root resource was modified after
   * metaListing_stamp. Otherwise the cached listing is served.
   */
  public Reply getDirectoryListingMeta(Request rq, int browser)
    throws HTTPException
  {
    Reply rpy = null;
    /**
     * Get root level directory so we
     * can determine last updated date
     */
    AgDirectoryResource rdr = (AgDirectoryResource)
      (AgWebbaseMgr.getWebbaseMgr().getWebmaster().getRootResource());

    /**
     * Check if we have a meta listing cached 
     */
    if ((metaListing == null) ||
        (rdr.getLastModified() > metaListing_stamp))
    {
      /**
       * Build the list of known webbases.
       */ 
      getServer();
      Enumeration names = httpd.enumerateKnownWebbaseNames();
      // When there are no webbase names, the reply is a 400 with message 556, and any cached
      // listing is left as it was.
      if (null == names)
      {
	Reply errorRpy = rq.makeReply(400);
	String msg1 = ResourcesRsrc.getIC().buildMessage(
   		556,
		rq.getClient().getSession().getLocale(),
		null, null);
	errorRpy.setContent(msg1);
	throw new HTTPException(errorRpy);
      }

      /**
       * Sort the enumeration of webbases by name so we know what the
       * ordering of the directory listing should be.
       */
      StringSort sorter = new StringSort(rq.getClient().getSession().getLocale());
      Enumeration sortednames = sorter.sort(names, false);

      String webbaseName = null;

      /**
       * Build a container for our webbase data
       */
      AgMetaData returnable = new AgMetaData();

      /**
       * For each webbase we found in the list
       * add its meta data.
       */
      while (sortednames.hasMoreElements())
      {
	webbaseName = (String) sortednames.nextElement();
	HTTPResource tmpRsrc = rdr.lookup(webbaseName);
	// Names that do not resolve under the root, or that resolve to something other than a webbase
	// resource, are left out of the listing.
	if ((null != tmpRsrc) && ((tmpRsrc instanceof AgWebbaseResource) || 
	                          (tmpRsrc instanceof AgWebbaseRootResource)))
	{
	  addAccessFilteredWebbaseMeta(tmpRsrc, returnable, rq);
	}
      }

      // Assigned only after every entry is built, so an exception partway through keeps the
      // previous listing.
      metaListing = returnable;
      metaListing_stamp = rdr.getLastModified();
    }

    /**
     * Check to see if request was conditional 
     * and whether not modified reply can be sent.
     */
    if (checkMetaIfModifiedSince(rq) == 1)
    {
      // The conditional check runs after any rebuild, so it compares against the current listing.
      return createDefaultReply(rq, 304);
    }

    /**
     * Get and return the directory listing.
     */

    /*
     * Figure out our mime type
     */
    MimeType type;
    // Any of the browser flags in 0x50000 selects text/plain. All other clients get
    // application/octet-stream.
    if ((browser & 0x50000) != 0 )
    { type = MimeType.TEXT_PLAIN; }
    else
    { type = MimeType.APPLICATION_OCTET_STREAM; }

    // Streaming starts at the container's first child, so the container node itself is not
    // written.
    AgByteBuffer buf = streamMetaToByteBuffer(
        metaListing.getFirstChild(),
	                                browser,
                                        null,
                                        null,
                                        rq,
		                        "Webbases Data");

    rpy = createDefaultReply(rq, 200);
    rpy.setLastModified(metaListing_stamp);
    rpy.setContentType(type);
    rpy.setContent(buf);

    return rpy;
  }

  /**
   * The order of this array sets the order of category entries under each webbase.
   */
  private static String[] MetaNames =
  {
    "/SilverStream/Meta/Tables/",
    "/SilverStream/Meta/Forms/",
    "/SilverStream/Meta/Views/",
    "/SilverStream/Objectstore/",
    "/SilverStream/Pages/",
    "/SilverStream/Meta/Agents/Types/",
    "/SilverStream/Classes/"
  };

  /**
   * Appends one entry for webbase r to m. The entry holds its Name, a Catalog flag when the name
   * matches the webmaster's database name ignoring case, and one Name child per category except
   * Classes.
   */
  private void addAccessFilteredWebbaseMeta(HTTPResource r, AgMetaData m, Request rq)
    throws HTTPException
  {
    /**
     * Add an entry for each meta data category
     * of this webbase.
     */
    String name = r.getIdentifier();

    /**
     * At the expense of a little logic in the for loop
     * we setup a single webbase ?schema? to be returned
     */
    AgMetaData c = null;
    AgMetaData n = new AgMetaData();

    AmbryWebbase webmaster = AgWebbaseMgr.getWebbaseMgr().getWebmaster();
    AmbryWebbase webbase = null;

    Client client = rq.getClient();
    client.getSession();
    
    /**
     * This try catches any otherwise untrapped exceptions.
     */
    try 
    {
      n = n.addChild();
      n.setValue("Name", name);
      if(webmaster.getDBName().equalsIgnoreCase(name)) {n.setValue("Catalog", Boolean.TRUE);}
      for (int i = 0; i < MetaNames.length; i++)
      {
  	  /**
           * The classes partition is left out
  	   */	
          if(!(MetaNames[i].equals("/SilverStream/Classes/")))
          {
            // Resolved relative to webbase r. A category that does not resolve fails at
            // getIdentifier and is reported through the 500 handler below.
            HTTPResource tmpResource = (HTTPResource)(HTTPResource.lookupResource(r,MetaNames[i]));
            c = new AgMetaData();
            // Each category gets a fresh container, and only its child node is appended to the
            // entry.
            c = c.addChild();
            String curMetaName = tmpResource.getIdentifier();

  	    c.setValue("Name", curMetaName);
                  
            n.appendTail(c);
          }
  	    }
    }
    catch (Exception x)
    {
      handleException(rq,
                      500,
                      ResourcesRsrc.getIC(),
                      553,
                      null,
                      null,
                      -1, 
                      null,
                      null,
                      x);
    }
    // This runs after the catch, so if handleException returns, the partly filled entry is still
    // appended.
    m.appendTail(n);
  }

  /**
   * Generate an HTML Directory listing for 
   * the contents of this Webbase directory.
   * 1st case - no listing exists yet
   *            generate and save it
   * 2nd case - listing exists and is valid
   *            return it in reply
   * 3rd case - listing exists, but no-longer 
   *            valid, so regenerate it.
   * @return Reply
   * @param rq
   * @exception HTTPException
   */
  public Reply getDirectoryListing(Request rq) throws HTTPException
  {
    /**
     * Get root level diretory so we
     * can determine last updated date
     */
    AgDirectoryResource rdr = (AgDirectoryResource)
      AgWebbaseMgr.getWebbaseMgr().getWebmaster().getRootResource();  

    /**
     * Check if we have at least a cached listing
     */
    if ((listing == null) ||
        (rdr.getLastModified() > listing_stamp))
    {
      /**
       * Build the list of known webbases.
       */ 
      getServer();
      Enumeration names = httpd.enumerateKnownWebbaseNames();
      if (null == names)
      {
	Reply errorRpy = rq.makeReply(400);
	String msg1 = ResourcesRsrc.getIC().buildMessage(
   		556,
		rq.getClient().getSession().getLocale(),
		null, null);
	errorRpy.setContent(msg1);
	throw new HTTPException(errorRpy);
      }    

      /**
       * Sort names for the directory listing
       */
      StringSort sorter = new StringSort(rq.getClient().getSession().getLocale());
      Enumeration sortednames = sorter.sort(names, false);

      // Only resolved webbase resources are collected, so the HTML below needs no further type
      // checks.
      Vector access_list = new Vector();
      String webbaseName = null;

      while (sortednames.hasMoreElements())
      {
	webbaseName = (String) sortednames.nextElement();
	HTTPResource tmpRsrc = rdr.lookup(webbaseName);
	if ((null != tmpRsrc) && ((tmpRsrc instanceof AgWebbaseResource) ||
	                          (tmpRsrc instanceof AgWebbaseRootResource)))
	{
	  access_list.addElement((HTTPResource) tmpRsrc);
	}
      }

      /**
       * Get locale appropriate title
       * for webbases list page.
       */
      String title = ResourcesRsrc.getIC().getString(
	 554,
	 rq.getClient().getSession().getDialectcode());

      /**
       * Generate the directory listing in HTML
       */
      HtmlGenerator g = new HtmlGenerator(title);
      g.append(ResourcesRsrc.getIC().getString(
                 555,
	         rq.getClient().getSession().getDialectcode()));
      // Entries go inside a pre block, one per line, each ended with CRLF.
      g.append("<pre>");
  
      /**
       * Iterate over the webbase list and generate
       * HTML of each directory entry
       */
      HTTPResource child;
      for (int i = 0; i < access_list.size(); i++)
      {
        child = (HTTPResource) access_list.elementAt(i);
  
        /**
	 * Check for an icon to indicate type
	 */
        String icon = child.getIcon();
        if (icon != null)
        {
          g.append("<img src=\"" + getIconDirectory()
                     + "/" + icon + "\">");
        }
  
        /**
	 * Link to the entry, labelled with its identifier
	 */
        g.append("<a href=\"" + child.getURL() + "\">"
                 + child.getIdentifier() + "</a>");
        String explain = child.getTitle();
  
        /**
	 * Append title of sorts
	 */
        if (explain != null)
          g.append(" " + explain);
        g.append("\r\n");
      }
  
      g.append("</pre>");
      // Closed before caching, because the same generator is handed to every later reply.
      g.close();
      
      // The stamp comes from the root resource's last-modified time, which the staleness test
      // above compares against it.
      listing_stamp = rdr.getLastModified();
      listing = g;
    }

    /**
     * Check to see if request was conditional 
     * and whether not modified reply can be sent.
     */
    if (checkIfModifiedSince(rq) == 1)
      return createDefaultReply(rq, 304);
    Reply rpy = createDefaultReply(rq, 200);
    rpy.setLastModified(listing_stamp);
    rpy.setStream(listing);

    return rpy;
  }
  /**
   * @return String[]
   */
  public static String[] getMetaNames()
  {
    // Returns the shared array itself, so a change made by a caller alters every later listing.
    // The array also holds the Classes path that listings skip.
    return MetaNames;
  }

}
