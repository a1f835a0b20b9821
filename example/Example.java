/*
 * Drives the tag library and the servlet context the way a page compiler and a container would. It
 * builds a StandardTagLib over example/taglib.tld with prefix ex and prints the library, each tag
 * and each tag's attributes. It then prints the scriptlets generated for a bodiless item, and for
 * an item nested in a group whose id is a request-time expression. One JspContext goes to the
 * constructor and to every process call. Last, it registers two servlets and prints the names that
 * getServletMOs yields.
 */
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.jsp.tagext.TagAttributeInfo;
import javax.servlet.jsp.tagext.TagInfo;

import weblogic.servlet.internal.ServletContextImpl;
import weblogic.servlet.internal.mo.ServletMO;
import weblogic.servlet.jsp.JspContext;
import weblogic.servlet.jsp.StandardTagLib;

/**
 * Does a caller's part: a page compiler loads example/taglib.tld and generates the code of its
 * tags, and a container lists its servlets.
 */
public class Example {
  public static void main(String[] args) throws Exception {
    JspContext jc = new JspContext();
    StandardTagLib lib = new StandardTagLib("ex", "example/taglib.tld",
        new FileInputStream("example/taglib.tld"), Example.class.getClassLoader(), jc);
    System.out.println("Library " + lib.getShortName() + ": " + lib.getInfoString());
    TagInfo[] tags = lib.getTags();
    for (int i = 0; i < tags.length; i++) {
      System.out.println("Tag " + tags[i].getTagName() + ": class " + tags[i].getTagClassName()
                         + ", body " + tags[i].getBodyContent());
      TagAttributeInfo[] atts = tags[i].getAttributes();
      for (int j = 0; j < atts.length; j++)
        System.out.println("  attribute " + atts[j].getName() + ": required " + atts[j].isRequired()
                           + ", rtexprvalue " + atts[j].canBeRequestTime());
    }

    Properties item = new Properties();
    item.setProperty("id", "first");
    Properties group = new Properties();
    // The <%= %> form makes this a request-time value, unlike item's literal "first".
    group.setProperty("id", "<%= request.getParameter(\"group\") %>");
    System.out.println("\nCode for <ex:item id=\"first\"/>:");
    System.out.println(lib.processTag("item", item, jc));
    System.out.println("\nCode for <ex:group id=\"<%= ... %>\"><ex:item id=\"first\"/></ex:group>:");
    // Start, inner and end calls run in the order the tags nest, so the item is generated inside
    // the open group.
    System.out.println(lib.processStartTag("group", group, jc));
    System.out.println(lib.processTag("item", item, jc));
    System.out.println(lib.processEndTag("group", new Properties(), jc));

    ServletContextImpl context = new ServletContextImpl();
    context.registerServlet("status", "javax.servlet.http.HttpServlet");
    // Registering only stores the class name, so nothing is loaded here.
    context.registerServlet("reports", "example.ReportServlet");
    System.out.println("\nServlets:");
    // The names come out in Hashtable order, not in registration order.
    for (Enumeration e = context.getServletMOs(); e.hasMoreElements();)
      System.out.println("  " + ((ServletMO)e.nextElement()).getName());
  }
}
