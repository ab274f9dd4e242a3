/*
 * Contract for setting permissions from a Hashtable for one principal and permission type, with
 * failures reported as unrecoverable or security exceptions.
 */
package com.syrorio.srv.admin;

import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;

import java.util.Hashtable;

interface PiSrvAllowsPermissionsChanges extends PiSrvAllowsAttributeChanges {

  void doSetPermissions( Hashtable permissions, String principal, String permType)
    throws AgoUnrecoverableSystemException, AgoSecurityException;

}
