package cn.velvatec.tools.blueprint.mgmc.state_tree.runtime;

import cn.velvatec.state_tree.evaluator.adapter.StateTreeScriptRequest;
import cn.velvatec.state_tree.runtime.StateTreeInstance;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ltd.opens.mg.mc.core.blueprint.engine.NodeContext;
import ltd.opens.mg.mc.core.blueprint.engine.NodeLogicRegistry;

import org.apache.commons.scxml2.Context;

/**
 * What one state tree script run shares with its blueprint nodes: the request, the tree's
 * variables, the exit flag, the values the blueprint wrote, the events it queued, and the stack of
 * sub-graphs it entered.
 */
public final class BlueprintStateTreeScopeBridge implements BlueprintStateTreeVariableScope {
    private final StateTreeScriptRequest request;
    private final Map<String, Object> outputs = new LinkedHashMap<>();
    /**
     * Filled until finish(); after that an event goes to the instance when there is one.
     */
    private final List<Map<String, Object>> queuedEvents = new ArrayList<>();
    private final List<SubGraphFrame> subGraphFrames = new ArrayList<>();
    private boolean exited;
    private boolean finished;

    public BlueprintStateTreeScopeBridge(StateTreeScriptRequest request) {
        this.request = request;
    }

    public StateTreeScriptRequest request() {
        return request;
    }

    public boolean exited() {
        return exited;
    }

    /** Set by the blueprint exit node: the run reached its end and its outcome counts. */
    public void exit() {
        exited = true;
    }

    /** A copy, in the order the blueprint wrote the values. */
    public Map<String, Object> outputs() {
        return new LinkedHashMap<>(outputs);
    }

    /** A copy; each entry has the event's "name" and, when given, its "payload". */
    public List<Map<String, Object>> queuedEvents() {
        return new ArrayList<>(queuedEvents);
    }

    /**
     * Called once the run's result has been built. Events queued after that (by nodes that resume
     * after a wait) go to the state tree instance directly, since no result carries them any more.
     */
    public void finish() {
        finished = true;
    }

    public void queueEvent(String name, Object payload) {
        // A null or blank name is dropped; the name is stored trimmed.
        String cleanName = name == null ? "" : name.trim();
        if (cleanName.isEmpty()) return;
        StateTreeInstance instance = request.getInstance();
        // After finish, with no instance, the event still goes into the local list.
        if (finished && instance != null) {
            instance.enqueueScriptEvent(cleanName, payloadMap(payload));
            return;
        }
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("name", cleanName);
        // A null payload leaves the "payload" key out.
        if (payload != null) event.put("payload", payload);
        queuedEvents.add(event);
    }

    public List<String> activeStates() {
        StateTreeInstance instance = request.getInstance();
        return instance == null ? Collections.emptyList() : instance.activeStates();
    }

    // Tree variables live in the tree's root SCXML context.

    @Override
    public boolean hasStateTreeVariable(String name) {
        String key = clean(name);
        // Names are trimmed; a blank name never exists, reads as null and cannot be set.
        return !key.isEmpty() && context().has(key);
    }

    @Override
    public Object getStateTreeVariable(String name) {
        String key = clean(name);
        return key.isEmpty() ? null : context().get(key);
    }

    @Override
    public boolean setStateTreeVariable(String name, Object value) {
        String key = clean(name);
        if (key.isEmpty()) return false;
        context().set(key, value);
        // Every successful write is also kept as an output. A name written twice keeps its first
        // position and its latest value.
        outputs.put(key, value);
        return true;
    }

    // State variables are the current state's own entries, written into the same root context
    // when the state is entered.

    public Object getStateVariable(String name) {
        String key = clean(name);
        return key.isEmpty() ? null : context().get(key);
    }

    public boolean setStateVariable(String name, Object value) {
        String key = clean(name);
        if (key.isEmpty()) return false;
        context().setLocal(key, value);
        outputs.put(key, value);
        return true;
    }

    public boolean isSubGraphRefActive(String ref) {
        return subGraphFrames.stream().anyMatch(frame -> frame.ref().equals(ref));
    }

    public int activeSubGraphDepth() {
        return subGraphFrames.size();
    }

    public SubGraphFrame enterSubGraph(String subGraphId, String ref, JsonObject parentNode, NodeContext parentContext) {
        // The id is already part of the ref, which is what recursion checks compare.
        SubGraphFrame frame = new SubGraphFrame(ref, parentNode, parentContext);
        // Frames are not de-duplicated: the same ref can be entered again, and isSubGraphRefActive
        // is what sees that.
        subGraphFrames.add(frame);
        return frame;
    }

    public void leaveSubGraph(SubGraphFrame frame) {
        // SubGraphFrame does not override equals, so only this exact frame is removed.
        subGraphFrames.remove(frame);
    }

    /**
     * Run by the sub-graph's exit node. A frame still running synchronously is left by the runner,
     * which then continues the parent; a frame that went on asynchronously is left here and the
     * parent's sub-graph node continues down its exec output.
     */
    public void exitSubGraph(SubGraphFrame frame) {
        // A null or already exited frame does nothing, so the parent resumes at most once.
        if (frame == null || frame.exited) return;
        frame.exited = true;
        // A synchronous frame is only marked exited; the runner leaves it.
        if (!frame.asyncContinuation) return;
        leaveSubGraph(frame);
        // Without a parent node or context, the frame is left but nothing resumes.
        if (frame.parentNode() != null && frame.parentContext() != null) {
            NodeLogicRegistry.triggerExec(frame.parentNode(), "exec", frame.parentContext());
        }
    }

    private Context context() {
        return request.getScxmlContext();
    }

    private static String clean(String name) {
        return name == null ? "" : name.trim();
    }

    private static Map<String, Object> payloadMap(Object payload) {
        Map<String, Object> map = new LinkedHashMap<>();
        // Map payloads are copied with string keys, and null keys and values are dropped. Any
        // other payload sits under "payload", and null gives an empty map.
        if (payload instanceof Map<?, ?> values) {
            values.forEach((key, value) -> {
                if (key != null && value != null) map.put(key.toString(), value);
            });
        } else if (payload != null) {
            map.put("payload", payload);
        }
        return map;
    }

    /** One entered sub-graph: its ref, and the parent node and context to resume. */
    public static final class SubGraphFrame {
        private final String ref;
        private final JsonObject parentNode;
        private final NodeContext parentContext;
        private boolean exited;
        private boolean asyncContinuation;

        private SubGraphFrame(String ref, JsonObject parentNode, NodeContext parentContext) {
            this.ref = ref;
            this.parentNode = parentNode;
            this.parentContext = parentContext;
        }

        public String ref() {
            return ref;
        }

        public JsonObject parentNode() {
            return parentNode;
        }

        public NodeContext parentContext() {
            return parentContext;
        }

        public boolean exited() {
            return exited;
        }

        /** The sub-graph did not reach its exit at once; reaching it later resumes the parent. */
        public void enableAsyncContinuation() {
            asyncContinuation = true;
        }
    }
}
