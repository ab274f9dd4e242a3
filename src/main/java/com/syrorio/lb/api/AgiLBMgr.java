package com.syrorio.lb.api;

import java.rmi.Remote;

/**
 * A load balancer's manager as a remote object, found by name in the load balancer's host
 * ("SilverStream-LoadBalancer"); a load manager forwards its administration to it.
 */
public interface AgiLBMgr extends AgiLBAdmin, Remote
{
}
