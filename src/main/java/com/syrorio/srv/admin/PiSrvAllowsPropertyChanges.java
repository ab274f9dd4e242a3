/*
 * Contract for applying a Hashtable of properties, with failures reported as unrecoverable or
 * security exceptions.
 */
package com.syrorio.srv.admin;

import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;

import java.util.Hashtable;

interface PiSrvAllowsPropertyChanges extends PiSrvAllowsAttributeChanges
{
  void doSetProperties( Hashtable properties)
    throws AgoUnrecoverableSystemException, AgoSecurityException;
}
