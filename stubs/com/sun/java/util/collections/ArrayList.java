/*
 * Stand-in for the JDK 1.1 collections backport (com.sun.java.util.collections), which no
 * registry serves: a list kept in a java.util.ArrayList, with only the members this project calls.
 */
package com.sun.java.util.collections;

public class ArrayList implements List {
  private final java.util.ArrayList items = new java.util.ArrayList();

  public boolean add(Object o) {
    return items.add(o);
  }

  public Iterator iterator() {
    final java.util.Iterator i = items.iterator();
    return new Iterator() {
      public boolean hasNext() { return i.hasNext(); }
      public Object next() { return i.next(); }
    };
  }
}
