/*
 * Stand-in for the JDK 1.1 collections backport (com.sun.java.util.collections), which no
 * registry serves: only the members this project calls.
 */
package com.sun.java.util.collections;

public interface Iterator {
  boolean hasNext();
  Object next();
}
