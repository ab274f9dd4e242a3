/*
 * Contract for applying server-level changes passed in a Hashtable; the constants name the change
 * kinds: adding a license, adding or deleting a certificate, and setting mail accounts.
 */
package com.syrorio.srv.admin;

import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;

import java.util.Hashtable;

interface PiSrvAllowsChanges extends PiSrvAllowsAttributeChanges {

  public static final String SRV_CHANGE_ADD_LICENSE = "AddLicense";
  public static final String SRV_CHANGE_ADD_CERT = "AddCertificate";
  public static final String SRV_CHANGE_DEL_CERT = "DeleteCertificate";
  public static final String SRV_CHANGE_SET_MAIL_ACCTS = "SetMailAccounts";

  void doSrvChanges(Hashtable changes)
    throws AgoUnrecoverableSystemException, AgoSecurityException;
}
