// Stand-in for Apache Commons SCXML 2 (not served here): a variable scope with a parent chain.
package org.apache.commons.scxml2;

import java.util.Map;

public interface Context {
    Object get(String name);

    void set(String name, Object value);

    void setLocal(String name, Object value);

    boolean has(String name);

    boolean hasLocal(String name);

    Context getParent();

    Map<String, Object> getVars();

    void reset();
}
