/*
 * Stand-in for the maker's ORB's servant delegate (that ORB is not rebuilt here): the POA's
 * delegate of a servant, through which a tie is connected to an ORB. GlassFish's POA, which the
 * server runs, gives each servant it activates its own delegate, so the server connects its ties
 * through the POA (servant_to_reference) and nothing implements this type.
 */
package com.syrorio.jbroker.POA;

import org.omg.CORBA.ORB;
import org.omg.PortableServer.Servant;

public interface ServantDelegate extends org.omg.PortableServer.portable.Delegate
{
    public void orb(Servant servant, ORB orb);
}
