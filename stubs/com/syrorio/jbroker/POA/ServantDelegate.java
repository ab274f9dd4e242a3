/*
 * Stand-in for the ORB's servant delegate (the ORB is not rebuilt here): the POA's delegate of a
 * servant, through which a tie is connected to an ORB.
 */
package com.syrorio.jbroker.POA;

import org.omg.CORBA.ORB;
import org.omg.PortableServer.Servant;

public interface ServantDelegate extends org.omg.PortableServer.portable.Delegate
{
    public void orb(Servant servant, ORB orb);
}
