/*
 * Gives typed access to the children of the TLD root element. This covers its tags, info,
 * shortname and version entries, each returned as a list in document order.
 */
package weblogic.servlet.jsp.stdtag;

import com.sun.java.util.collections.List;

import weblogic.xml.dtdc.XmlElement;

/**
 * The &lt;taglib&gt; element of a TLD.
 */
public class Taglib extends XmlElement {
  public List getTagElements() { return getElements("tag"); }
  public List getInfoElements() { return getElements("info"); }
  public List getShortnameElements() { return getElements("shortname"); }
  public List getTlibversionElements() { return getElements("tlibversion"); }
  public List getJspversionElements() { return getElements("jspversion"); }
}
