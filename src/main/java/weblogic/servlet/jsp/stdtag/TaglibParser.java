package weblogic.servlet.jsp.stdtag;

import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLReaderAdapter;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * A SAX 1 parser for TLD files. The DTD that a DOCTYPE names is not fetched: it is read as empty,
 * and the parse does not validate.
 */
public class TaglibParser extends XMLReaderAdapter implements EntityResolver {
  public TaglibParser() throws SAXException {
    super(XMLReaderFactory.createXMLReader());
    setEntityResolver(this);
  }

  public InputSource resolveEntity(String publicId, String systemId) {
    return new InputSource(new StringReader(""));
  }
}
