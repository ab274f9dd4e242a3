/*
 * A message-driven bean's descriptor, built directly on AgoBeanInfo, so it has no home names or
 * pool. The container registers it with an AgoEJBMessageBase entry.
 */
package com.syrorio.srv.ejb2.message;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.srv.ejb2.base.AgoBeanInfo;
import com.syrorio.srv.ejb2.base.AgoEJB2Container;

import java.util.HashMap;

/**
 * A message-driven bean (EJBBeanType 2).
 */
public class AgoMessageBeanInfo extends AgoBeanInfo
{
    public AgoMessageBeanInfo(AgoEJB2Container container, HashMap roles, String[] rolesArray,
                              AgMetaData meta, ClassLoader cl)
    {
        super(container, roles, rolesArray, meta, cl);
    }
}
