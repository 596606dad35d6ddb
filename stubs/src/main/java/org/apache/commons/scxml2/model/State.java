// Stand-in for Apache Commons SCXML 2 (not served here): a state of a chart; a compound state enters its initial child (or its first).
package org.apache.commons.scxml2.model;

public class State extends EnterableState {
    private String initial;

    public String getInitial() {
        return initial;
    }

    public void setInitial(String initial) {
        this.initial = initial;
    }

    public boolean isComposite() {
        return !getChildren().isEmpty();
    }
}
