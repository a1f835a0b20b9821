package weblogic.servlet.jsp;

import javax.servlet.jsp.tagext.TagSupport;

/** A Tag (through TagSupport, which implements only IterationTag) with String, int and boolean setters. */
public class EchoTag extends TagSupport {
  public void setText(String text) {}
  public void setCount(int count) {}
  public void setUpper(boolean upper) {}
}
