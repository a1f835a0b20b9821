package weblogic.xml.dtdc;

import java.util.Stack;

import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.SAXException;

/**
 * Builds a document as a tree of XmlElements. Each element is an instance of the class in
 * packageName named after it ("tag" gives Tag), or a plain XmlElement where there is none.
 */
public class Handler extends HandlerBase {
  private final String packageName;
  private final Stack open = new Stack();
  private final StringBuffer text = new StringBuffer();
  private XmlElement topLevel;

  /**
   * The boolean has no effect.
   */
  public Handler(String packageName, boolean flag) {
    this.packageName = packageName;
  }

  public XmlElement getTopLevel() {
    return topLevel;
  }

  public void startElement(String name, AttributeList atts) throws SAXException {
    endText();
    XmlElement e = newElement(name);
    e.name = name;
    if (open.isEmpty())
      topLevel = e;
    else
      ((XmlElement)open.peek()).elements.add(e);
    open.push(e);
  }

  public void endElement(String name) {
    endText();
    open.pop();
  }

  public void characters(char[] ch, int start, int length) {
    text.append(ch, start, length);
  }

  /** Keeps the text read since the last tag as one DataElement of the open element. */
  private void endText() {
    if (text.length() > 0 && !open.isEmpty())
      ((XmlElement)open.peek()).data.add(new DataElement(text.toString()));
    text.setLength(0);
  }

  private XmlElement newElement(String name) throws SAXException {
    String className = packageName + "." + Character.toUpperCase(name.charAt(0)) + name.substring(1);
    try {
      return (XmlElement)Class.forName(className).getDeclaredConstructor().newInstance();
    } catch (ClassNotFoundException e) {
      return new XmlElement();
    } catch (ReflectiveOperationException e) {
      throw new SAXException(e);
    }
  }
}
