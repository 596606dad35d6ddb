// Stand-in for Apache Commons SCXML 2 (not served here): a state that can be entered: it holds onentry and onexit actions and its child states.
package org.apache.commons.scxml2.model;

import java.util.ArrayList;
import java.util.List;

public abstract class EnterableState extends TransitionTarget {
    private final List<Action> onEntries = new ArrayList<>();
    private final List<Action> onExits = new ArrayList<>();
    private final List<EnterableState> children = new ArrayList<>();
    private final List<Transition> transitions = new ArrayList<>();

    public List<Action> getOnEntries() {
        return onEntries;
    }

    public void addOnEntry(Action action) {
        action.setParentEnterableState(this);
        onEntries.add(action);
    }

    public List<Action> getOnExits() {
        return onExits;
    }

    public void addOnExit(Action action) {
        action.setParentEnterableState(this);
        onExits.add(action);
    }

    public List<EnterableState> getChildren() {
        return children;
    }

    public void addChild(EnterableState child) {
        child.setParent(this);
        children.add(child);
    }

    public List<Transition> getTransitionsList() {
        return transitions;
    }

    public void addTransition(Transition transition) {
        transition.setParent(this);
        transitions.add(transition);
    }

    /**
     * Any state without children counts as atomic here, a Parallel included; in the library a
     * parallel state is never atomic.
     */
    public boolean isAtomicState() {
        return children.isEmpty();
    }
}
