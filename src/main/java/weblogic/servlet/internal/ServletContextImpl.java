package weblogic.servlet.internal;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A web application's servlet context: its servlets, by name.
 */
public class ServletContextImpl {
  private final Hashtable servletStubs = new Hashtable();

  public void registerServlet(String name, String className) {
    servletStubs.put(name, new ServletStubImpl(name, className));
  }

  /**
   * A ServletMO for each registered servlet.
   */
  public Enumeration getServletMOs() {
    return new ServletMOEnumerator(this, servletStubs.elements());
  }
}
