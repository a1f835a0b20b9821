package weblogic.servlet.jsp;

/**
 * Checks on tag handler classes, and the conversions of literal attribute values of JSP 1.1.
 */
public class BeanUtils {
  /** Each primitive type that a literal converts to, beside its wrapper class; char aside. */
  private static final Class[][] WRAPPERS = {
    {Boolean.TYPE, Boolean.class}, {Byte.TYPE, Byte.class}, {Double.TYPE, Double.class},
    {Integer.TYPE, Integer.class}, {Float.TYPE, Float.class}, {Long.TYPE, Long.class},
  };

  /**
   * Whether c, one of its superclasses, or an interface that these implement or extend is named
   * interfaceName.
   */
  public static boolean implementsInterface(Class c, String interfaceName) {
    for (; c != null; c = c.getSuperclass()) {
      if (c.getName().equals(interfaceName)) return true;
      Class[] interfaces = c.getInterfaces();
      for (int i = 0; i < interfaces.length; i++)
        if (implementsInterface(interfaces[i], interfaceName)) return true;
    }
    return false;
  }

  public static boolean isStringConvertible(Class type) {
    return convert(type, "\"\"") != null;
  }

  /**
   * The Java expression that turns the quoted string literal into type, or null when JSP 1.1 has
   * no conversion to it.
   */
  public static String convert(Class type, String literal) {
    if (type == String.class) return literal;
    if (type == Character.TYPE) return literal + ".charAt(0)";
    if (type == Character.class) return "new java.lang.Character(" + literal + ".charAt(0))";
    for (int i = 0; i < WRAPPERS.length; i++) {
      String wrapped = WRAPPERS[i][1].getName() + ".valueOf(" + literal + ")";
      if (type == WRAPPERS[i][1]) return wrapped;
      if (type == WRAPPERS[i][0]) return wrapped + "." + WRAPPERS[i][0].getName() + "Value()";
    }
    return null;
  }
}
