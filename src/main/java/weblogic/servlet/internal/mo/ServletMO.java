package weblogic.servlet.internal.mo;

import weblogic.servlet.internal.ServletStubImpl;

/**
 * The management view of one servlet.
 */
public class ServletMO {
  private final ServletStubImpl stub;

  public ServletMO(ServletStubImpl stub) {
    this.stub = stub;
  }

  public String getName() {
    return stub.getName();
  }
}
