/*
 * Maps elements lazily. map runs once for each nextElement call, and hasMoreElements asks only the
 * wrapped enumeration. A subclass supplies map.
 */
package weblogic.utils.enumerations;

import java.util.Enumeration;

/**
 * Enumerates another enumeration, each element passed through map.
 */
public abstract class MappingEnumerator implements Enumeration {
  private final Enumeration e;

  public MappingEnumerator(Enumeration e) {
    this.e = e;
  }

  public boolean hasMoreElements() {
    return e.hasMoreElements();
  }

  public Object nextElement() {
    return map(e.nextElement());
  }

  public abstract Object map(Object o);
}
