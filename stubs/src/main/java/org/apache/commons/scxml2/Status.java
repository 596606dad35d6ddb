// Stand-in for Apache Commons SCXML 2 (not served here): the configuration of a running chart: its active states.
package org.apache.commons.scxml2;

import java.util.LinkedHashSet;
import java.util.Set;
import org.apache.commons.scxml2.model.EnterableState;
import org.apache.commons.scxml2.model.Final;

public class Status {
    private final Set<EnterableState> states = new LinkedHashSet<>();

    /** The active atomic states. */
    public Set<EnterableState> getStates() {
        Set<EnterableState> atomic = new LinkedHashSet<>();
        for (EnterableState state : states) {
            if (state.isAtomicState()) {
                atomic.add(state);
            }
        }
        return atomic;
    }

    /** Every active state, compound ones included. */
    public Set<EnterableState> getAllStates() {
        return states;
    }

    public Set<String> getActiveStateIds() {
        Set<String> ids = new LinkedHashSet<>();
        for (EnterableState state : states) {
            ids.add(state.getId());
        }
        return ids;
    }

    public boolean isInState(String id) {
        return getActiveStateIds().contains(id);
    }

    public boolean isFinal() {
        for (EnterableState state : states) {
            if (state instanceof Final && state.getParent() == null) {
                return true;
            }
        }
        return false;
    }

    Set<EnterableState> mutableStates() {
        return states;
    }
}
