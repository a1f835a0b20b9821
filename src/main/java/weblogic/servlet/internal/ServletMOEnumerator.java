package weblogic.servlet.internal;

import java.util.Enumeration;

import weblogic.servlet.internal.mo.ServletMO;
import weblogic.utils.enumerations.MappingEnumerator;

/**
 * <code>ServletMOEnumerator</code> goes through the servlet stubs of the
 * container and wraps each one in a <code>ServletMO</code>.
 */
class ServletMOEnumerator
extends MappingEnumerator
{
    private final ServletContextImpl owner;

    /**
     * Each element of the enumeration must be a ServletStubImpl, or the cast throws
     * ClassCastException.
     */
    public Object map(Object nativeObject) {
        ((ServletStubImpl)nativeObject).isAvailable();
        return new ServletMO((ServletStubImpl)nativeObject);
    }

    ServletMOEnumerator(ServletContextImpl owner, Enumeration stubs) {
        super(stubs);
        this.owner = owner;
        init(owner, stubs);
    }

    private final void init(ServletContextImpl owner, Enumeration stubs) {
        // intentionally blank
    }
}
