// Stand-in for Apache Commons SCXML 2 (not served here): runs a state chart: go() enters the initial states, triggerEvent() takes the enabled transitions (exiting and entering states, running their actions), then eventless transitions and internal events until the chart is stable.
package org.apache.commons.scxml2;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.scxml2.env.SimpleContext;
import org.apache.commons.scxml2.model.Action;
import org.apache.commons.scxml2.model.EnterableState;
import org.apache.commons.scxml2.model.Final;
import org.apache.commons.scxml2.model.Parallel;
import org.apache.commons.scxml2.model.SCXML;
import org.apache.commons.scxml2.model.State;
import org.apache.commons.scxml2.model.Transition;
import org.apache.commons.scxml2.model.TransitionTarget;
import org.apache.commons.scxml2.system.EventVariable;

public class SCXMLExecutor {
    private static final int MAX_MICROSTEPS = 1000;

    private final Evaluator evaluator;
    private final EventDispatcher eventDispatcher;
    private final ErrorReporter errorReporter;
    private final Status status = new Status();
    private final Map<EnterableState, Context> stateContexts = new IdentityHashMap<>();
    private final Deque<TriggerEvent> internalEvents = new ArrayDeque<>();
    private final ActionExecutionContext actionContext = new ActionExecutionContext(this);
    private SCXML stateMachine;
    private Context rootContext;
    private Context globalContext;
    private boolean running;

    public SCXMLExecutor(Evaluator evaluator, EventDispatcher eventDispatcher, ErrorReporter errorReporter) {
        this.evaluator = evaluator;
        this.eventDispatcher = eventDispatcher;
        this.errorReporter = errorReporter;
    }

    public Evaluator getEvaluator() {
        return evaluator;
    }

    public EventDispatcher getEventDispatcher() {
        return eventDispatcher;
    }

    public ErrorReporter getErrorReporter() {
        return errorReporter;
    }

    public SCXML getStateMachine() {
        return stateMachine;
    }

    public void setStateMachine(SCXML stateMachine) {
        this.stateMachine = stateMachine;
    }

    public Context getRootContext() {
        return rootContext;
    }

    public void setRootContext(Context rootContext) {
        this.rootContext = rootContext;
        this.globalContext = null;
    }

    public Context getGlobalContext() {
        if (globalContext == null) {
            Context root = rootContext != null ? rootContext : new SimpleContext(null);
            rootContext = root;
            Context created = evaluator != null ? evaluator.newContext(root) : null;
            globalContext = created != null ? created : new SimpleContext(root);
        }
        return globalContext;
    }

    Context getStateContext(EnterableState state) {
        if (state == null) {
            return getGlobalContext();
        }
        Context context = stateContexts.get(state);
        if (context == null) {
            Context parent = getStateContext(state.getParent());
            context = evaluator != null ? evaluator.newContext(parent) : null;
            if (context == null) {
                context = new SimpleContext(parent);
            }
            stateContexts.put(state, context);
        }
        return context;
    }

    public Status getStatus() {
        return status;
    }

    public boolean isRunning() {
        return running;
    }

    /** Starts the chart from its initial states. */
    public void go() {
        if (stateMachine == null) {
            throw new IllegalStateException("No state machine set");
        }
        status.mutableStates().clear();
        stateContexts.clear();
        internalEvents.clear();
        running = true;
        List<EnterableState> initial = initialStates(stateMachine.getInitial(), stateMachine.getChildren());
        Set<EnterableState> toEnter = new LinkedHashSet<>();
        for (EnterableState state : initial) {
            addWithDescendants(state, toEnter);
        }
        enter(toEnter, null);
        settle();
    }

    /** Ends the run and starts again from the initial states. */
    public void reset() {
        go();
    }

    public void triggerEvent(TriggerEvent event) {
        if (!running) {
            return;
        }
        process(event);
        settle();
    }

    public void triggerEvents(TriggerEvent[] events) {
        for (TriggerEvent event : events) {
            triggerEvent(event);
        }
    }

    void addInternalEvent(TriggerEvent event) {
        internalEvents.add(event);
    }

    private void settle() {
        int steps = 0;
        while (running && steps++ < MAX_MICROSTEPS) {
            if (process(null)) {
                continue;
            }
            TriggerEvent next = internalEvents.poll();
            if (next == null) {
                break;
            }
            process(next);
        }
        if (status.isFinal()) {
            running = false;
        }
    }

    /** Takes the transitions the event enables (eventless ones for null); returns whether any was taken. */
    private boolean process(TriggerEvent event) {
        String name = event != null ? event.getName() : null;
        if (event != null) {
            getGlobalContext().setLocal("_event", new EventVariable(name, EventVariable.TYPE_EXTERNAL,
                    event.getSendId(), event.getOrigin(), event.getOriginType(), event.getInvokeId(), event.getData()));
        }
        List<Transition> enabled = new ArrayList<>();
        Set<EnterableState> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (EnterableState atomic : new ArrayList<>(status.getStates())) {
            for (EnterableState state = atomic; state != null; state = state.getParent()) {
                Transition chosen = null;
                for (Transition transition : state.getTransitionsList()) {
                    if (transition.matches(name) && conditionHolds(state, transition)) {
                        chosen = transition;
                        break;
                    }
                }
                // Only the first matching transition of each state is kept, and a duplicate from a
                // shared ancestor is dropped; unlike the SCXML standard's selection, transitions
                // whose exit sets overlap are not filtered against each other, so two regions of a
                // parallel state can each take a transition that exits the other.
                if (chosen != null) {
                    if (seen.add(state)) {
                        enabled.add(chosen);
                    }
                    break;
                }
            }
        }
        if (enabled.isEmpty()) {
            return false;
        }
        for (Transition transition : enabled) {
            take(transition);
        }
        return true;
    }

    private boolean conditionHolds(EnterableState state, Transition transition) {
        String cond = transition.getCond();
        if (cond == null || cond.isBlank() || evaluator == null) {
            return true;
        }
        try {
            return Boolean.TRUE.equals(evaluator.evalCond(getStateContext(state), cond));
        } catch (RuntimeException e) {
            errorReporter.onError("EXPRESSION_ERROR", "Condition '" + cond + "' failed: " + e.getMessage(), transition);
            return false;
        }
    }

    private void take(Transition transition) {
        EnterableState source = transition.getParent();
        List<EnterableState> targets = new ArrayList<>();
        for (String id : transition.getTargetIds()) {
            TransitionTarget target = stateMachine.getTarget(id);
            if (target instanceof EnterableState enterable) {
                targets.add(enterable);
            } else {
                errorReporter.onError("UNKNOWN_TARGET", "No state with id " + id, transition);
            }
        }
        if (targets.isEmpty()) {
            // A targetless transition only runs its actions.
            runActions(transition.getActions());
            return;
        }
        EnterableState domain = domain(source, targets);
        List<EnterableState> exit = new ArrayList<>();
        for (EnterableState active : status.mutableStates()) {
            if (domain == null || active.isDescendantOf(domain)) {
                exit.add(active);
            }
        }
        exit.sort((a, b) -> Integer.compare(b.getNumberOfAncestors(), a.getNumberOfAncestors()));
        for (EnterableState state : exit) {
            runActions(state.getOnExits());
            status.mutableStates().remove(state);
            stateContexts.remove(state);
        }
        runActions(transition.getActions());
        Set<EnterableState> toEnter = new LinkedHashSet<>();
        for (EnterableState target : targets) {
            for (EnterableState p = target.getParent(); p != null && p != domain; p = p.getParent()) {
                toEnter.add(p);
            }
            addWithDescendants(target, toEnter);
        }
        enter(toEnter, domain);
    }

    /** The closest compound ancestor holding the source and all targets (null is the top of the chart). */
    private static EnterableState domain(EnterableState source, List<EnterableState> targets) {
        for (EnterableState candidate = source.getParent(); candidate != null; candidate = candidate.getParent()) {
            if (candidate instanceof Parallel) {
                continue;
            }
            boolean holdsAll = true;
            for (EnterableState target : targets) {
                if (!target.isDescendantOf(candidate)) {
                    holdsAll = false;
                    break;
                }
            }
            if (holdsAll) {
                return candidate;
            }
        }
        return null;
    }

    private void enter(Set<EnterableState> states, EnterableState domain) {
        List<EnterableState> ordered = new ArrayList<>(states);
        ordered.removeIf(state -> status.mutableStates().contains(state));
        ordered.sort((a, b) -> Integer.compare(a.getNumberOfAncestors(), b.getNumberOfAncestors()));
        for (EnterableState state : ordered) {
            status.mutableStates().add(state);
            runActions(state.getOnEntries());
            // Only the parent's done.state event is queued; the SCXML standard also raises
            // done.state for a parallel grandparent once all of its regions are final, which this
            // stub never does.
            if (state instanceof Final) {
                EnterableState parent = state.getParent();
                String doneFor = parent != null ? parent.getId() : null;
                if (doneFor != null) {
                    internalEvents.add(new TriggerEvent("done.state." + doneFor, TriggerEvent.SIGNAL_EVENT));
                }
            }
        }
    }

    private void addWithDescendants(EnterableState state, Set<EnterableState> into) {
        into.add(state);
        if (state instanceof Parallel) {
            for (EnterableState child : state.getChildren()) {
                addWithDescendants(child, into);
            }
        } else if (!state.getChildren().isEmpty()) {
            String initial = state instanceof State s ? s.getInitial() : null;
            for (EnterableState child : initialStates(initial, state.getChildren())) {
                addWithDescendants(child, into);
            }
        }
    }

    private List<EnterableState> initialStates(String initial, List<EnterableState> children) {
        List<EnterableState> result = new ArrayList<>();
        if (initial != null && !initial.isBlank()) {
            for (String id : initial.trim().split("\\s+")) {
                TransitionTarget target = stateMachine.getTarget(id);
                if (target instanceof EnterableState enterable) {
                    result.add(enterable);
                }
            }
        }
        if (result.isEmpty() && !children.isEmpty()) {
            result.add(children.get(0));
        }
        return result;
    }

    private void runActions(List<Action> actions) {
        for (Action action : actions) {
            // A failing action is reported and the next action still runs; the SCXML standard
            // instead stops the rest of the block and raises error.execution.
            try {
                action.execute(actionContext);
            } catch (RuntimeException e) {
                errorReporter.onError("EXECUTION_ERROR", action.getClass().getSimpleName() + " failed: " + e, action);
            }
        }
    }
}
