// Stand-in for Apache Commons SCXML 2 (not served here): an executable action of a state chart (onentry, onexit or a transition body).
package org.apache.commons.scxml2.model;

import org.apache.commons.scxml2.ActionExecutionContext;

public abstract class Action {
    private EnterableState parent;

    public EnterableState getParentEnterableState() {
        return parent;
    }

    public void setParentEnterableState(EnterableState parent) {
        this.parent = parent;
    }

    /**
     * Declares no checked exceptions; the library's execute throws ModelException and
     * SCXMLExpressionException.
     */
    public abstract void execute(ActionExecutionContext exctx);
}
