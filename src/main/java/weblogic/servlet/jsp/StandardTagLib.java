/*
 * Reads a tag library descriptor from an XML stream and builds a TagInfo for each tag. For each
 * tag it loads the handler class and matches attributes to the handler's bean setters. It then
 * generates scriptlet source text for each use of a tag on a page. The constructor must run first:
 * it parses and validates the descriptor, and it sets up the stack of declared scripting variables
 * in the JspContext. processTag emits the whole block for a tag with no body. processStartTag
 * leaves braces open, and a later processEndTag with the same tag name must close them. The start
 * and end calls are paired through a stack of ContextHelper objects kept in the same JspContext.
 */
package weblogic.servlet.jsp;

import com.sun.java.util.collections.Iterator;
import com.sun.java.util.collections.List;

import java.beans.BeanInfo;
import java.beans.Beans;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Stack;

import javax.servlet.jsp.tagext.TagAttributeInfo;
import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.TagInfo;
import javax.servlet.jsp.tagext.TagLibraryInfo;
import javax.servlet.jsp.tagext.VariableInfo;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import weblogic.servlet.jsp.stdtag.Attribute;
import weblogic.servlet.jsp.stdtag.Tag;
import weblogic.servlet.jsp.stdtag.Taglib;
import weblogic.servlet.jsp.stdtag.TaglibParser;
import weblogic.utils.UnsyncHashtable;
import weblogic.utils.UnsyncStringBuffer;
import weblogic.xml.dtdc.DataElement;
import weblogic.xml.dtdc.Handler;
import weblogic.xml.dtdc.XmlElement;

/**
 * StandardTagLib represents a custom tag library.
 * @see weblogic.servlet.jsp.TagLib
 */
public class StandardTagLib extends TagLibraryInfo implements TagLib {
  /**
   * Key under which the JspContext holds a Stack of ContextHelper, one per open start tag;
   * genericStartBegin pushes onto it when called with context true, and processEndTag pops from
   * it.
   */
  private static final String VAR_CONTEXT_NAME  = "_jsp.taglib.varcontext";
  /**
   * Key for the Stack of Scope objects that records which scripting variables have been declared;
   * initializeVarStack creates it, and getScopeStack throws an Error if it is missing or empty.
   */
  private static final String DECLARED_VARS_NAME  = "_jsp.taglib.declared";
  
  /**
   * The highest descriptor JSP version accepted; processVersionElements compares against it as a
   * String, so "1.0" passes and "1.2" is rejected.
   */
  private static final String JSP_VERSION = "1.1";
  
  /**
   * Writes a prefixed diagnostic line to standard error.
   */
  static void log(String s) {
    System.err.println("*StdTagLib: " + s);
  }
    
  /**
   * Always throws, adding the library uri to the message; code after a call to it is not reached.
   */
  private void jspException(String s) throws JspException {
    throw new JspException("Error in tag library at: '" + uri + "': " + s);
  }
  
  /**
   * Turns every tag element of the parsed descriptor into a MyTagInfo in tagtable, then copies the
   * table's values into the inherited tags array that getTI searches.
   */
  private void processTagElements(ClassLoader cl)
    throws SAXException, JspException {
    
    List l = taglib.getTagElements();
    Iterator i = l.iterator();
    int count = 0;
    while (i.hasNext()) {
      Tag tag = (Tag)i.next();
      processTag(tag, cl);
      count++;
    }
    // A descriptor whose tags all fail throws from processTag instead; this branch covers a
    // descriptor that has no tag elements at all.
    if (count == 0) {
      jspException("Tag Library Descriptor '" + uri +"' contains no Tag descriptions");
    }
      
    //assert: tagtable has a MyTagInfo for all the TLD tag descriptions
    //copy into the tags field
    this.tags = new javax.servlet.jsp.tagext.TagInfo[tagtable.size()];
    // The array follows the table's key enumeration order, not the order of the descriptor, and it
    // holds one entry per distinct tag name.
    Enumeration e = tagtable.keys();
    int j = 0;
    while(e.hasMoreElements()) {
      this.tags[j++] = (TagInfo)tagtable.get(e.nextElement());
    }
  }

  /** Return the trimmed character data of the first DataElement within an
   * XmlElement, or null if there is none or it is blank.
   */
  private String getPCData(XmlElement ek) throws JspException {
    // Only the first data element is read, and any others are ignored; a blank value gives null,
    // so callers treat blank text the same as an absent value.
    Iterator it = ek.getDataElements().iterator();
    if (!it.hasNext()) return null;
    
    DataElement de = (DataElement) it.next();
    String s = de.getValue().trim();
    if (s.length()==0) return null;
    return s;
  }

  
  //only the setter methods matching the TLD attributes are looked up,
  //not fields of the tag handler class

  private void processTag(Tag tagElt, ClassLoader cl)
    throws SAXException, JspException {
    String tagName = null;
    String tagClassName = null;
    String bodyContent = null;
    BeanInfo beanInfo = null;
    // Set by introspection below, and later copied into MyTagInfo.isBodyTag; it decides which
    // body-evaluation code is generated.
    boolean isBody = false;
    TagExtraInfo tExI = null;

    // A missing name element throws inside getTagName; a name element that is present but blank
    // returns null and is reported here.
    if ((tagName=getTagName(tagElt))==null)
      jspException("the <name> attribute of a <tag> description "+
                   "may not be empty");
    if ((tagClassName=getTagClassName(tagElt))==null)
      jspException("the <tagclass> attribute of a <tag> description "+
                   "may not be empty");
    
    
    // allow no teiclass element, in which case variable exposure not
    // defined by tld
    String teiClassName = getTagExtraInfoClassName(tagElt);
    // Without a teiclass, tExI stays null, and the code that declares and syncs variables emits
    // nothing for this tag.
    if (teiClassName != null) {
      try {
        // Loads and instantiates the class through the given loader; the ClassCastException comes
        // from the cast when the object is not a TagExtraInfo.
        tExI = (TagExtraInfo)Beans.instantiate(cl, teiClassName);
      } catch (ClassNotFoundException ex) {
        jspException("For tag '" + tagName + "', " + "cannot load extra " +
                     "info class '" + teiClassName + "'");
      } catch (ClassCastException ex) {
        jspException("For tag '" + tagName + "', " + "extra info class '" + 
                     teiClassName + "' does not extend " + 
                     "javax.servlet.jsp.tagext.TagExtraInfo");
      } catch (IOException ex) {
        jspException("For tag '" + tagName + "', " + "cannot load extra " + 
                     "info class '" + teiClassName + "': " + ex);
      }
    }

    // ok if null bodycontent, but convert to JSP...
    if ((bodyContent=getTagBodyContent(tagElt))==null)
      bodyContent = "JSP";


    //get the Class object for this tag handler class
    Class tagClass = null;
    try {
      // A null loader falls back to Class.forName, which resolves against this class's own loader.
      if (cl == null) {
        tagClass = Class.forName(tagClassName);
      } else {
        tagClass = cl.loadClass(tagClassName);
      }

    } catch (java.lang.ClassNotFoundException e) {
      jspException("cannot find tag class: '" + tagClassName + "'");
    }
    
    //use java bean introspection on the tag handler class
    //to get its (1) attributes and (2) whether it is a BodyTag
    try {
      //let introspection stop at java.lang.Object, so we don't get
      //a bunch of properties defined by java.lang.Object, like "class"
      beanInfo = Introspector.getBeanInfo(tagClass, Object.class);
      // BodyTag extends Tag, so a class that implements BodyTag needs no second check; any other
      // class must at least implement Tag.
      isBody = BeanUtils.implementsInterface(tagClass, "javax.servlet.jsp.tagext.BodyTag");
      //make sure it's either a Tag or a BodyTag
      if (!isBody) 
        if (!BeanUtils.implementsInterface(tagClass, "javax.servlet.jsp.tagext.Tag"))
          jspException("class " + tagClass.getName() + " doesn't implement javax.servlet.jsp.tagext.Tag");
      
    } catch (Exception e) {
      jspException("error introspecting class: '" + tagClassName + "': " + e);
    }

    //grab all the attribute subelements
    List attElements = tagElt.getAttributeElements();
    Iterator i = attElements.iterator();
    //tie each attribute specified in the TLD (stored in DOM elements)
    //to both (1) the setter method of the matching bean property of
    //the tag handler class, found by java bean introspection, and
    //(2) an implementor of the TagAttributeInfo interface, to keep
    //with JSP 1.1's TLD APIs
    UnsyncHashtable attTable = new UnsyncHashtable();
    // First pass: each attribute declared in the descriptor must map to a bean property whose
    // setter takes one parameter; if not, the whole library fails to load.
    while (i.hasNext()) {
      String name = null;
      boolean isRequired = false;
      boolean isRtValue = false;
      Class type = null;
      PropertyDescriptor pd = null;
      Attribute att = (Attribute) i.next();
      if ((name=getAttributeName(att))==null)
        jspException("the <name> attribute of an <attribute> description may not be empty");
      // Names are stored in lower case, for example "maxRows" becomes "maxrows"; genericStartBegin
      // lower-cases the attribute names from the page so that they match.
      name = name.toLowerCase();
      isRequired = getAttributeRequired(att);
      isRtValue = getAttributeRtValue(att);
      // getPD matches case-insensitively, so "maxrows" still finds the bean property "maxRows".
      pd = getPD(beanInfo, name);
      if (pd == null) {
        jspException("The Tag class '" + tagClassName + "' has no setter method " + 
                     " corresponding to TLD declared attribute '" + name + "', " +
                     "(JSP 1.1 spec, 5.4.1)");
      }
      //pd isn't null here, since this was already checked above
      if (pd.getWriteMethod() == null)
        jspException("There is no setter method for property '" + name + "', for Tag class '" + tagClassName + "'");

      Class[] params = pd.getWriteMethod().getParameterTypes();
      //did the setter method take exactly one parameter?
      if (params == null || params.length != 1)
        jspException("The setter method for property '" + name + "', for Tag class '" + tagClassName + "' doesn't take one parameter");
        
      // The setter's parameter type becomes the attribute's type, and it decides how a literal
      // value is converted in addAllSetters.
      type = params[0];
      boolean isStringConvertible = BeanUtils.isStringConvertible(type);
      
      //put in table
      attTable.put(name, new MyAttInfo(name, isRequired, isRtValue, type, pd, isStringConvertible));
    }

    //add every other writable bean property as an optional attribute
    PropertyDescriptor[]  descriptors = beanInfo.getPropertyDescriptors();
    // Second pass: each writable bean property not named in the descriptor is added as an optional
    // attribute that is not a runtime expression. For example, an undeclared setColor(String)
    // yields the attribute "color".
    for (int j=0; descriptors!=null && j<descriptors.length; j++) {
      // Lower-casing here matches the keys from the first pass, so the check below skips
      // properties the descriptor already declared.
      String name = descriptors[j].getName().toLowerCase();
      //skip attributes described in the TLD
      if(attTable.get(name)!=null) continue;
      //only properties with a setter method
      if (descriptors[j].getWriteMethod()==null) continue;
      
      boolean isRequired = false;
      boolean isRtValue = false;
      
      // Unlike in the first pass, a setter that does not take exactly one parameter is skipped
      // silently rather than reported.
      Class[] params = descriptors[j].getWriteMethod().getParameterTypes();
      //did the setter method take exactly one parameter?
      if (params == null || params.length != 1)
        continue;
        
      Class type = params[0];
      boolean isStringConvertible = BeanUtils.isStringConvertible(type);
      
      //put in table
      attTable.put(name, new MyAttInfo(name, isRequired, isRtValue, type, descriptors[j], isStringConvertible));
    }



    
    //put all the attributes into an array
    TagAttributeInfo[] attInfos = new TagAttributeInfo[attTable.size()];
    int k = 0;
    // The attribute array follows the hashtable's enumeration order, not the declaration order.
    Enumeration e = attTable.keys();
    while(e.hasMoreElements())
      attInfos[k++] = (TagAttributeInfo)attTable.get(e.nextElement());

    
    //make a MyTI out of the accumulated information, and put in
    //the big table for storing MyTIs for this TLD
    MyTagInfo myTI = new MyTagInfo(tagName, tagClassName, bodyContent,
                                   getTagInfo(tagElt), this, tExI, attInfos);
    // Set after construction because the TagInfo constructor has no parameter for it.
    myTI.isBodyTag = isBody;
    // Keyed by the tag name as written; a later tag with the same name replaces the earlier one.
    this.tagtable.put(tagName, myTI);    
    return;
  }
    
  /**
   * Returns the first property whose name equals the given name, ignoring case, or null if none
   * does.
   */
  private PropertyDescriptor getPD(BeanInfo beanInfo, String name) 
    throws JspException {
    //find the property descriptor corresponding to the given property name,
    //ignoring case
    PropertyDescriptor[] pd = beanInfo.getPropertyDescriptors();
    for(int i=0; i < pd.length; i++) {
      if (name.equalsIgnoreCase(pd[i].getName()))
        return pd[i];
    }
    return null;
  }


  /**
   * Linear, case-sensitive search of the tags array filled in by processTagElements; an unknown
   * name throws, so the final return is never reached.
   */
  private MyTagInfo getTI(String tagName) throws JspException {
    for(int i=0; tags!=null && i<tags.length; i++)
      if (tagName.equals(tags[i].getTagName()))
        return (MyTagInfo)tags[i];
    jspException("no handler for tagname='" + tagName + "'");
    return null;
  }
  
  /**
   * Makes a Java identifier from a dotted name; for example "a.b.T.0" becomes "_a_b_T_0".
   */
  private String name2varname(String s) {
    s = "_" + s;
    return s.replace('.', '_');
  }
  
  /**
   * Keeps a per-name counter in the JspContext under the name itself, returns the current count,
   * then increments it. The first call for "int" gives "_int_0" and the second gives "_int_1", so
   * generated variables in one page never clash.
   */
  private String nextVarName(String name, JspContext jc) {
    Integer i = (Integer)jc.getAttribute(name);    
    if (i==null) i = new Integer(0);
    jc.setAttribute(name, new Integer(i.intValue()+1));
    return name2varname(name + "." + i.intValue());
  }


  /**
   * Create a TagData from a Hashtable. Every attribute name
   * is also made available in lower case.
   */
  private TagData makeTagData(Hashtable atts) {
    //make a copy of the atts, because setAttribute() below writes
    //into the table the TagData wraps
    Hashtable copy = (Hashtable)atts.clone();
    // The TagData wraps the copy, so the setAttribute calls below never change the caller's table
    // or the table being enumerated.
    TagData td = new TagData(copy);

    // For example, {"MaxRows": "5"} yields a TagData that answers both "MaxRows" and "maxrows".
    Enumeration e = atts.keys();
    while(e.hasMoreElements()) {
      String key = (String)e.nextElement();
      Object value = atts.get(key);
      key = key.toLowerCase();
      //add the lower case key unless it is already present
      if (td.getAttribute(key)==null)
        td.setAttribute(key, value);
    }
    return td;
  }
  

  /**
   * props has lower-cased keys and is used for the required check; origprops keeps the page's case
   * and is passed to the TagExtraInfo.
   */
  private void verifyAttributes(TagInfo tI, Properties props, Properties origprops)
    throws JspException {
    TagAttributeInfo[] tAtts = tI.getAttributes();
    for(int i=0; tAtts!=null && i<tAtts.length; i++) {
      if (tAtts[i].isRequired()) {
        // Attribute names are already lower case, so lower-casing here only matters for a TagInfo
        // not built by processTag.
        if (props.get(tAtts[i].getName().toLowerCase())==null)
          jspException("required attribute '" + tAtts[i].getName() + "' not specified for tag '" + tI.getTagName() + "'");
      }
    }
    // The tag's own TagExtraInfo may veto the attribute combination; without one, only the
    // required check applies.
    TagExtraInfo tEI = tI.getTagExtraInfo();
    if (tEI!=null && !tEI.isValid(makeTagData(origprops)))
      jspException("extra info class " + tEI.getClass().getName() + " rejected the attributes for this instance of tag " + tI.getTagName());
  }  
  
  /**
   * Creates the stack lazily on the first start tag of the page.
   */
  private void pushVarContext(ContextHelper ch, JspContext jc) {
    Stack s = (Stack)jc.getAttribute(VAR_CONTEXT_NAME);
    if (s==null) {
      s = new Stack();
      jc.setAttribute(VAR_CONTEXT_NAME, s);
    }
    s.push(ch);
  }

  /**
   * Called only for end tags; a close with no open start tag throws instead of popping an empty
   * stack.
   */
  private ContextHelper popVarContext(JspContext jc) throws JspException {
    Stack s = (Stack)jc.getAttribute(VAR_CONTEXT_NAME);
    if (s==null || s.isEmpty()) 
      jspException("close tag appears to be invalid, no matching open tag");
    return (ContextHelper)s.pop();
  }
  
  /**
   * Returns the literal text "null" at top level, so the generated call is setParent(null). Tags
   * handled by processTag are never pushed, so only an open start tag can become a parent.
   */
  private String getParentVarName(JspContext jc) {
    Stack s = (Stack)jc.getAttribute(VAR_CONTEXT_NAME);
    if (s==null || s.isEmpty()) 
      return "null";
    
    ContextHelper ch = (ContextHelper)s.peek();
    return ch.varName;
  }


  /**
   * For each variable of the given scope, emits an assignment that reads the value back from a
   * pageContext attribute with a cast. The VariableInfo list is recomputed from the attributes on
   * every call.
   */
  private void syncTagExtra(MyTagInfo tI, int when, UnsyncStringBuffer sb, JspContext jc, Hashtable attributes) {
    TagExtraInfo tEI = tI.getTagExtraInfo();
    if (tEI == null) 
      return;

    VariableInfo[] varInfos = tEI.getVariableInfo(makeTagData(attributes));
    if (varInfos==null) return;
    for(int i=0; i<varInfos.length; i++) {
      // Only variables of the requested scope are synced: AT_BEGIN, NESTED or AT_END.
      if (when == varInfos[i].getScope()) {
        sb.append(varInfos[i].getVarName() + " = (" +
                  varInfos[i].getClassName() +
                  ")pageContext.getAttribute(\"" + 
                  varInfos[i].getVarName() + "\");\n");
      }
    }
  }


  /**
   * Emits "Type name = null;" for each variable of the given scope that asks to be declared and is
   * not yet visible, and records it in the current Scope. Redeclaring the same name with another
   * type throws; redeclaring it with the same type emits nothing.
   */
  private void declareTagExtra(MyTagInfo tI, int when, UnsyncStringBuffer sb, JspContext jc, Hashtable attributes)
    throws JspException {
    TagExtraInfo tEI = tI.getTagExtraInfo();
    if (tEI == null) 
      return;

    VariableInfo[] varInfos = tEI.getVariableInfo(makeTagData(attributes));
    if (varInfos==null) return;
    for(int i=0; i<varInfos.length; i++) {

      if (when == varInfos[i].getScope() ) {
        if (varInfos[i].getDeclare()){
          // Searches every scope on the stack, not only the current one, so a variable declared by
          // an outer tag counts as already declared.
          String s = getVisibleVariableType(jc, varInfos[i].getVarName());
          if (s!=null) {
            if (!varInfos[i].getClassName().equals(s))
              jspException("variable '" + varInfos[i].getVarName() + "' previously declared as type " + s + ", now declared as type " + varInfos[i].getClassName());
          } else {
            sb.append(varInfos[i].getClassName() + " "
                      + varInfos[i].getVarName() + " = null;"
                      + "\n");
            // The record goes into the top Scope, so the name stays visible until that scope is
            // popped.
            addVarToScope(jc, varInfos[i].getVarName(),
                          varInfos[i].getClassName());
          }
        }
      }
    }
  }
  
  /**
   * Common first part of the code for both an empty tag and a start tag. It opens "<%" and an
   * outer try that the caller or processEndTag must close. When context is true, it also records
   * the tag so that processEndTag can finish it.
   */
  private ArgHelper genericStartBegin(String tagName, Properties atts, JspContext jc, boolean context)
    throws JspExtensionException {

    // The attributes in their original case are kept for the TagExtraInfo and for
    // ContextHelper.tagAtts.
    Properties origAtts = atts;
    //attribute names are looked up in lower case, so make a copy
    //of the attributes with lower case names
    Properties lowerAtts = new Properties();
    Enumeration e = atts.keys();
    while (e.hasMoreElements()) {
      String attname = (String)e.nextElement();
      String attv = atts.getProperty(attname);
      // If two names differ only in case, whichever the enumeration reaches last wins.
      lowerAtts.put(attname.toLowerCase(), attv);
    }
    atts = lowerAtts;

    ArgHelper ah = new ArgHelper();
    MyTagInfo ti = getTI(tagName);
    verifyAttributes(ti, atts, origAtts);

    UnsyncStringBuffer sb = ah.sb;
    sb.append("<% // begin " + tagName + " custom tag block...\n");
    // The handler variable is named after the class, for example the first "a.b.T" on the page
    // becomes "_a_b_T_0".
    String varName = nextVarName(ti.getTagClassName(), jc);
    // Declared outside the try and set to null, so the generated finally block can test it before
    // calling release.
    sb.append(ti.getTagClassName() + " " + varName + " = null;\n");
    sb.append("/*** declare AT_BEGIN TagExtra Vars here ***/\n");
    // AT_BEGIN variables are declared before the try, so they are still in scope after the
    // generated block closes.
    declareTagExtra(ti, VariableInfo.AT_BEGIN, sb, jc, origAtts);
    sb.append("try { // begin instantiate/release try/catch/finally block...\n");
    sb.append(varName + " = new " + ti.getTagClassName() + "();\n");
    sb.append(varName + ".setPageContext(pageContext);\n");
    // Must run while the stack still holds the enclosing tag, that is before this tag is pushed
    // below.
    sb.append(varName + ".setParent(" + getParentVarName(jc) + ");\n");
    addAllSetters(ti, atts, varName, sb);

    // Holds the doStartTag result; the body code tests it, and processTag reuses it for the
    // doEndTag result.
    String intVarName = nextVarName("int", jc);
    sb.append("int " + intVarName + " = " + varName + ".doStartTag();\n");
    // The generated code rejects, at request time, the start return code that is not allowed for
    // this kind of handler.
    if (ti.isBodyTag) {
      sb.append("if (" + intVarName + " == Tag.EVAL_BODY_INCLUDE) {\n");      
      sb.append("throw new JspTagException(\"Since tag class " + ti.getTagClassName() + " implements BodyTag, it cannot return Tag.EVAL_BODY_INCLUDE\");\n}\n");
    } else {
      sb.append("if (" + intVarName + " == BodyTag.EVAL_BODY_TAG) {\n");      
      sb.append("throw new JspTagException(\"Since tag class " + ti.getTagClassName() + " does not implements BodyTag, it cannot return BodyTag.EVAL_BODY_TAG\");\n}\n");
    }
    
    sb.append("/*** sync AT_BEGIN TagExtra Vars here ***/\n");
    // Placed after doStartTag, so AT_BEGIN variables pick up the values the handler stored in
    // pageContext.
    syncTagExtra(ti, VariableInfo.AT_BEGIN, sb, jc, origAtts);
    ah.ti = ti;
    ah.varName = varName;
    ah.intVarName = intVarName;
    if (context) {
      ContextHelper ch = new ContextHelper();
      ch.tagName = tagName;
      ch.varName = varName;
      ch.intVarName = intVarName;
      // The end tag's own attributes are not used; processEndTag re-evaluates the TagExtraInfo
      // with these.
      ch.tagAtts = origAtts;
      pushVarContext(ch, jc);
    }
    return ah;
  }

  /**
   * Generates the complete block for a tag with no body in one string, from handler creation to
   * release, with no entry left on the context stack.
   */
  public String processTag(String tagName, Properties atts, JspContext jc) throws JspExtensionException {
    ArgHelper ah = genericStartBegin(tagName, atts, jc, false);
    UnsyncStringBuffer sb = ah.sb;
    MyTagInfo ti = ah.ti;
    String intVarName = ah.intVarName;
    String varName = ah.varName;
    
    // A body tag still runs doInitBody and the doAfterBody loop, even though the body is empty.
    if (ti.isBodyTag) {
      // A body is pushed only when doStartTag did not return EVAL_BODY_INCLUDE; the finally block
      // pops under the same test, so the body stack stays balanced.
      sb.append("if (" + ah.intVarName + " != Tag.EVAL_BODY_INCLUDE) {\n");
      sb.append("out = pageContext.pushBody();\n" + ah.varName + ".setBodyContent((BodyContent)out);\n}\n");
      
      sb.append("try { // begin pushBody try/finally \n");
      sb.append(ah.varName + ".doInitBody();\n");
      sb.append("do {\n");
      //since body is empty, nothing goes here...
      sb.append("// nothing to do, no body...\n");      
      sb.append("} while (" + varName + ".doAfterBody() == BodyTag.EVAL_BODY_TAG);\n");
      sb.append("} finally { // end pushBody try/finally\n");
      sb.append("if (" + intVarName + " != Tag.EVAL_BODY_INCLUDE)\n");
      sb.append("out = pageContext.popBody();\n}// close popBody() finally block\n");
    }

    sb.append(intVarName + " = " + varName + ".doEndTag();\n");
    // SKIP_PAGE makes the generated page method return at once.
    sb.append("if (" + intVarName + " == Tag.SKIP_PAGE) return; \n");
    // Each catch gets a fresh variable name, so nested generated blocks do not reuse an
    // identifier.
    String exceptionVarName = nextVarName("java.lang.Exception", jc);
    sb.append("} catch (java.lang.Exception " + exceptionVarName + ") { // instantiate/release try/catch/finally\n");    
    sb.append("throw new ServletException(\"runtime failure in custom tag '" + tagName + "'\", " + exceptionVarName + ");\n");
    // The null test covers a failure before the handler was assigned, such as an exception in its
    // constructor.
    sb.append("} finally { // instantiate/release try/catch/finally block\n" + "if (" + varName +" != null) ");

    sb.append(varName);
    sb.append(".release();\n}");

    sb.append("/*** sync AT_BEGIN TagExtra Vars here ***/\n");
    // Synced again after release, so code after the tag sees the final values; AT_END variables
    // are declared only here, because they exist only after the tag.
    syncTagExtra(getTI(tagName), VariableInfo.AT_BEGIN, sb, jc, atts);
    sb.append("/*** declare & sync AT_END TagExtra Vars here ***/\n");
    declareTagExtra(getTI(tagName), VariableInfo.AT_END, sb, jc, atts);
    syncTagExtra(getTI(tagName), VariableInfo.AT_END, sb, jc, atts);
    sb.append("%>");
    return sb.toString();
  }

  /**
   * Leaves open in the generated code the outer try, the "!SKIP_BODY" block and, for a body tag,
   * the pushBody try and the do loop; the matching processEndTag closes them in reverse order.
   */
  public String processStartTag(String tagName, Properties atts, JspContext jc)
    throws JspExtensionException {
    ArgHelper ah = genericStartBegin(tagName, atts, jc, true);
    MyTagInfo ti = ah.ti;
    
    // A start tag implies a body, so a tag declared with bodycontent "empty" is rejected here.
    if ("empty".equalsIgnoreCase(ti.getBodyContent()))
      jspException("The TLD description for tag '" + ti.getTagName() + "' requires that the body be empty.");
    
    UnsyncStringBuffer sb = ah.sb;
    sb.append("if (" + ah.intVarName + " != Tag.SKIP_BODY) { // begin !SKIP_BODY...\n");
    // Scope for the tag's body; processEndTag pops it after the outer block closes.
    pushScope(jc, ti.getTagName());
    if (ti.isBodyTag) {
      sb.append("if (" + ah.intVarName + " != Tag.EVAL_BODY_INCLUDE) {\n");      
      sb.append("out = pageContext.pushBody();\n" + ah.varName + ".setBodyContent((BodyContent)out);\n}\n");
      sb.append("try { // begin pushBody try/finally \n");
      sb.append(ah.varName + ".doInitBody();\n");
      sb.append("do {\n");
      sb.append("/*** declare & sync NESTED TagExtra Vars here ***/\n");
      // NESTED variables are declared inside the loop but recorded in the tag's scope, pushed just
      // above. A tag that is not a body tag gets no NESTED declarations or syncs.
      declareTagExtra(ti, VariableInfo.NESTED, sb, jc, atts);

      // A second scope, with a suffixed name, for the inside of the loop; processEndTag pops it
      // when it closes the loop of a body tag.
      pushScope(jc, ti.getTagName() + "_/:/nested_body!");
      // Emitted at the top of the loop, so each pass sees the values the handler last stored.
      syncTagExtra(ti, VariableInfo.NESTED, sb, jc, atts);
    }
    sb.append("%>");
    return sb.toString();
  }

  /**
   * Closes the blocks left open by the matching processStartTag, in reverse order, and then
   * handles the AT_END and AT_BEGIN variables.
   */
  public String processEndTag(String tagName, Properties atts, JspContext jc)
    throws JspExtensionException {
    ContextHelper ch = popVarContext(jc);
    // Case-sensitive: a start tag named "x:a" must be closed by exactly "x:a".
    if (!tagName.equals(ch.tagName)) {
      jspException("wrong close tag: opening was '" + ch.tagName + 
                   "' close now is '" + tagName + "'");
    }
    UnsyncStringBuffer sb = new UnsyncStringBuffer();
    String varName = ch.varName;
    String intVarName = ch.intVarName;
    MyTagInfo ti = getTI(tagName);
    
    sb.append("<%\n");
    // Mirrors the body-tag branch of processStartTag: closes the do loop and the pushBody try, and
    // drops the inner loop scope.
    if (ti.isBodyTag) {
      sb.append("} while (" + varName +
                ".doAfterBody() == BodyTag.EVAL_BODY_TAG);\n");
      sb.append("} finally { // end pushBody try/finally\n");
      sb.append("if (" + intVarName + " != Tag.EVAL_BODY_INCLUDE)\n");
      sb.append("out = pageContext.popBody();\n}\n");
      popScope(jc);
    }
    sb.append("} // end !SKIP_BODY\n");
    // Unlike processTag, the doEndTag result is not stored in a variable.
    sb.append("if (" + varName + ".doEndTag() == Tag.SKIP_PAGE) return;\n");
    String exceptionVarName = nextVarName("java.lang.Exception", jc);
    sb.append("} catch (java.lang.Exception " + exceptionVarName + ") { // instantiate/release try/catch/finally\n");    
    sb.append("throw new ServletException(\"runtime failure in custom tag '" + tagName + "'\", " + exceptionVarName + ");\n");

    sb.append("} finally { // instantiate/release try/catch/finally block...\n");
    sb.append("if (" + varName +" != null) " + varName + ".release();\n");
    sb.append("}\n");
    sb.append("//end " + tagName + " custom....\n");
    // Pops the tag's scope, so NESTED variables become invisible, and AT_END variables declared
    // next go into the enclosing scope.
    popScope(jc);
    sb.append("/*** declare & sync AT_END TagExtra Vars here ***/\n");
    // Uses the start tag's saved attributes, so the TagExtraInfo sees the same input as it did at
    // the start.
    declareTagExtra(ti, VariableInfo.AT_END, sb, jc, ch.tagAtts);
    syncTagExtra(ti, VariableInfo.AT_END, sb, jc, ch.tagAtts);
    sb.append("/*** sync AT_BEGIN TagExtra Vars here ***/\n");
    syncTagExtra(ti, VariableInfo.AT_BEGIN, sb, jc, ch.tagAtts);
    sb.append("%>");
    return sb.toString();
  }
  
  
  /**
   * Emits one setter call for each page attribute (the keys are already lower case) that matches a
   * known attribute of the tag. Unknown attributes are skipped without an error, after
   * verifyAttributes has already run.
   */
  private void addAllSetters(MyTagInfo ti, Properties atts, String varName,
                             UnsyncStringBuffer sb) throws JspException {
    Enumeration e = atts.keys();
    while (e.hasMoreElements()) {
      String attname = (String)e.nextElement();
      String val = atts.getProperty(attname);
      MyAttInfo ai = ti.getAttInfo(attname);
      if (ai == null) continue; 
      
      sb.append(varName);
      sb.append('.');
      // The setter name comes from the bean property, so the emitted call matches the handler
      // class exactly.
      sb.append(ai.pd.getWriteMethod().getName());
      sb.append('(');
      if (ai.canBeRequestTime()) {
        int length = val.length();
        // "length > 5" requires at least one character between the delimiters: "<%=x%>" emits x,
        // while "<%=%>" falls through to literal conversion.
        if (val.startsWith("<%=") && val.endsWith("%>") && length > 5) {
          String sub = val.substring(0, length-2); //cut ending "%>"
          // For example "<%= count+1 %>" is emitted as "count+1".
          sub = sub.substring(3).trim();
          sb.append(sub);
        }
        else if (!ai.isStringConvertible)
          jspException("for tag '" + ti.getTagName() + "', property '" +
                       ai.getName() + "' of tag handler class '"
                       + ti.getTagClassName() + "', the property value must " +
                       "be a runtime expression \"&lt;%=...%&gt;\", since we cannot "+
                       "do an automatic convertion from \"" + val + "\" to type '" + ai.type.getName()
                       + "'");
        else
          sb.append(BeanUtils.convert(ai.type, "\"" + val + "\""));
      } else {
        
        // Without rtexprvalue, a value shaped like "<%=...%>" is treated as plain literal text.
        if (!ai.isStringConvertible)
          jspException("for tag '" + ti.getTagName() + "', property '" +
                       ai.getName() + "' of tag handler class '"
                       + ti.getTagClassName() + "', the property value must " +
                       "be a runtime expression \"&lt;%=...%&gt;\", since we cannot "+
                       "do an automatic convertion from \"" + val + "\" to type '" + ai.type.getName()
                       + "'");
        
        else sb.append(BeanUtils.convert(ai.type, "\"" + val + "\""));
      }
      sb.append(");\n");
    }
  }
  
  
  
  ///////////////////////////////////////////////////////////
  //
  ///////  STUFF FOR READING IN/PROCESSING THE TLD FILE
  //
  ///////////////////////////////////////////////////////////

  private String getAttributeName(Attribute ai) throws JspException {
    // Exactly one name element is allowed; zero or several throw, and a blank name returns null
    // for the caller to report.
    Iterator i = ai.getNameElements().iterator();
    if (!i.hasNext())
      jspException("<attribute> description in TLD has no <name> element");
    XmlElement ek = (XmlElement) i.next();
    if (i.hasNext())
      jspException("<attribute> description in TLD defines <name> element multiple times");
    return getPCData(ek);
  }

  private String getTagClassName(Tag ti) throws JspException {
    Iterator i = ti.getTagclassElements().iterator();
    if (!i.hasNext())
      jspException("<tag> description in TLD has no <tagclass> element");
    XmlElement ek = (XmlElement) i.next();
    if (i.hasNext())
      jspException("<tag> description in TLD defines <tagclass> element multiple times");
    return getPCData(ek);
  }

  /**
   * With no info element, info becomes ""; an info element whose text is blank gives null.
   */
  private void processInfoElements() throws SAXException,JspException {
    Iterator i = taglib.getInfoElements().iterator();
    if (i.hasNext())
      info = getPCData((XmlElement) i.next());
    else
      info = "";
  }
    
  /**
   * The constructor does not call this method; uri keeps the value passed to the superclass
   * constructor.
   */
  private void processUriElements() throws
                                    SAXException, 
                                    JspException {
    //the uri is taken from the constructor argument, not from the TLD
  }
  
  /**
   * Only the first shortname element is read; without one, the field stays as the superclass left
   * it.
   */
  private void processShortnameElements() throws
                                          SAXException,
                                          JspException {
    Iterator i = taglib.getShortnameElements().iterator();
    if (i.hasNext()) 
      shortname = getPCData((XmlElement)i.next());
  }

  /**
   * Same rule as shortname: first element only, blank text gives null.
   */
  private void processTlibVersionElements() throws
                                            SAXException,
                                            JspException {
    Iterator i = taglib.getTlibversionElements().iterator();
    if (i.hasNext())
      tlibversion = getPCData((XmlElement)i.next());
  }

  private void processVersionElements() throws
                                        SAXException,
                                        JspException {
    Iterator i = taglib.getJspversionElements().iterator();
    if (i.hasNext())
      jspversion = getPCData((XmlElement)i.next());
 
    //default to "1.1" when the version is missing or blank
    if (jspversion==null || (jspversion = jspversion.trim()).length()==0)
      jspversion = JSP_VERSION; //"1.1"
    
    // A string comparison, not a numeric one: "1.0" passes, while "1.2" and "1.10" compare greater
    // than "1.1" and are rejected.
    if (jspversion.compareTo(JSP_VERSION) > 0) 
      jspException("incompatible version: taglib requires version '" +
                   jspversion + "', this implementation is version '" + JSP_VERSION + "'");
  }

  private String getTagName(Tag ti) throws JspException {
    Iterator i = ti.getNameElements().iterator();
    if (!i.hasNext()) 
      jspException("<tag> description in TLD has no <name> element");
    XmlElement ek = (XmlElement)i.next();
    if (i.hasNext())
      jspException("<tag> description in TLD defines <name> element multiple times");
    return getPCData(ek);
  }

  /**
   * Returns null when the element is absent, empty or blank, and processTag turns null into "JSP".
   * The three allowed values are matched ignoring case, but the text is returned as written.
   */
  private String getTagBodyContent(Tag ti) throws JspException {
    Iterator i = ti.getBodycontentElements().iterator();
    if (!i.hasNext()) 
      return null;
    XmlElement ek = (XmlElement)i.next();
    if (i.hasNext())
      jspException("<tag> description in TLD defines <bodycontent> element multiple times");
    if (ek.isEmpty()) 
      return null; 
    String s = getPCData(ek);
    if (s == null) 
      return null;
    
    if (!s.equalsIgnoreCase("tagdependent") &&
        !s.equalsIgnoreCase("JSP") &&
        !s.equalsIgnoreCase("empty"))
      jspException("illegal value for <bodycontent>: '" + s + "'");
    
    return s;
  }

  /**
   * Several info elements are allowed; the first wins.
   */
  private String getTagInfo(Tag ti) throws JspException {
    Iterator i = ti.getInfoElements().iterator();
    if (!i.hasNext()) 
      return null;
    XmlElement ek = (XmlElement)i.next();
    //ignore multiply specified infos: just take the first one
    return getPCData(ek);
  }

  /**
   * Optional; two teiclass elements in one tag are an error.
   */
  private String getTagExtraInfoClassName(Tag ti) throws JspException {
    Iterator i = ti.getTeiclassElements().iterator();
    if (!i.hasNext()) 
      return null;
    XmlElement ek = (XmlElement)i.next();
    if (i.hasNext()) 
      jspException("<tag> description in TLD defines <teiclass> element multiple times");
    return getPCData(ek);
  }

  /**
   * Only "true" or "yes", in any case, mean required; any other text, blank included, means
   * optional.
   */
  private boolean getAttributeRequired(Attribute ai) throws JspException {
    Iterator i = ai.getRequiredElements().iterator();
    if (!i.hasNext()) 
      return false;
    XmlElement ek = (XmlElement)i.next();
    if (i.hasNext()) 
      jspException("<attribute> description in TLD defines <required> element multiple times");
    String s = getPCData(ek);
    return (("true".equalsIgnoreCase(s) || "yes".equalsIgnoreCase(s)));
  }

  /**
   * Same rule as required: only "true" or "yes" allow a runtime expression.
   */
  private boolean getAttributeRtValue(Attribute ai) throws JspException {
    Iterator i = ai.getRtexprvalueElements().iterator();
    if (!i.hasNext()) 
      return false;
    XmlElement ek = (XmlElement)i.next();
    if (i.hasNext()) 
      jspException("<attribute> description in TLD defines <rtexprvalue> element multiple times");
    String s = getPCData(ek);
    return (("true".equalsIgnoreCase(s) || "yes".equalsIgnoreCase(s)));
  }
  
  
  /**
   * Maps each tag name to its MyTagInfo; processTag fills it during construction, and
   * processTagElements copies it into tags.
   */
  UnsyncHashtable tagtable = new UnsyncHashtable();
  /**
   * Root of the parsed descriptor; it is set in the constructor before any process method reads
   * it.
   */
  Taglib taglib;
  
  /**
   * Opens a new level of variable visibility; declareTagExtra records new variables in the top
   * scope.
   */
  private void pushScope(JspContext jc, String tagName) {
    Scope s = new Scope();
    s.tagName = tagName;
    getScopeStack(jc).push(s);
  }

  private Scope popScope(JspContext jc) {
    return (Scope)getScopeStack(jc).pop();
  }
  
  private void addVarToScope(JspContext jc, String varname, String type) {
    Scope s = getCurrentScope(jc);
    s.vars.put(varname, type);
  }

  /**
   * Searches from the bottom of the stack (index 0) upward and returns the first type found; null
   * means the name is not declared in any open scope.
   */
  static String getVisibleVariableType(JspContext jc, String varname) {
    Stack scopes = getScopeStack(jc);
    int len = scopes.size();
    for(int i=0; i<len; i++) {
      Scope s = (Scope)scopes.elementAt(i);
      String v = (String)s.vars.get(varname);
      if (v!=null) return v;
    }
    return null;
  }
  
  /**
   * The empty bottom scope gives addVarToScope a target at page level and keeps getScopeStack from
   * seeing an empty stack.
   */
  private void initializeVarStack(JspContext jc) {
    Stack s = new Stack();
    //make default empty scope at bottom to prevent stack underflow
    s.push(new Scope());
    jc.setAttribute(DECLARED_VARS_NAME, s);
  }

  /**
   * Throws an Error rather than a JspException, because a missing stack means the constructor did
   * not run for this context.
   */
  static Stack getScopeStack(JspContext jc) {
    Stack s = (Stack)jc.getAttribute(DECLARED_VARS_NAME);
    if (s==null) throw new java.lang.Error("Assertion failed: no variable stack in JspContext");
    if (s.isEmpty()) throw new java.lang.Error("Assertion failed: variable stack in JspContext is empty");
    return s;
  }


  private Scope getCurrentScope(JspContext jc) {
    return (Scope)getScopeStack(jc).peek();
  }
  

  
  /**
   * The variable stack is set up before parsing, so it exists even if the descriptor then fails.
   * The source stream is closed in the finally block whether parsing succeeds or not.
   */
  public StandardTagLib(String prefix, String uri, InputStream source,
                        ClassLoader cl, JspContext jc) throws
                                                       IOException,
                                                       SAXException,
                                                       JspException {
    super(prefix, uri);


    //prepare a place on the stack for the compilation of this
    //page to keep track of what variables have been declared,
    //and in which scopes they've been declared
    initializeVarStack(jc);
    try {
      TaglibParser parser = new TaglibParser();
      Handler handler = new Handler("weblogic.servlet.jsp.stdtag", false);
      parser.setDocumentHandler(handler);
      parser.parse(new InputSource(new InputStreamReader(source)));
      taglib = (Taglib)handler.getTopLevel();
      // Tags are processed before the version check, so each tag class is loaded before an
      // incompatible JSP version is reported.
      processTagElements(cl);
      processShortnameElements();
      processTlibVersionElements();
      processInfoElements();
      processVersionElements();
    } finally {
      source.close();
    }
  }
  

  /** A tag of this library, with the kind of handler and its attributes. */
  static class MyTagInfo extends TagInfo {
    /**
     * True when the handler implements BodyTag; this chooses between body-content code and
     * EVAL_BODY_INCLUDE code.
     */
    boolean isBodyTag;

    MyTagInfo(String tagName, String tagClassName, String bodyContent, String info,
              TagLibraryInfo taglib, TagExtraInfo tExI, TagAttributeInfo[] attInfos) {
      super(tagName, tagClassName, bodyContent, info, taglib, tExI, attInfos);
    }

    /**
     * Exact, case-sensitive match, so callers must pass lower-case names. Every attribute stored
     * by processTag is a MyAttInfo, so the cast holds for tags built here.
     */
    MyAttInfo getAttInfo(String name) {
      TagAttributeInfo[] atts = getAttributes();
      for (int i = 0; i < atts.length; i++)
        if (atts[i].getName().equals(name)) return (MyAttInfo)atts[i];
      return null;
    }
  }

  /** An attribute of a tag, with the bean property that its setter writes. */
  static class MyAttInfo extends TagAttributeInfo {
    /**
     * Descriptor whose write method names the setter that addAllSetters emits.
     */
    PropertyDescriptor pd;
    /**
     * Parameter type of the setter; it is used for literal conversion and in error text.
     */
    Class type;
    /**
     * False means a literal value cannot be converted, so only a runtime expression is accepted,
     * and only if rtexprvalue is true.
     */
    boolean isStringConvertible;

    MyAttInfo(String name, boolean required, boolean rtexprvalue, Class type,
              PropertyDescriptor pd, boolean isStringConvertible) {
      // The setter's parameter class name becomes the attribute's declared type.
      super(name, required, type.getName(), rtexprvalue);
      this.pd = pd;
      this.type = type;
      this.isStringConvertible = isStringConvertible;
    }
  }

  /** A start tag still open, as processEndTag needs it. */
  static class ContextHelper {
    String tagName;
    String varName;
    String intVarName;
    /**
     * Attributes of the start tag in their original case, used by processEndTag to call the
     * TagExtraInfo again.
     */
    Properties tagAtts;
  }

  /** What genericStartBegin hands to processTag and processStartTag. */
  static class ArgHelper {
    /**
     * A fresh buffer per call, so each generated fragment is its own string.
     */
    UnsyncStringBuffer sb = new UnsyncStringBuffer();
    MyTagInfo ti;
    String varName;
    String intVarName;
  }

  /** The scripting variables declared in one block: name to type name. */
  static class Scope {
    /**
     * Null for the bottom page-level scope; otherwise the tag name, with a suffix for the inner
     * loop scope.
     */
    String tagName;
    /**
     * Maps each declared variable name to its class name, as used by getVisibleVariableType.
     */
    UnsyncHashtable vars = new UnsyncHashtable();
  }
}
