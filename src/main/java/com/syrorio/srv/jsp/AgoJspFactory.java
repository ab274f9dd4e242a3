package com.syrorio.srv.jsp;

import javax.servlet.Servlet;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.jsp.JspEngineInfo;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.PageContext;

/**
 * The JSP factory the web applications install. The JSP engine (page compiler and page contexts)
 * is not part of this server: it reports its specification version, and a compiled page that
 * asks for a page context is refused.
 */
public class AgoJspFactory extends JspFactory
{
    public PageContext getPageContext(Servlet servlet, ServletRequest request, ServletResponse response,
                                      String errorPageURL, boolean needsSession, int buffer,
                                      boolean autoflush)
    {
        throw new IllegalStateException("No JSP engine is installed: " + servlet.getClass().getName());
    }

    public void releasePageContext(PageContext pc)
    {
    }

    public JspEngineInfo getEngineInfo()
    {
        return new JspEngineInfo()
        {
            public String getSpecificationVersion()
            {
                return "2.0";
            }
        };
    }
}
