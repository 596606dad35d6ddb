/*
 * Registers the structural node types of state tree blueprints with the node engine: the entry
 * nodes, the condition gate, exit, event sending, variable access, the active state list,
 * sub-graph call and exit, and a blocking wait. Only the first register() call does any
 * registration. Handlers reach the running tree only through objects the context factory places in
 * NodeContext.properties: the scope bridge and the variable scope. When those are absent, each
 * node continues, does nothing, or yields an empty value. All entry nodes share one handler, which
 * reads its ports from the trigger entity, context properties and the event payload.
 */
package cn.velvatec.tools.blueprint.mgmc.nodes.state_tree;

import cn.velvatec.state_tree.event.StateTreeEventMemberCatalog;
import cn.velvatec.state_tree.runtime.StateTreeInstance;
import cn.velvatec.tools.blueprint.mgmc.MgmcNodeSupport;
import cn.velvatec.tools.blueprint.mgmc.nodes.DbeNodeColors;
import cn.velvatec.tools.blueprint.mgmc.nodes.payload.BlueprintEventPayloads;
import cn.velvatec.tools.blueprint.mgmc.state_tree.runtime.BlueprintStateTreeContextFactory;
import cn.velvatec.tools.blueprint.mgmc.state_tree.runtime.BlueprintStateTreeScopeBridge;
import cn.velvatec.tools.blueprint.mgmc.state_tree.runtime.BlueprintStateTreeSubGraphRunner;
import cn.velvatec.tools.blueprint.mgmc.state_tree.runtime.BlueprintStateTreeVariableScope;

import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;

import ltd.opens.mg.mc.core.blueprint.NodeDefinition;
import ltd.opens.mg.mc.core.blueprint.NodeHelper;
import ltd.opens.mg.mc.core.blueprint.engine.NodeContext;
import ltd.opens.mg.mc.core.blueprint.engine.NodeLogicRegistry;

/** 状态树蓝图的结构节点（入口、条件、退出、事件、变量、子图）与延迟节点。 */
public final class BlueprintStateTreeNodes {
    /**
     * Flipped by the first register() call; compareAndSet lets exactly one caller through, even
     * among concurrent callers, so this class never registers its nodes twice.
     */
    private static final AtomicBoolean REGISTERED = new AtomicBoolean(false);
    private static final String CATEGORY = "node_category.state_tree.structure";
    private static final String CATEGORY_DELAY = "node_category.state_tree.delay";
    /**
     * These port ids also serve as context property keys: entryValue reads STATE_ID and EVENT_NAME
     * straight from ctx.properties under the same strings.
     */
    private static final String ENTITY = "entity";
    private static final String STATE_ID = "state_id";
    private static final String EVENT_NAME = "event_name";
    private static final String EVENT_PAYLOAD = "event_payload";
    private static final String CONDITION = "condition";
    private static final String NAME = "name";
    private static final String VALUE = "value";
    private static final String RESULT = "result";
    private static final String PAYLOAD = "payload";
    private static final String STATES = "states";
    private static final String SECONDS = "seconds";
    private static final String SUBGRAPH_ID = "subgraph_id";
    private static final String SUBGRAPH_REF = "subgraph_ref";
    private static final String DISPLAY_NAME = "display_name";
    /**
     * Port colours passed to the node definitions; portColor reuses the same values so event entry
     * ports look like ports of the same type on other nodes.
     */
    private static final int STRING_COLOR = -13312;
    private static final int BOOLEAN_COLOR = -7208703;
    private static final int FLOAT_COLOR = -11141291;
    private static final int ENTITY_COLOR = -11141121;
    private static final int ANY_COLOR = -5592406;
    private static final int LIST_COLOR = -16711681;

    private BlueprintStateTreeNodes() {
    }

    public static void register() {
        // Later calls return here at once; the flag is never reset, so a second registration
        // within the same class loading cannot happen.
        if (!REGISTERED.compareAndSet(false, true)) {
            return;
        }
        // The three context entries differ only by id and share one port layout and the
        // EntryHandler.
        registerContextEntry("on_state_tree_script");
        registerContextEntry("on_state_tree_condition");
        registerContextEntry("on_state_tree_subgraph");
        registerEventEntry();
        registerConditionPass();
        registerBlueprintExit();
        registerSendEvent();
        registerGetStateVariable();
        registerSetStateVariable();
        registerGetStateTreeVariable();
        registerSetStateTreeVariable();
        registerActiveStates();
        registerSubGraph();
        registerSubGraphExit();
        registerWaitSeconds();
    }

    /**
     * An entry node the executor starts by type; it passes straight on and exposes what the run
     * was started with.
     */
    private static void registerContextEntry(String id) {
        // The namespace and id combine into the same type ids listed in
        // BlueprintStateTreeEventTypes, which is how the executor finds these entry nodes.
        NodeHelper.setup("dbe_npc", id, "node.state_tree." + id + ".name")
                .category(CATEGORY)
                .color(DbeNodeColors.STATE_TREE_STRUCTURE)
                .execOut()
                .output(ENTITY, "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, ENTITY_COLOR)
                .output(STATE_ID, "node.npc.port.state_id", NodeDefinition.PortType.STRING, STRING_COLOR)
                .output(EVENT_NAME, "node.npc.port.event_name", NodeDefinition.PortType.STRING, STRING_COLOR)
                .output(EVENT_PAYLOAD, "node.npc.port.event_payload", NodeDefinition.PortType.ANY, ANY_COLOR)
                .register(new EntryHandler());
    }

    /**
     * The event entry carries every managed event port; the editor shows the ones the bound event
     * fills (see the schema property) and the rest read as empty values.
     */
    private static void registerEventEntry() {
        NodeHelper helper = NodeHelper.setup("dbe_npc", "on_state_tree_event", "node.state_tree.on_state_tree_event.name")
                .category(CATEGORY)
                .color(DbeNodeColors.STATE_TREE_STRUCTURE)
                .property(StateTreeEventMemberCatalog.SCHEMA_PROPERTY, StateTreeEventMemberCatalog.nodeDefinitionSchema())
                .execOut();
        // The port list comes from the catalog at registration time, so a port added to the
        // catalog later in the run is not added to an already registered node.
        for (String portId : StateTreeEventMemberCatalog.managedEventEntryPorts()) {
            StateTreeEventMemberCatalog.EventMember member = StateTreeEventMemberCatalog.member(portId);
            // Ports the catalog lists but cannot resolve to a member are skipped rather than
            // registered without a type.
            if (member == null) continue;
            // The member's value type picks both the port type and its colour; NUMBER, for
            // example, becomes a FLOAT port.
            helper.output(portId, member.getTranslationKey(), portType(member.getValueType()), portColor(member.getValueType()));
        }
        helper.register(new EntryHandler());
    }

    /** Continues only when the condition holds, so a condition blueprint reaches its exit only then. */
    private static void registerConditionPass() {
        NodeHelper.setup("dbe_npc", "condition_pass", "node.state_tree.condition_pass.name")
                .category(CATEGORY)
                .color(DbeNodeColors.STATE_TREE_STRUCTURE)
                .execIn()
                .input(CONDITION, "node.state_tree.port.condition", NodeDefinition.PortType.BOOLEAN, BOOLEAN_COLOR, false)
                .execOut()
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        // When the condition is false nothing is triggered, so this branch of the
                        // chain simply ends there.
                        if (MgmcNodeSupport.booleanInput(node, ctx, CONDITION)) {
                            MgmcNodeSupport.trigger(node, ctx);
                        }
                    }
                });
    }

    /** Marks the run as exited; outside a state tree run there is no scope and nothing happens. */
    private static void registerBlueprintExit() {
        NodeHelper.setup("dbe_npc", "blueprint_exit", "node.state_tree.blueprint_exit.name")
                .category(CATEGORY)
                .color(DbeNodeColors.STATE_TREE_STRUCTURE)
                .execIn()
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        BlueprintStateTreeScopeBridge scope = scope(ctx);
                        if (scope != null) {
                            scope.exit();
                        }
                    }
                });
    }

    /** Queues an event for the state tree; it is delivered once the run has exited. */
    private static void registerSendEvent() {
        NodeHelper.setup("dbe_npc", "send_state_tree_event", "node.state_tree.send_state_tree_event.name")
                .category(CATEGORY)
                .color(DbeNodeColors.STATE_TREE_STRUCTURE)
                .execIn()
                .input(EVENT_NAME, "node.npc.port.event_name", NodeDefinition.PortType.STRING, STRING_COLOR, "")
                .input(PAYLOAD, "node.npc.port.payload", NodeDefinition.PortType.ANY, ANY_COLOR)
                .execOut()
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        BlueprintStateTreeScopeBridge scope = scope(ctx);
                        // The node continues whether or not a scope exists; without one the event
                        // and its payload are not queued anywhere.
                        if (scope != null) {
                            scope.queueEvent(MgmcNodeSupport.stringInput(node, ctx, EVENT_NAME),
                                    NodeLogicRegistry.evaluateInput(node, PAYLOAD, ctx));
                        }
                        MgmcNodeSupport.trigger(node, ctx);
                    }
                });
    }

    /** A state variable not written yet reads as the state's default. */
    private static void registerGetStateVariable() {
        NodeHelper.setup("dbe_npc", "get_state_variable", "node.state_tree.get_state_variable.name")
                .category(CATEGORY)
                .color(DbeNodeColors.STATE_TREE_STRUCTURE)
                .input(NAME, "node.mgmc.port.name", NodeDefinition.PortType.STRING, STRING_COLOR, "")
                .output(VALUE, "node.mgmc.port.value", NodeDefinition.PortType.ANY, ANY_COLOR)
                .registerValue((node, portId, ctx) -> {
                    // The name is trimmed before lookup, so " idle " and "idle" read the same
                    // variable and the same default.
                    String name = MgmcNodeSupport.stringInput(node, ctx, NAME).trim();
                    BlueprintStateTreeScopeBridge scope = scope(ctx);
                    Object value = scope == null ? null : scope.getStateVariable(name);
                    // A stored null counts as unset, so it also falls back to the default.
                    if (value != null) return value;
                    Object defaults = ctx.properties.get(BlueprintStateTreeContextFactory.PROPERTY_STATE_VARIABLE_DEFAULTS);
                    // Defaults come from a map the context factory puts in the properties; if that
                    // is missing or not a map, the port reads null.
                    return defaults instanceof Map<?, ?> map ? map.get(name) : null;
                });
    }

    private static void registerSetStateVariable() {
        NodeHelper.setup("dbe_npc", "set_state_variable", "node.state_tree.set_state_variable.name")
                .category(CATEGORY)
                .color(DbeNodeColors.STATE_TREE_STRUCTURE)
                .execIn()
                .input(NAME, "node.mgmc.port.name", NodeDefinition.PortType.STRING, STRING_COLOR, "")
                .input(VALUE, "node.mgmc.port.value", NodeDefinition.PortType.ANY, ANY_COLOR)
                .output(RESULT, "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, BOOLEAN_COLOR)
                .execOut()
                .register(new ResultHandler() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        BlueprintStateTreeScopeBridge scope = scope(ctx);
                        // Short-circuit: without a scope the setter is never called, the value
                        // input is never evaluated and the result is false.
                        boolean result = scope != null && scope.setStateVariable(MgmcNodeSupport.stringInput(node, ctx, NAME),
                                NodeLogicRegistry.evaluateInput(node, VALUE, ctx));
                        // The result is stored before triggering, so nodes downstream that read
                        // RESULT through ResultHandler see this run's outcome.
                        MgmcNodeSupport.setResult(node, ctx, result);
                        MgmcNodeSupport.trigger(node, ctx);
                    }
                });
    }

    /** Reads through whichever variable scope the run was given (a state tree run or an action window). */
    private static void registerGetStateTreeVariable() {
        NodeHelper.setup("dbe_npc", "get_state_tree_variable", "node.state_tree.get_state_tree_variable.name")
                .category(CATEGORY)
                .color(DbeNodeColors.STATE_TREE_STRUCTURE)
                .input(NAME, "node.mgmc.port.name", NodeDefinition.PortType.STRING, STRING_COLOR, "")
                .output(VALUE, "node.mgmc.port.value", NodeDefinition.PortType.ANY, ANY_COLOR)
                .registerValue((node, portId, ctx) -> {
                    // This reads the variable-scope property, not the scope bridge, so it also
                    // works in runs that carry only a variable scope.
                    BlueprintStateTreeVariableScope scope = variableScope(ctx);
                    return scope == null ? null : scope.getStateTreeVariable(MgmcNodeSupport.stringInput(node, ctx, NAME));
                });
    }

    private static void registerSetStateTreeVariable() {
        NodeHelper.setup("dbe_npc", "set_state_tree_variable", "node.state_tree.set_state_tree_variable.name")
                .category(CATEGORY)
                .color(DbeNodeColors.STATE_TREE_STRUCTURE)
                .execIn()
                .input(NAME, "node.mgmc.port.name", NodeDefinition.PortType.STRING, STRING_COLOR, "")
                .input(VALUE, "node.mgmc.port.value", NodeDefinition.PortType.ANY, ANY_COLOR)
                .output(RESULT, "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, BOOLEAN_COLOR)
                .execOut()
                .register(new ResultHandler() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        BlueprintStateTreeVariableScope scope = variableScope(ctx);
                        // Same short-circuit as the state variable setter: no variable scope gives
                        // false and skips evaluating the value.
                        boolean result = scope != null && scope.setStateTreeVariable(MgmcNodeSupport.stringInput(node, ctx, NAME),
                                NodeLogicRegistry.evaluateInput(node, VALUE, ctx));
                        MgmcNodeSupport.setResult(node, ctx, result);
                        MgmcNodeSupport.trigger(node, ctx);
                    }
                });
    }

    private static void registerActiveStates() {
        NodeHelper.setup("dbe_npc", "get_state_tree_active_states", "node.state_tree.get_state_tree_active_states.name")
                .category(CATEGORY)
                .color(DbeNodeColors.STATE_TREE_STRUCTURE)
                .output(STATES, "node.state_tree.port.active_states", NodeDefinition.PortType.LIST, LIST_COLOR)
                .registerValue((node, portId, ctx) -> {
                    BlueprintStateTreeScopeBridge scope = scope(ctx);
                    // Outside a state tree run this is an empty list rather than null, so readers
                    // can iterate without a check.
                    return scope == null ? Collections.emptyList() : scope.activeStates();
                });
    }

    /**
     * Runs the named sub-graph; the exec output fires when it exits, at once or after a wait inside
     * it (then the sub-graph's exit node resumes it).
     */
    private static void registerSubGraph() {
        NodeHelper.setup("dbe_npc", "state_tree_subgraph", "node.state_tree.state_tree_subgraph.name")
                .category(CATEGORY)
                .color(DbeNodeColors.STATE_TREE_STRUCTURE)
                .execIn()
                .input(SUBGRAPH_ID, "node.state_tree.port.subgraph_id", NodeDefinition.PortType.STRING, STRING_COLOR, "")
                .input(SUBGRAPH_REF, "node.state_tree.port.subgraph_ref", NodeDefinition.PortType.STRING, STRING_COLOR, "")
                .input(DISPLAY_NAME, "node.state_tree.port.display_name", NodeDefinition.PortType.STRING, STRING_COLOR, "")
                .execOut()
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        BlueprintStateTreeScopeBridge scope = scope(ctx);
                        // Outside a state tree run the exec output never fires, so the chain stops
                        // here.
                        if (scope == null) return;
                        // The same input names the editor and the reference extractor accept.
                        String subGraphId = firstInput(node, ctx, "sub_state_id", SUBGRAPH_ID, "sub_graph_id");
                        // Each pin list is tried in order and the first non-blank trimmed value
                        // wins; for example, a blank sub_state_id with subgraph_id "patrol" gives
                        // "patrol".
                        String subGraphRef = firstInput(node, ctx, SUBGRAPH_REF, "sub_graph_ref", "state_tree_subgraph_ref");
                        // Only a true return from the runner fires the output here; otherwise
                        // nothing more happens in this call.
                        if (BlueprintStateTreeSubGraphRunner.execute(scope.request(), scope, subGraphId, subGraphRef, node, ctx)) {
                            MgmcNodeSupport.trigger(node, ctx);
                        }
                    }
                });
    }

    private static void registerSubGraphExit() {
        NodeHelper.setup("dbe_npc", "state_tree_subgraph_exit", "node.state_tree.state_tree_subgraph_exit.name")
                .category(CATEGORY)
                .color(DbeNodeColors.STATE_TREE_STRUCTURE)
                .execIn()
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        BlueprintStateTreeScopeBridge scope = scope(ctx);
                        Object frame = ctx.properties.get(BlueprintStateTreeContextFactory.PROPERTY_SUBGRAPH_FRAME);
                        // Both a scope and a SubGraphFrame in the context properties are required;
                        // with either missing the node does nothing and has no output to continue
                        // through.
                        if (scope != null && frame instanceof BlueprintStateTreeScopeBridge.SubGraphFrame subGraphFrame) {
                            scope.exitSubGraph(subGraphFrame);
                        }
                    }
                });
    }

    /**
     * Continues after the given seconds through the state tree's delay, which holds the tree's
     * other events until it is done. Without a running tree, or for no time, it continues at once.
     */
    private static void registerWaitSeconds() {
        NodeHelper.setup("dbe_npc", "state_tree_wait_seconds", "node.state_tree.state_tree_wait_seconds.name")
                .category(CATEGORY_DELAY)
                .color(DbeNodeColors.STATE_TREE_DELAY)
                .execIn()
                .input(SECONDS, "node.state_tree.port.seconds", NodeDefinition.PortType.FLOAT, FLOAT_COLOR, 1.0f)
                .execOut()
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        // Seconds are rounded to whole milliseconds: 1.5 gives 1500, while 0.0004
                        // rounds to 0 and, like any negative value, continues at once.
                        long delayMs = Math.round(MgmcNodeSupport.doubleInput(node, ctx, SECONDS) * 1000.0);
                        BlueprintStateTreeScopeBridge scope = scope(ctx);
                        StateTreeInstance instance = scope == null ? null : scope.request().getInstance();
                        if (instance == null || !instance.isRunning() || delayMs <= 0L) {
                            MgmcNodeSupport.trigger(node, ctx);
                            return;
                        }
                        // The callback is a Kotlin function type, hence Unit.INSTANCE. It triggers
                        // the same node and context once the delay ends, after execute has already
                        // returned.
                        instance.startBlockingDelay(delayMs, () -> {
                            MgmcNodeSupport.trigger(node, ctx);
                            return Unit.INSTANCE;
                        });
                    }
                });
    }

    private static BlueprintStateTreeScopeBridge scope(NodeContext ctx) {
        // Yields null when the property is missing or holds another type; every caller treats null
        // as running outside a state tree.
        return ctx.properties.get(BlueprintStateTreeContextFactory.PROPERTY_SCOPE) instanceof BlueprintStateTreeScopeBridge scope ? scope : null;
    }

    private static BlueprintStateTreeVariableScope variableScope(NodeContext ctx) {
        // Kept separate from scope(): a run may carry a variable scope without a scope bridge.
        return ctx.properties.get(BlueprintStateTreeContextFactory.PROPERTY_VARIABLE_SCOPE) instanceof BlueprintStateTreeVariableScope scope ? scope : null;
    }

    /**
     * Returns the trimmed value of the first pin whose input is not blank, or "" when every pin is
     * blank.
     */
    private static String firstInput(JsonObject node, NodeContext ctx, String... pinIds) {
        for (String pinId : pinIds) {
            String value = MgmcNodeSupport.stringInput(node, ctx, pinId).trim();
            if (!value.isEmpty()) return value;
        }
        return "";
    }

    /** The run's own values first, then the event member ports read from the event payload. */
    private static Object entryValue(String portId, NodeContext ctx) {
        // The four fixed ports are matched first, so a catalog member whose id equals one of them
        // would never reach the catalog lookup below.
        switch (portId) {
            case ENTITY:
                return ctx.triggerEntity;
            case STATE_ID:
            case EVENT_NAME:
                Object text = ctx.properties.get(portId);
                // A missing value reads as "" and any other value through its toString.
                return text == null ? "" : text.toString();
            case EVENT_PAYLOAD:
                Object payload = ctx.properties.get(BlueprintStateTreeContextFactory.PROPERTY_EVENT_PAYLOAD);
                // A payload that is not a map reads as an empty map, so readers never see null
                // here.
                return payload instanceof Map<?, ?> ? payload : Collections.emptyMap();
            default:
                break;
        }
        StateTreeEventMemberCatalog.EventMember member = StateTreeEventMemberCatalog.member(portId);
        // Port ids that are neither fixed ports nor catalog members read as null.
        if (member == null) return null;
        Map<String, ?> payload = eventPayload(ctx);
        // The first payload key present feeds the port, e.g. "new_target" before "target".
        // With none present the port reads as its type's empty value.
        String key = member.getPayloadKeys().stream().filter(payload::containsKey).findFirst().orElse(null);
        // When no key is present, the port id is looked up in an empty map, so each typed helper
        // sees a missing key and ANY gives null.
        return key == null ? typedValue(member.getValueType(), Collections.emptyMap(), portId)
                : typedValue(member.getValueType(), payload, key);
    }

    private static Object typedValue(StateTreeEventMemberCatalog.ValueType type, Map<String, ?> payload, String key) {
        // Exhaustive switch with no default over the catalog's value types; a new type has to be
        // handled here, in portType and in portColor, or these switches stop compiling.
        return switch (type) {
            case ENTITY -> BlueprintEventPayloads.payloadEntityValue(payload, key);
            case STRING -> BlueprintEventPayloads.payloadStringValue(payload, key);
            case NUMBER -> BlueprintEventPayloads.payloadDoubleValue(payload, key);
            case BOOLEAN -> BlueprintEventPayloads.payloadBooleanValue(payload, key);
            case ANY -> payload.get(key);
        };
    }

    @SuppressWarnings("unchecked")
    private static Map<String, ?> eventPayload(NodeContext ctx) {
        Object payload = ctx.properties.get(BlueprintStateTreeContextFactory.PROPERTY_EVENT_PAYLOAD);
        // Unchecked cast: keys are taken to be strings, and only containsKey and get are used on
        // the result.
        return payload instanceof Map<?, ?> map ? (Map<String, ?>) map : Collections.emptyMap();
    }

    private static NodeDefinition.PortType portType(StateTreeEventMemberCatalog.ValueType type) {
        // NUMBER maps to FLOAT so the editor port matches the double that typedValue reads for
        // that type.
        return switch (type) {
            case ENTITY -> NodeDefinition.PortType.ENTITY;
            case STRING -> NodeDefinition.PortType.STRING;
            case NUMBER -> NodeDefinition.PortType.FLOAT;
            case BOOLEAN -> NodeDefinition.PortType.BOOLEAN;
            case ANY -> NodeDefinition.PortType.ANY;
        };
    }

    private static int portColor(StateTreeEventMemberCatalog.ValueType type) {
        return switch (type) {
            case ENTITY -> ENTITY_COLOR;
            case STRING -> STRING_COLOR;
            case NUMBER -> FLOAT_COLOR;
            case BOOLEAN -> BOOLEAN_COLOR;
            case ANY -> ANY_COLOR;
        };
    }

    /** Entry nodes start the chain and answer reads of their ports from the run's context. */
    private static final class EntryHandler extends NodeHelper.NodeHandlerAdapter {
        @Override
        public void execute(JsonObject node, NodeContext ctx) {
            // Entry nodes declare no exec input, so this is where a run begins; it only fires the
            // exec output.
            MgmcNodeSupport.trigger(node, ctx);
        }

        @Override
        public Object getValue(JsonObject node, String portId, NodeContext ctx) {
            // Every port read, fixed or event member, goes through entryValue, whichever entry
            // type this handler was registered for.
            return entryValue(portId, ctx);
        }
    }

    /** Set nodes report the result stored by their last execute. */
    private abstract static class ResultHandler extends NodeHelper.NodeHandlerAdapter {
        /**
         * Subclasses supply execute, which stores the outcome with setResult before triggering;
         * getValue ignores portId because RESULT is the only value output.
         */
        @Override
        public Object getValue(JsonObject node, String portId, NodeContext ctx) {
            return MgmcNodeSupport.getResult(node, ctx);
        }
    }
}
