/*
 * Gives typed access to the children of a TLD tag element. Each getter returns the children with
 * one name, in document order, and returns an empty list when there are none.
 */
package weblogic.servlet.jsp.stdtag;

import com.sun.java.util.collections.List;

import weblogic.xml.dtdc.XmlElement;

/**
 * A &lt;tag&gt; element of a TLD.
 */
public class Tag extends XmlElement {
  public List getNameElements() { return getElements("name"); }
  public List getTagclassElements() { return getElements("tagclass"); }
  public List getBodycontentElements() { return getElements("bodycontent"); }
  public List getInfoElements() { return getElements("info"); }
  public List getTeiclassElements() { return getElements("teiclass"); }
  public List getAttributeElements() { return getElements("attribute"); }
}
