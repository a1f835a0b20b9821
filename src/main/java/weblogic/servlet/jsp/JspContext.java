package weblogic.servlet.jsp;

import java.util.Hashtable;

/**
 * The attributes of the compilation of one JSP page.
 */
public class JspContext {
  private final Hashtable attributes = new Hashtable();

  public Object getAttribute(String name) {
    return attributes.get(name);
  }

  public void setAttribute(String name, Object value) {
    attributes.put(name, value);
  }
}
