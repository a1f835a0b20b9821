/*
 * Collects text in a StringBuilder. Each append returns this so that calls chain, and toString
 * returns everything appended so far.
 */
package weblogic.utils;

/**
 * A string buffer with no synchronization.
 */
public final class UnsyncStringBuffer {
  private final StringBuilder sb = new StringBuilder();

  public UnsyncStringBuffer append(String s) {
    sb.append(s);
    return this;
  }

  public UnsyncStringBuffer append(char c) {
    sb.append(c);
    return this;
  }

  public String toString() {
    return sb.toString();
  }
}
