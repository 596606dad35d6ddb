// Stand-in for Apache Commons SCXML 2 (not served here): the root of a state chart: its top-level states and the initial one.
package org.apache.commons.scxml2.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SCXML {
    private String initial;
    private String name;
    private String datamodelName;
    private final List<EnterableState> children = new ArrayList<>();
    private final Map<String, TransitionTarget> targets = new HashMap<>();

    public String getInitial() {
        return initial;
    }

    public void setInitial(String initial) {
        this.initial = initial;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDatamodelName() {
        return datamodelName;
    }

    public void setDatamodelName(String datamodelName) {
        this.datamodelName = datamodelName;
    }

    public List<EnterableState> getChildren() {
        return children;
    }

    public void addChild(EnterableState state) {
        children.add(state);
    }

    public Map<String, TransitionTarget> getTargets() {
        return targets;
    }

    public void addTarget(TransitionTarget target) {
        targets.put(target.getId(), target);
    }

    /** The state with this id, found among the registered targets or anywhere in the tree. */
    public TransitionTarget getTarget(String id) {
        TransitionTarget target = targets.get(id);
        if (target != null) {
            return target;
        }
        // The tree search exists only in this stub: the library's getTarget reads the targets map
        // alone, so there an id that was never registered gives null.
        for (EnterableState child : children) {
            TransitionTarget found = find(child, id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static TransitionTarget find(EnterableState state, String id) {
        if (id.equals(state.getId())) {
            return state;
        }
        for (EnterableState child : state.getChildren()) {
            TransitionTarget found = find(child, id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
