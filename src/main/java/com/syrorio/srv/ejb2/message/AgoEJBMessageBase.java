package com.syrorio.srv.ejb2.message;

import com.syrorio.srv.ejb2.base.AgoEJBBase;

/**
 * The container's entry for a message-driven bean, which has no home.
 */
public class AgoEJBMessageBase extends AgoEJBBase
{
}
