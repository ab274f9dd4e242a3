/*
 * An entity bean's descriptor: it adds nothing to AgoRemoteLocalBeanInfo, so its JNDI names,
 * generated homes, pool and dump all come from there.
 */
package com.syrorio.srv.ejb2.entity;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.srv.ejb2.base.AgoEJB2Container;
import com.syrorio.srv.ejb2.base.AgoRemoteLocalBeanInfo;

import java.util.HashMap;

/**
 * An entity bean (EJBBeanType 1).
 */
public class AgoEntityBeanInfo extends AgoRemoteLocalBeanInfo
{
    public AgoEntityBeanInfo(AgoEJB2Container container, HashMap roles, String[] rolesArray,
                             AgMetaData meta, ClassLoader cl)
    {
        super(container, roles, rolesArray, meta, cl);
    }
}
