/*
 * Tests StandardTagLib end to end. It checks the metadata read from the test.tld resource, and it
 * checks that malformed TLDs built inline are refused with specific messages. It also checks that
 * the scriptlets generated for nested tags contain the expected calls and compile with the system
 * Java compiler, that misused tags are refused, and that BeanUtils converts literals by the JSP
 * 1.1 rules. Each test loads its own library, and the shared JspContext is passed to every call.
 */
package weblogic.servlet.jsp;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.servlet.jsp.tagext.TagAttributeInfo;
import javax.servlet.jsp.tagext.TagInfo;
import javax.tools.ToolProvider;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class StandardTagLibTest {
  /**
   * JUnit creates a new instance for each test method, so every test gets a fresh context.
   */
  private final JspContext jc = new JspContext();

  /**
   * Reads test.tld from this class's package on the classpath, with prefix t and URI test.tld, as
   * loadsTheTld asserts.
   */
  private StandardTagLib loadTestTld() throws Exception {
    return new StandardTagLib("t", "test.tld", getClass().getResourceAsStream("test.tld"),
                              getClass().getClassLoader(), jc);
  }

  /**
   * Wraps body in a taglib element under a DOCTYPE. TaglibParser resolves the DTD to an empty
   * stream, so nothing is fetched. No class loader is passed.
   */
  private StandardTagLib load(String body) throws Exception {
    String tld = "<?xml version=\"1.0\"?>\n<!DOCTYPE taglib PUBLIC \"-//Sun Microsystems, Inc.//DTD JSP Tag Library 1.1//EN\""
      + " \"http://java.sun.com/j2ee/dtds/web-jsptaglibrary_1_1.dtd\">\n<taglib>" + body + "</taglib>";
    return new StandardTagLib("t", "bad.tld", new ByteArrayInputStream(tld.getBytes("UTF-8")), null, jc);
  }

  /**
   * Builds a tag named x; for example tag("A", "") gives
   * <tag><name>x</name><tagclass>A</tagclass></tag>.
   */
  private static String tag(String tagClass, String rest) {
    return "<tag><name>x</name><tagclass>" + tagClass + "</tagclass>" + rest + "</tag>";
  }

  /**
   * Takes names and values in turn; props("times", "2") sets times to 2. The count of arguments
   * must be even, or nameValues[i + 1] runs past the end.
   */
  private static Properties props(String... nameValues) {
    Properties p = new Properties();
    for (int i = 0; i < nameValues.length; i += 2) p.setProperty(nameValues[i], nameValues[i + 1]);
    return p;
  }

  /**
   * assertThrows also accepts a subclass of JspException. The message must contain the given text,
   * and it is shown when the check fails.
   */
  private static void assertRefused(String message, ThrowingRunnable r) {
    JspException e = assertThrows(JspException.class, r);
    assertTrue(e.getMessage(), e.getMessage().contains(message));
  }

  /**
   * Renders each attribute as name(required,rtexprvalue) followed by a space. The trailing space
   * lets contains match a whole entry, such as "text(true,true) ".
   */
  private static String attributes(TagInfo ti) {
    StringBuilder sb = new StringBuilder();
    TagAttributeInfo[] atts = ti.getAttributes();
    for (int i = 0; i < atts.length; i++)
      sb.append(atts[i].getName() + "(" + atts[i].isRequired() + "," + atts[i].canBeRequestTime() + ") ");
    return sb.toString();
  }

  @Test
  public void loadsTheTld() throws Exception {
    StandardTagLib lib = loadTestTld();
    assertEquals("test", lib.getShortName());
    assertEquals("Echo & loop", lib.getInfoString());
    assertEquals("1.0", lib.getRequiredVersion());
    assertEquals("test.tld", lib.getURI());
    assertEquals("t", lib.getPrefixString());
    assertEquals(2, lib.getTags().length);

    TagInfo echo = lib.getTag("echo");
    assertEquals("weblogic.servlet.jsp.EchoTag", echo.getTagClassName());
    assertEquals("empty", echo.getBodyContent());
    assertNull(echo.getTagExtraInfo());
    String atts = attributes(echo);
    assertTrue(atts, atts.contains("text(true,true) "));
    assertTrue(atts, atts.contains("count(false,false) "));
    assertTrue(atts, atts.contains("upper(false,false) "));
    assertTrue(atts, atts.contains("id(false,false) "));

    TagInfo loop = lib.getTag("loop");
    assertEquals("JSP", loop.getBodyContent());
    assertEquals("Repeats its body", loop.getInfoString());
    // echo has no TEI, but loop's teiclass yields a LoopTag.Info instance.
    assertTrue(loop.getTagExtraInfo() instanceof LoopTag.Info);
    assertTrue(attributes(loop).contains("times(false,true) "));
  }

  @Test
  public void refusesBadTlds() {
    // A taglib with no tag element is refused.
    assertRefused("contains no Tag descriptions", () -> load("<shortname>none</shortname>"));
    assertRefused("illegal value for <bodycontent>: 'none'",
                  () -> load(tag("weblogic.servlet.jsp.EchoTag", "<bodycontent>none</bodycontent>")));
    assertRefused("incompatible version",
                  () -> load("<jspversion>1.2</jspversion>" + tag("weblogic.servlet.jsp.EchoTag", "")));
    assertRefused("cannot find tag class: 'no.such.Tag'", () -> load(tag("no.such.Tag", "")));
    // java.lang.String loads but is not a tag handler, unlike no.such.Tag, which cannot be found
    // at all.
    assertRefused("doesn't implement javax.servlet.jsp.tagext.Tag", () -> load(tag("java.lang.String", "")));
    // EchoTag has setters only for text, count and upper, so colour is refused.
    assertRefused("has no setter method",
                  () -> load(tag("weblogic.servlet.jsp.EchoTag", "<attribute><name>colour</name></attribute>")));
    // A name holding only a space is refused as empty.
    assertRefused("may not be empty",
                  () -> load(tag("weblogic.servlet.jsp.EchoTag", "<attribute><name> </name></attribute>")));
  }

  @Test
  public void generatesCodeThatCompiles() throws Exception {
    StandardTagLib lib = loadTestTld();
    // Nesting traced: the outer loop has a request-time times, the echo sits inside it, then an
    // inner loop opens. The two end tags close the inner loop, then the outer one.
    String code = lib.processStartTag("loop", props("times", "<%= 3 %>"), jc)
      + lib.processTag("echo", props("text", "hi", "count", "2", "upper", "true"), jc)
      + lib.processStartTag("loop", props("times", "2"), jc)
      + lib.processEndTag("loop", null, jc)
      + lib.processEndTag("loop", null, jc);

    // The request-time <%= 3 %> reaches setTimes as the bare expression 3.
    assertTrue(code, code.contains("_weblogic_servlet_jsp_LoopTag_0.setTimes(3);"));
    // Handler variables are named from the class name with the dots replaced by underscores, plus
    // a counter, so the second loop is _LoopTag_1. Both inner tags get the outer loop as their
    // parent.
    assertTrue(code, code.contains("_weblogic_servlet_jsp_EchoTag_0.setParent(_weblogic_servlet_jsp_LoopTag_0);"));
    // The literal "2" meets an int setter and goes through Integer.valueOf(...).intValue().
    assertTrue(code, code.contains(".setCount(java.lang.Integer.valueOf(\"2\").intValue());"));
    assertTrue(code, code.contains(".setUpper(java.lang.Boolean.valueOf(\"true\").booleanValue());"));
    assertTrue(code, code.contains("_weblogic_servlet_jsp_LoopTag_1.setParent(_weblogic_servlet_jsp_LoopTag_0);"));
    assertTrue(code, code.contains("item = (java.lang.String)pageContext.getAttribute(\"item\");"));
    // Splitting with limit -1 keeps trailing empties, so pieces minus one counts the occurrences.
    // index and item are declared exactly once even though there are two loops.
    assertEquals(1, code.split("java.lang.Integer index = null;", -1).length - 1);
    assertEquals(1, code.split("java.lang.String item = null;", -1).length - 1);

    Path dir = Files.createTempDirectory("page");
    Path page = dir.resolve("Page.java");
    // The scriptlet delimiters are stripped, and index + total is printed after the loops, so the
    // page compiles only if both variables are in scope there.
    Files.writeString(page, "import javax.servlet.*; import javax.servlet.jsp.*; import javax.servlet.jsp.tagext.*;\n"
                      + "public class Page {\nvoid service(PageContext pageContext, JspWriter out) throws Exception {\n"
                      + code.replace("<%", "").replace("%>", "") + "\nout.print(index + total);\n}\n}\n");
    ByteArrayOutputStream errors = new ByteArrayOutputStream();
    // Compiles the page with the test's own classpath. A result of 0 means success, and on failure
    // the assertion shows the compiler errors.
    int rc = ToolProvider.getSystemJavaCompiler().run(null, null, errors, "-d", dir.toString(),
                                                      "-cp", System.getProperty("java.class.path"), page.toString());
    assertEquals(errors.toString(), 0, rc);
  }

  @Test
  public void refusesBadTagUses() throws Exception {
    StandardTagLib lib = loadTestTld();
    // An end tag with nothing open is refused.
    assertRefused("no matching open tag", () -> lib.processEndTag("loop", null, jc));
    // Leaves a loop open, so that the next end tag mismatches.
    lib.processStartTag("loop", props("times", "1"), jc);
    assertRefused("wrong close tag: opening was 'loop' close now is 'echo'", () -> lib.processEndTag("echo", null, jc));
    assertRefused("required attribute 'text' not specified", () -> lib.processTag("echo", props("count", "1"), jc));
    // echo's body content is empty, so it cannot be used as a start tag.
    assertRefused("requires that the body be empty", () -> lib.processStartTag("echo", props("text", "a"), jc));
    // setParent, inherited from TagSupport, takes a Tag, which no literal converts to. The
    // expected text must match exactly.
    assertRefused("cannot do an automatic convertion from \"p\" to type 'javax.servlet.jsp.tagext.Tag'",
                  () -> lib.processTag("echo", props("text", "a", "parent", "p"), jc));
    // With no times, LoopTag.Info.isValid returns false.
    assertRefused("rejected the attributes", () -> lib.processStartTag("loop", props(), jc));
  }

  @Test
  public void convertsLiteralsByTheJsp11Rules() {
    assertEquals("\"a\"", BeanUtils.convert(String.class, "\"a\""));
    assertEquals("java.lang.Boolean.valueOf(\"a\")", BeanUtils.convert(Boolean.class, "\"a\""));
    // Primitive types get the wrapper's valueOf followed by the matching xxxValue() call.
    assertEquals("java.lang.Long.valueOf(\"a\").longValue()", BeanUtils.convert(long.class, "\"a\""));
    assertEquals("\"a\".charAt(0)", BeanUtils.convert(char.class, "\"a\""));
    assertEquals("new java.lang.Character(\"a\".charAt(0))", BeanUtils.convert(Character.class, "\"a\""));
    // byte is in BeanUtils' table, while short is not, and Object has no conversion.
    assertTrue(BeanUtils.isStringConvertible(byte.class));
    assertFalse(BeanUtils.isStringConvertible(short.class));
    assertFalse(BeanUtils.isStringConvertible(Object.class));
  }
}
