// Stand-in for Apache Commons SCXML 2 (not served here): a transition: events it answers, a guard and targets, with actions run when it is taken.
package org.apache.commons.scxml2.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Unlike the library's transition, this one has no internal or external type, and SCXMLExecutor
 * handles every transition as external.
 */
public class Transition {
    private EnterableState parent;
    private String event;
    private String cond;
    private final List<String> targetIds = new ArrayList<>();
    private final List<Action> actions = new ArrayList<>();

    public EnterableState getParent() {
        return parent;
    }

    public void setParent(EnterableState parent) {
        this.parent = parent;
    }

    public String getEvent() {
        return event;
    }

    /** Space separated event names; "*" matches every event, and a name matches itself and its dotted descendants. */
    public void setEvent(String event) {
        this.event = event;
    }

    public List<String> getEvents() {
        return event == null || event.isBlank() ? List.of() : Arrays.asList(event.trim().split("\\s+"));
    }

    public String getCond() {
        return cond;
    }

    public void setCond(String cond) {
        this.cond = cond;
    }

    public String getNext() {
        return String.join(" ", targetIds);
    }

    public void setNext(String next) {
        targetIds.clear();
        if (next != null && !next.isBlank()) {
            targetIds.addAll(Arrays.asList(next.trim().split("\\s+")));
        }
    }

    public List<String> getTargetIds() {
        return targetIds;
    }

    public List<Action> getActions() {
        return actions;
    }

    public void addAction(Action action) {
        actions.add(action);
    }

    public boolean matches(String eventName) {
        if (event == null || event.isBlank()) {
            return eventName == null;
        }
        if (eventName == null) {
            return false;
        }
        for (String name : getEvents()) {
            String prefix = name.endsWith(".*") ? name.substring(0, name.length() - 2) : name;
            if (prefix.equals("*") || eventName.equals(prefix) || eventName.startsWith(prefix + ".")) {
                return true;
            }
        }
        return false;
    }
}
