package weblogic.xml.dtdc;

/**
 * A run of character data inside an XmlElement.
 */
public class DataElement {
  private final String value;

  public DataElement(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }
}
