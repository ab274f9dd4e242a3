/*
 * A session bean's descriptor: its local and remote JNDI names, generated home classes, initial
 * pool size and dump all come from AgoRemoteLocalBeanInfo.
 */
package com.syrorio.srv.ejb2.session;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.srv.ejb2.base.AgoEJB2Container;
import com.syrorio.srv.ejb2.base.AgoRemoteLocalBeanInfo;

import java.util.HashMap;

/**
 * A session bean (any EJBBeanType but entity and message-driven).
 */
public class AgoSessionBeanInfo extends AgoRemoteLocalBeanInfo
{
    public AgoSessionBeanInfo(AgoEJB2Container container, HashMap roles, String[] rolesArray,
                              AgMetaData meta, ClassLoader cl)
    {
        super(container, roles, rolesArray, meta, cl);
    }
}
