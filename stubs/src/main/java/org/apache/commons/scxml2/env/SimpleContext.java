// Stand-in for Apache Commons SCXML 2 (not served here): a map-backed Context. set writes where the name already lives, else here.
package org.apache.commons.scxml2.env;

import java.util.LinkedHashMap;
import java.util.Map;
import org.apache.commons.scxml2.Context;

public class SimpleContext implements Context {
    private final Context parent;
    private final Map<String, Object> vars = new LinkedHashMap<>();

    public SimpleContext() {
        this(null);
    }

    public SimpleContext(Context parent) {
        this.parent = parent;
    }

    public SimpleContext(Context parent, Map<String, Object> initialVars) {
        this(parent);
        if (initialVars != null) {
            vars.putAll(initialVars);
        }
    }

    @Override
    public Object get(String name) {
        if (vars.containsKey(name)) {
            return vars.get(name);
        }
        return parent != null ? parent.get(name) : null;
    }

    @Override
    public void set(String name, Object value) {
        if (!vars.containsKey(name) && parent != null && parent.has(name)) {
            parent.set(name, value);
        } else {
            vars.put(name, value);
        }
    }

    @Override
    public void setLocal(String name, Object value) {
        vars.put(name, value);
    }

    @Override
    public boolean has(String name) {
        return vars.containsKey(name) || (parent != null && parent.has(name));
    }

    @Override
    public boolean hasLocal(String name) {
        return vars.containsKey(name);
    }

    @Override
    public Context getParent() {
        return parent;
    }

    @Override
    public Map<String, Object> getVars() {
        return vars;
    }

    @Override
    public void reset() {
        vars.clear();
    }
}
