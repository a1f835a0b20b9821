package weblogic.servlet.jsp;

/**
 * Thrown when a tag library cannot generate the code of a custom tag.
 */
public class JspExtensionException extends Exception {
  public JspExtensionException(String message) {
    super(message);
  }
}
