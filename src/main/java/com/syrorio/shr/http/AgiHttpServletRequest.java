package com.syrorio.shr.http;

import javax.servlet.http.HttpServletRequest;

/** The servlet view of a server request. */
public interface AgiHttpServletRequest extends HttpServletRequest
{
}
