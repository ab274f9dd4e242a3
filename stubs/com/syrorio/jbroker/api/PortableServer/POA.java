/*
 * Stand-in for the ORB's portable object adapter type (the ORB is not rebuilt here): the
 * standard POA, which the server reaches through the ORB's "RootPOA" reference.
 */
package com.syrorio.jbroker.api.PortableServer;

public interface POA extends org.omg.PortableServer.POA
{
}
