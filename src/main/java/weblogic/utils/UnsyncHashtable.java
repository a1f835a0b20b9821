package weblogic.utils;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;

/**
 * A hash table with no synchronization.
 */
public class UnsyncHashtable extends HashMap {
  public Enumeration keys() {
    return Collections.enumeration(keySet());
  }
}
