package com.syrorio.srv.resources;

import com.syrorio.shr.mime.MimeType;
import com.syrorio.srv.api.AgiServer;
import com.syrorio.srv.api.AgiUserContentResource;
import com.syrorio.srv.busobj.AgoServletInvoker;
import com.syrorio.srv.http.ClientException;
import com.syrorio.srv.http.HTTPException;
import com.syrorio.srv.http.HTTPFilter;
import com.syrorio.srv.http.LookupResult;
import com.syrorio.srv.http.LookupState;
import com.syrorio.srv.http.Reply;
import com.syrorio.srv.http.Request;

/**
 * The AgUserContentResource implements the AgiUserContentResource interface to
 * provide Ambry support for servlets.
 * <p/>
 * AgUserContentResource delegates actual servicing of the request
 * to the server's servlet invoker.
 */
public class AgUserContentResource extends AgFileResource implements AgiUserContentResource, ResourceWithService {

	/**
	 * id of attribute <code>AgentName</code> in this class.
	 */
	protected static int ATTR_AGENTNAME=-1;

	/**
	 * Name of key in <code>LookupState</code> that holds the remaining path
	 * of the URI.  This is used to get at extra path info supplied after
	 * the actual servlet resource name.
	 */
	public static final String STATE_EXTRA_PATH = "com.syrorio.srv.servlet.extraPath";


	/**
	 * static initializer to register attributes.
	 */
	static {
		// Registers the "agentname" attribute. ATTR_AGENTNAME stays -1 until this succeeds.
		// Failing to load the class ends the JVM.
		Attribute a = null;
		Class cls = null;

		/* Register the types */
		try {
			cls = Class.forName("com.syrorio.srv.resources.AgUserContentResource");
		} catch (Exception ex) {
			ex.printStackTrace();
			System.exit(1);
		}

		/* Register the attributes */
		a = new StringAttribute("agentname",null,2);
		ATTR_AGENTNAME = AttributeRegistry.registerAttribute(cls,a);
    }

    private String m_businessObjectName;

    /**
     * Keeps the field and the stored attribute in step; initialize reads the field back from the
     * attribute.
     */
    public void setBusinessObjectName(String businessObjectName) {
        m_businessObjectName = businessObjectName;
        setString(ATTR_AGENTNAME,m_businessObjectName);
    }

    public String getBusinessObjectName() {
        return m_businessObjectName;
    }

    //  Side Effects: Remaining path of URI is placed in Request under key STATE_EXTRA_PATH
    public boolean lookup(LookupState ls, LookupResult lr) throws HTTPException {
        // A missing or empty remaining path becomes "/", so servlets always receive some extra
        // path.
        String extraPath = ls.getRemainingPath(true);
        if (extraPath == null || extraPath.equals(""))
            extraPath = "/";

        Request request = ls.getRequest();
        // With no request in the lookup state, no extra path is stored.
        if (request != null)
            request.setState(STATE_EXTRA_PATH, extraPath);

        lr.setTarget(this);
        return super.lookup(ls, lr);
    }

    /**
     * Override of <code>perform</code> in <code>HTTPResource</code>: applies the ingoing filters,
     * services the request, then applies the outgoing filters in reverse order.
     */
    public Reply perform(Request request, HTTPFilter[] filters) throws HTTPException, ClientException {
        Reply reply = null;
        if (filters != null) {
            // Apply prefilters
            for (int i = 0; i < filters.length; i++) {
                if (filters[i] != null) {
                    reply = filters[i].ingoingFilter(request, filters, i);
                    if (reply != null)
                        return reply;
                }
            }
        }

        // Starts as 200. service may reset it and set another status.
        reply = request.makeReply(200);
        service(request, reply);

        if (filters != null) {
            /* Process filters in reverse order, stopping (if necessary) as soon as a filter
             * signals to stop processing.
             */
            Reply fr = null;
            // Outgoing filters run from last to first. The first one that returns a reply replaces
            // the serviced reply, and earlier filters are skipped.
            int i = filters.length;
            while (--i >= 0) {
                if (filters[i] == null)
                    continue;
                fr = filters[i].outgoingFilter(request, reply, filters, i);
                if (fr != null)
                    return fr;
            }
        }

        return reply;
    }

    /**
     * Send a Request off to a Servlet for servicing, and place the Servlet's reply into reply.
     * Throws HTTPExceptions or ClientExceptions for a variety of reasons.  The caller should treat these as errors
     * from which the system wishes to report to the user.
     */
    public void service(Request request, Reply reply) throws HTTPException, ClientException {
        try {
            AgiServer serv = (AgiServer) request.getClient().getSession().getAgiServer();
            AgoServletInvoker disp = (AgoServletInvoker) serv.getServletInvoker();
            String dbname = (String) getWebbase().getDBName();
            boolean success = disp.serviceRequest((String) m_businessObjectName, dbname, request, reply);

            // When the invoker reports failure, the partial reply is discarded and replaced by a
            // 502 HTML message naming the business object.
            if (!success) {
                reply.reset();
                reply.setStatus(502);
                reply.setContentType(MimeType.TEXT_HTML);
                reply.setContent(ResourcesRsrc.getIC().buildMessage(
                        592,
                        m_businessObjectName, null));
                return;
            }

            // Set only after a successful servlet call; this resource's content type then
            // overrides any type the servlet set.
            reply.setContentType(getContentType());
        } catch (Exception ex) {
            // Any exception, including a failed lookup of the server or the invoker, is reported
            // as a 400.
            handleException(request, 400, ResourcesRsrc.getIC(), 591, m_businessObjectName, getURL(), -1, null,
                    null, ex);
        }
    }

    /**
     * Restores the business object name from the stored attribute; it is null when the attribute
     * is unset.
     */
    public void initialize(Object[] values) {
        super.initialize(values);
        m_businessObjectName = getString(ATTR_AGENTNAME, null);
    }


}
