/*
 * Checks that getServletMOs yields one ServletMO for each registered servlet, including one whose
 * class cannot load. The names are compared as a set because the Hashtable fixes no order.
 */
package weblogic.servlet.internal;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import weblogic.servlet.internal.mo.ServletMO;

public class ServletContextImplTest {
  @Test
  public void enumeratesAServletMOForEachServlet() {
    ServletContextImpl context = new ServletContextImpl();
    context.registerServlet("status", "javax.servlet.http.HttpServlet");
    // Registering never loads the class, so this servlet is still listed.
    context.registerServlet("missing", "no.such.Servlet");
    Set names = new HashSet();
    for (Enumeration e = context.getServletMOs(); e.hasMoreElements();)
      names.add(((ServletMO)e.nextElement()).getName());
    assertEquals(new HashSet(Arrays.asList("status", "missing")), names);
  }
}
