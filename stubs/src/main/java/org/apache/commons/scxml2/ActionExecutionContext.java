// Stand-in for Apache Commons SCXML 2 (not served here): what an executable action sees while it runs.
package org.apache.commons.scxml2;

import org.apache.commons.scxml2.model.EnterableState;

public class ActionExecutionContext {
    private final SCXMLExecutor executor;

    public ActionExecutionContext(SCXMLExecutor executor) {
        this.executor = executor;
    }

    public Context getGlobalContext() {
        return executor.getGlobalContext();
    }

    public Context getContext(EnterableState state) {
        return executor.getStateContext(state);
    }

    public Evaluator getEvaluator() {
        return executor.getEvaluator();
    }

    public ErrorReporter getErrorReporter() {
        return executor.getErrorReporter();
    }

    public EventDispatcher getEventDispatcher() {
        return executor.getEventDispatcher();
    }

    public SCXMLExecutor getExecutor() {
        return executor;
    }

    /** Queues an event raised by the chart itself; it runs after the current step. */
    public void addInternalEvent(TriggerEvent event) {
        executor.addInternalEvent(event);
    }
}
