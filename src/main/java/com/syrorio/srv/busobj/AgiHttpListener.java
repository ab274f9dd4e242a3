package com.syrorio.srv.busobj;

import javax.servlet.Servlet;

/**
 * Interface implemented by any object that wants to be registered
 *	 as a servlet and listen for servlet events defined
 *   in {@link AgoHttpEvent}. Note that this class inherits <i>javax.servlet.Servlet</i>
 */
public interface AgiHttpListener extends Servlet {
}
