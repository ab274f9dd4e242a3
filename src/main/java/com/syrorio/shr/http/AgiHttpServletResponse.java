package com.syrorio.shr.http;

import javax.servlet.http.HttpServletResponse;

/** The servlet view of a server reply. */
public interface AgiHttpServletResponse extends HttpServletResponse
{
    /**
     * With true, nothing is sent before the servlet finishes.
     */
    public void setBufferSizeInfinite(boolean infinite);
}
