package weblogic.servlet.internal;

import javax.servlet.Servlet;

/**
 * A servlet registered in a ServletContextImpl.
 */
public class ServletStubImpl {
  private final String name;
  private final String className;

  ServletStubImpl(String name, String className) {
    this.name = name;
    this.className = className;
  }

  public String getName() {
    return name;
  }

  /**
   * True when the servlet's class loads and is a javax.servlet.Servlet.
   */
  public boolean isAvailable() {
    try {
      return Servlet.class.isAssignableFrom(Class.forName(className));
    } catch (ClassNotFoundException e) {
      return false;
    }
  }
}
