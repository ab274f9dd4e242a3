/*
 * Creates and releases the page contexts of JSP page requests and reports the JSP specification
 * version. Each request gets a fresh AgoPageContext, and releasePageContext flushes and empties
 * it.
 */
package com.syrorio.srv.jsp;

import javax.servlet.Servlet;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.jsp.JspEngineInfo;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.PageContext;

/**
 * The server's JSP runtime, which compiled JSP pages reach through
 * JspFactory.getDefaultFactory(): it hands each page request a page context.
 */
public class AgoJspFactory extends JspFactory
{
  public PageContext getPageContext(Servlet servlet, ServletRequest request, ServletResponse response,
                                    String errorPageURL, boolean needsSession, int bufferSize,
                                    boolean autoflush)
  {
    AgoPageContext ctx = new AgoPageContext();
    try {
      ctx.initialize(servlet, request, response, errorPageURL, needsSession, bufferSize, autoflush);
    }
    catch (java.io.IOException e) {
      // initialize declares IOException, which getPageContext may not throw, so it becomes an
      // unchecked error.
      throw new IllegalStateException(e.toString());
    }
    return ctx;
  }

  public void releasePageContext(PageContext ctx)
  {
    // A null context is ignored.
    if (null != ctx)
      ctx.release();
  }

  public JspEngineInfo getEngineInfo()
  {
    // Only the specification version is reported, always 1.2.
    return new JspEngineInfo() {
      public String getSpecificationVersion() { return "1.2"; }
    };
  }
}
