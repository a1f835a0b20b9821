/*
 * Gives typed access to the name, required and rtexprvalue children of a TLD attribute element.
 * Handler creates this class for each attribute element.
 */
package weblogic.servlet.jsp.stdtag;

import com.sun.java.util.collections.List;

import weblogic.xml.dtdc.XmlElement;

/**
 * An &lt;attribute&gt; element of a TLD tag.
 */
public class Attribute extends XmlElement {
  public List getNameElements() { return getElements("name"); }
  public List getRequiredElements() { return getElements("required"); }
  public List getRtexprvalueElements() { return getElements("rtexprvalue"); }
}
