package weblogic.xml.dtdc;

import com.sun.java.util.collections.ArrayList;
import com.sun.java.util.collections.Iterator;
import com.sun.java.util.collections.List;

/**
 * An element of a document read by Handler: its child elements and its runs of character data,
 * each in document order.
 */
public class XmlElement {
  String name;
  final ArrayList elements = new ArrayList();
  final ArrayList data = new ArrayList();

  public List getDataElements() {
    return data;
  }

  /**
   * True when the element holds no character data other than white space.
   */
  public boolean isEmpty() {
    Iterator i = data.iterator();
    while (i.hasNext()) {
      if (((DataElement)i.next()).getValue().trim().length() > 0) return false;
    }
    return true;
  }

  /**
   * The child elements with the given name.
   */
  protected List getElements(String name) {
    ArrayList l = new ArrayList();
    Iterator i = elements.iterator();
    while (i.hasNext()) {
      XmlElement e = (XmlElement)i.next();
      if (name.equals(e.name)) l.add(e);
    }
    return l;
  }
}
