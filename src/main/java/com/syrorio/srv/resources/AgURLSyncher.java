package com.syrorio.srv.resources;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoServletHandlingException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.api.AgiDatabase;
import com.syrorio.srv.api.AgiServer;
import com.syrorio.srv.api.AgiSession;

import java.io.IOException;

/**
 * Class to handle resource name synchronization in the VFS.
 */
public class AgURLSyncher {

    /**
     * Call this after you have updated the business object (the guts) of a servlet config resource,
     * or you are creating a new object.  It will look at the Metadata differences between it and the original,
     * and synch up the URL name info in the name tree.
     * The "o" prefix in the argument name means "original" (old) and the "n" prefix means "new".
     *
     * @param object (PviServletURLResource)
     *        The business object of this resource.
     * @param oMeta (AgMetaData)
     *        The original property metadata for this resource.
     * @param nMeta (AgMetaData)
     *        The new property metadata for this resource.
     * @param session (AgiSession)
     *        The session to use.
     * @param objectName (String)
     *        The URL name of the business object to which this resource points.
     */
    public static void synchServletURLs(PviServletURLResource object, AgMetaData oMeta, AgMetaData nMeta,
                                        AgiSession session, String objectName) throws AgoServletHandlingException {
        // Get name of servlet resource class we're operating on
        final String resourceClassName = object.getServletResourceClassName();

        // Assumes the business object is also an HTTPResource. The webbase supplies the database
        // the URLs are registered in.
        HTTPResource hres = (HTTPResource) object;
        AmbryWebbase wb = (AmbryWebbase) hres.getWebbase();
        AgiServer server = session.getAgiServer();
        AgiDatabase db = (AgiDatabase) server.getDatabase(wb.getDBName());

        String busobj = objectName;

        String[] oURLs = object.getURLs(oMeta);
        String[] nURLs = object.getURLs(nMeta);

        /* Check if resource has been deactivated or not */
        if (!object.isActive(nMeta)) {    /* deactivate it */
            /* Delete any registered servlet URLs for this resource */

            if (oURLs != null) {
                int olen = oURLs.length;
                for (int o = 0; o < olen; o++) {
                    try {
                        db.deleteServletResource(oURLs[o], busobj);
                    } catch (AgoUnrecoverableSystemException x) {   // ignore this
                    }
                }
            }

			if (nURLs != null) {
				int nlen = nURLs.length;
				for (int n = 0; n < nlen; n++) {
					try {
						db.deleteServletResource(nURLs[n], busobj);
					} catch (AgoUnrecoverableSystemException x) {   // ignore this
					}
				}
			}

			return;
		}

        // Pairs each old URL with an equal new one. For old {a,b} and new {b,c}: b is
        // re-registered, a is deleted, and c is created by the loop below.
        if (oURLs != null && nURLs != null) {   // both old AND new exist
            /* loop through and handle any pairs where the old and new are the same */
            int olen = oURLs.length;
            int nlen = nURLs.length;
            for (int o = 0; o < olen; o++) {
                String oURL = oURLs[o];
                int n = 0;
                while (n < nlen) {
                    String nURL = nURLs[n];
                    // The null check is needed because matched new entries are nulled. Each new
                    // URL can pair with at most one old URL.
                    if (nURL != null && nURL.equals(oURL)) {
                        /* Same URL in old and new: re-register it and mark both as handled */
                        oURLs[o] = null;
                        nURLs[n] = null;
                        try {
                            db.createServletResource(nURL, busobj, resourceClassName);
                        } catch (AgoUnrecoverableSystemException x) {
                            String s = AgoException.getExceptionMessage(x);
                            throw new AgoServletHandlingException(x, s);
                        } catch (IOException x) {
                            String s = AgoException.getExceptionMessage(x);
                            throw new AgoServletHandlingException(x, s);
                        }
                        break;
                    }
                    n++;
                }
                // n reaches nlen only when the inner loop ended without a match. This delete is by
                // URL alone, unlike the deactivation path.
                if (n >= nlen) {   /* no such name found in new, so the old has been removed */
                    try {
                        db.deleteServletResource(oURL);
                    } catch (AgoUnrecoverableSystemException x) {  // ignore
                    }
                }
            }
        }

		/* Register any new URLs that we have left */
		if (nURLs != null) {
			int len = nURLs.length;
			for (int i = 0; i < len; i++) {
				String url = nURLs[i];
				if (url != null) {
					try {
						db.createServletResource(url, busobj, resourceClassName);
					} catch (AgoUnrecoverableSystemException x) {
						String s = AgoException.getExceptionMessage(x);
						throw new AgoServletHandlingException(x, s);
					} catch (IOException x) {
						String s = AgoException.getExceptionMessage(x);
						throw new AgoServletHandlingException(x, s);
					}
				}
			}
		}

		/* Remove old, unmatched URLs */
		if (oURLs != null && nURLs == null) {
			int len = oURLs.length;
			for (int i = 0; i < len; i++) {
				String url = oURLs[i];
				if (url != null) {
					try {
						db.deleteServletResource(url);
					} catch (AgoUnrecoverableSystemException x) {   // ignore
					}
				}
			}
		}
	}
}
