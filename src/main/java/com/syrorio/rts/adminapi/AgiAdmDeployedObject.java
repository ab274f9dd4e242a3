package com.syrorio.rts.adminapi;

/** The administration API's view of a deployed object element of the server. */
public interface AgiAdmDeployedObject extends AgiAdmElement
{
}
