package com.syrorio.srv.ejb2.base;

/**
 * A bean's remote home, as the deployer generates it for an EJB jar (EJBRemoteHomeGeneratedClass).
 */
public interface AgiRemoteHome
{
}
