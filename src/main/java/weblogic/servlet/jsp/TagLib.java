package weblogic.servlet.jsp;

import java.util.Properties;

/**
 * A custom tag library: each method returns the scriptlet that a JSP page gets for one of its tags.
 */
public interface TagLib {
  /** A tag with no body. */
  String processTag(String tagName, Properties atts, JspContext jc) throws JspExtensionException;

  /** The start of a tag with a body; processEndTag closes it. */
  String processStartTag(String tagName, Properties atts, JspContext jc) throws JspExtensionException;

  String processEndTag(String tagName, Properties atts, JspContext jc) throws JspExtensionException;
}
