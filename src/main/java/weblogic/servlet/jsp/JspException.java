package weblogic.servlet.jsp;

/**
 * A fault in a tag library descriptor or in the use of one of its tags.
 */
public class JspException extends JspExtensionException {
  public JspException(String message) {
    super(message);
  }
}
