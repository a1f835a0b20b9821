/*
 * A body tag handler for the tests. Its int setter takes literal conversion, and its Info class
 * both validates the attributes and declares one scripting variable for each scope.
 */
package weblogic.servlet.jsp;

import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/** A BodyTag with a scripting variable of each scope. */
public class LoopTag extends BodyTagSupport {
  public void setTimes(int times) {}

  public static class Info extends TagExtraInfo {
    public boolean isValid(TagData data) {
      // A tag with no times attribute fails here, so the library refuses it with "rejected the
      // attributes".
      return data.getAttribute("times") != null;
    }

    public VariableInfo[] getVariableInfo(TagData data) {
      // index and total are read after both loops in the compiled test page, so they must be
      // declared outside the nested scope.
      return new VariableInfo[] {
        new VariableInfo("index", "java.lang.Integer", true, VariableInfo.AT_BEGIN),
        new VariableInfo("item", "java.lang.String", true, VariableInfo.NESTED),
        new VariableInfo("total", "java.lang.Integer", true, VariableInfo.AT_END),
      };
    }
  }
}
