/*
 * Marker interface for server objects whose attributes can be changed.
 */
package com.syrorio.srv.admin;

interface PiSrvAllowsAttributeChanges {}
