// Stand-in for Apache Commons SCXML 2 (not served here): anything a transition can point at, with an id.
package org.apache.commons.scxml2.model;

public abstract class TransitionTarget {
    private String id;
    private EnterableState parent;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public EnterableState getParent() {
        return parent;
    }

    public void setParent(EnterableState parent) {
        this.parent = parent;
    }

    /** Number of ancestors up to the top of the chart. */
    public int getNumberOfAncestors() {
        int depth = 0;
        for (EnterableState p = parent; p != null; p = p.getParent()) {
            depth++;
        }
        return depth;
    }

    public boolean isDescendantOf(TransitionTarget other) {
        for (EnterableState p = parent; p != null; p = p.getParent()) {
            if (p == other) {
                return true;
            }
        }
        return false;
    }
}
