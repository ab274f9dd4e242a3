/*
 * Drives AgoJspFactory's page contexts with stub servlet, request and response proxies. One test
 * checks the order in which scopes are searched. The other checks how the page's JspWriter holds
 * output, flushes on overflow, refuses overflow when autoFlush is off, and takes its size from the
 * response when given the default.
 */
package com.syrorio.srv.jsp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import javax.servlet.Servlet;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import org.junit.jupiter.api.Test;

/**
 * A compiled page's view of the runtime: attributes are found page scope first,
 * and output is held in the page's buffer until it is flushed or overflows.
 */
class AgoJspFactoryTest {

  /**
   * Backs the request proxy's attributes, so REQUEST_SCOPE writes made through the page context
   * can be read back.
   */
  private final Map<String, Object> requestAttributes = new HashMap<>();
  /**
   * Collects what the response's writer receives, meaning output that has left the page buffer.
   */
  private final StringWriter sent = new StringWriter();

  private <T> T proxy(Class<T> type) {
    // One handler serves all three proxied interfaces by method name; any other call returns null.
    return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
      switch (m.getName()) {
      case "getAttribute": return requestAttributes.get(a[0]);
      case "setAttribute": requestAttributes.put((String) a[0], a[1]); return null;
      case "getWriter": return new PrintWriter(sent);
      // An 8-char response buffer, which the default-buffer case below takes on.
      case "getBufferSize": return 8;
      default: return null;
      }
    }));
  }

  private PageContext page(int buffer, boolean autoFlush) {
    return new AgoJspFactory().getPageContext(proxy(Servlet.class), proxy(ServletRequest.class),
        proxy(ServletResponse.class), null, false, buffer, autoFlush);
  }

  @Test
  void pageScopeHidesRequestScope() {
    PageContext ctx = page(8, true);
    ctx.setAttribute("user", "from request", PageContext.REQUEST_SCOPE);
    assertEquals("from request", ctx.findAttribute("user"));
    ctx.setAttribute("user", "from page");
    assertEquals("from page", ctx.findAttribute("user"));
    assertEquals(PageContext.PAGE_SCOPE, ctx.getAttributesScope("user"));
  }

  @Test
  void outputWaitsInTheBufferUntilFlushedOrOverflowing() throws IOException {
    PageContext ctx = page(8, true);
    JspWriter out = ctx.getOut();
    out.print("1234");
    assertEquals("", sent.toString());
    // Four held plus five new is nine, more than the 8-char buffer, so "1234" is flushed and
    // "56789" is held.
    out.print("56789");
    assertEquals("1234", sent.toString());
    // Releasing the page context flushes the rest.
    new AgoJspFactory().releasePageContext(ctx);
    assertEquals("123456789", sent.toString());

    JspWriter bounded = page(4, false).getOut();
    bounded.print("1234");
    // With autoFlush off, a fifth char into a 4-char buffer throws instead of flushing.
    assertThrows(IOException.class, () -> bounded.print("5"));

    JspWriter byDefault = page(JspWriter.DEFAULT_BUFFER, false).getOut();
    byDefault.print("1234");
    // The response's 8 minus the 4 chars printed leaves 4.
    assertEquals(4, byDefault.getRemaining(), "the default buffer is the response's");
  }
}
