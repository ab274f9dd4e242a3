/*
 * Queues attribute changes for server objects and applies them later in one pass. registerChange
 * checks that the target implements the interface matching the change type (properties,
 * permissions or server-related) and, for server-related changes, that every key is one of four
 * allowed names; a failed check throws before anything is queued. fireChanges applies the queue in
 * registration order by casting each target and calling its matching do-method, then drops the
 * queue. clearChanges drops it without applying anything.
 */
package com.syrorio.srv.admin;

import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.srv.api.SrvAdmResources;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class helps to keep track of changes made to server object attributes.
 */

class PvSrvObjAttrChangeMgr {

    /**
     * Null until the first registerChange and again after fireChanges or clearChanges, so a null
     * queue means nothing is pending.
     */
    private Vector m_changes;
    /**
     * Resource manager whose message numbers are passed to the exceptions thrown below.
     */
    private AgoRsrcMgr m_IC = SrvAdmResources.getIC();

    /**
     * If a do-method throws, the reset at the end is skipped and the whole queue stays, including
     * the changes already applied.
     */
    void fireChanges() throws AgoUnrecoverableSystemException, AgoSecurityException {
        if(m_changes != null) {
            int num = m_changes.size();
            for(int i=0; i < num; i++) {
                PvSrvObjAttrChange chg = (PvSrvObjAttrChange) m_changes.elementAt(i);
                int type = chg.getType();
                PiSrvAllowsAttributeChanges target = chg.getTarget();
                Hashtable descr = chg.getChange();
                if(type == PvSrvHelper.CHANGE_PROPERTIES) {
                    ((PiSrvAllowsPropertyChanges)target).doSetProperties(descr);
                } else if(type == PvSrvHelper.CHANGE_PERMISSIONS)  {
                    // Permission changes need params to be a String array holding the URL name at
                    // index 0 and the name at index 1; any other array fails the cast or the
                    // indexing.
                    String[] params = (String[]) chg.getExtraParameters();
                    String urlName = params[0];
                    String name = params[1];
                    ((PiSrvAllowsPermissionsChanges)target).doSetPermissions(descr, urlName, name);
                } else if(type == PvSrvHelper.CHANGE_SRV_RELATED) {
                    ((PiSrvAllowsChanges)target).doSrvChanges(descr);
                }
            }
            // reset the change manager
            m_changes = null;
        }
    }

    void registerChange(PiSrvAllowsAttributeChanges target, int type, Hashtable change, Object[] params) throws AgoUnrecoverableSystemException, AgoSecurityException {

        if(type == PvSrvHelper.CHANGE_PROPERTIES) {
            if(!(target instanceof PiSrvAllowsPropertyChanges)) {
                // did you forget to implement PiSrvAllowsPropertyChanges?
                throw new AgoUnrecoverableSystemException((Exception)null, m_IC, 30);
            }
        } else if(type == PvSrvHelper.CHANGE_PERMISSIONS) {
            if(!(target instanceof PiSrvAllowsPermissionsChanges)) {
                // did you forget to implement PiSrvAllowsPermissionsChanges?
                throw new AgoUnrecoverableSystemException((Exception)null, m_IC, 35);
            }
        } else if(type == PvSrvHelper.CHANGE_SRV_RELATED) {
            if(!(target instanceof PiSrvAllowsChanges)) {
                // did you forget to implement PiSrvAllowsChanges?
                throw new AgoUnrecoverableSystemException((Exception)null, m_IC, 36);
            }
            // only these server related change keys are supported
            Enumeration keys = change.keys();
            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
                // Non-String keys are rejected as well; for example "AddLicense" passes, while
                // "RemoveLicense" throws with the key text in the message.
                if (!(key instanceof String) ||
                      (!key.equals("AddLicense") &&
                        !key.equals("AddCertificate") &&
                        !key.equals("DeleteCertificate") &&
                        !key.equals("SetMailAccounts"))) {
                    throw new AgoUnrecoverableSystemException((Exception)null, m_IC,
                                                              0,
                                                              key.toString(), null);
                }
            }
        } else {
            // Any type other than the three CHANGE_ constants is rejected, with the type number in
            // the message.
            throw new AgoUnrecoverableSystemException((Exception)null, m_IC, 0,
                    Integer.toString(type), null);
        }

        // The Hashtable is kept as given, so changes made to it before fireChanges alter what gets
        // applied.
        PvSrvObjAttrChange chg = new PvSrvObjAttrChange(target, type, change, params);
        if(m_changes == null) {
            m_changes = new Vector();
        }
        m_changes.addElement(chg);
    }

    /**
     * Discards all queued changes without applying them. Further changes
     * can still be registered afterwards.
     */
    void clearChanges() {
        m_changes = null;
    }
}
