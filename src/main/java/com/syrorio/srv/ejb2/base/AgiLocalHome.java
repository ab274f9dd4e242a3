package com.syrorio.srv.ejb2.base;

/**
 * A bean's local home, as the deployer generates it for an EJB jar (EJBLocalHomeGeneratedClass).
 */
public interface AgiLocalHome
{
}
