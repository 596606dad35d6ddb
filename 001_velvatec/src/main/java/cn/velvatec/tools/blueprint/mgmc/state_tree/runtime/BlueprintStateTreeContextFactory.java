/*
 * Turns a state-tree script request into a blueprint NodeContext builder for the triggering
 * entity. The builder gets trigger data from the entity: UUID, name, position and horizontal
 * speed. It also gets the event arguments as strings. Named properties carry the scope bridge,
 * tree and state ids, phase, event name and payload, visible event member ports, the parameter
 * snapshot and the raw argument list. Defaults for the state's variables are added when the SCXML
 * definition provides them. The builder is returned unbuilt, so callers can add more properties
 * before building.
 */
package cn.velvatec.tools.blueprint.mgmc.state_tree.runtime;

import cn.velvatec.state_tree.evaluator.adapter.StateTreeScriptRequest;
import cn.velvatec.state_tree.event.StateTreeEventMemberCatalog;
import cn.velvatec.state_tree.model.SCXML;
import cn.velvatec.state_tree.runtime.StateTreeVariableDefaults;
import cn.velvatec.tools.blueprint.mgmc.nodes.payload.BlueprintEventPayloads;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ltd.opens.mg.mc.core.blueprint.engine.NodeContext;

import net.minecraft.world.entity.Entity;

public final class BlueprintStateTreeContextFactory {
    /**
     * Property keys that blueprint nodes use to read these values back from the context; readers
     * must use the same strings.
     */
    public static final String PROPERTY_SCOPE = "spark.state_tree.scope";
    public static final String PROPERTY_VARIABLE_SCOPE = "spark.state_tree.variable_scope";
    public static final String PROPERTY_STATE_TREE_ID = "state_tree_id";
    public static final String PROPERTY_STATE_ID = "state_id";
    public static final String PROPERTY_PHASE = "phase";
    public static final String PROPERTY_EVENT_NAME = "event_name";
    public static final String PROPERTY_EVENT_PAYLOAD = "event_payload";
    public static final String PROPERTY_EVENT_MEMBER_PORTS = "event_member_ports";
    public static final String PROPERTY_PARAMETER_SNAPSHOT = "parameter_snapshot";
    public static final String PROPERTY_ARGS_LIST = "args_list";
    public static final String PROPERTY_SUBGRAPH_FRAME = "state_tree_subgraph_frame";
    public static final String PROPERTY_STATE_VARIABLE_DEFAULTS = "state_variable_defaults";

    private BlueprintStateTreeContextFactory() {
    }

    public static NodeContext.Builder create(StateTreeScriptRequest request, String blueprintName, BlueprintStateTreeScopeBridge scope) {
        Entity entity = request.getEntity();
        Map<String, ?> eventData = request.getEventData();
        Map<String, Object> eventPayload = BlueprintEventPayloads.stateTreeEventPayload(eventData);
        // Uses the "data" entry whenever that key is present, even if its value is null; otherwise
        // it uses the derived payload.
        List<Object> args = BlueprintEventPayloads.payloadArgs(eventData.containsKey("data") ? eventData.get("data") : eventPayload);
        String stateTreeEventName = stateTreeEventNameProperty(request.getEventName());
        NodeContext.Builder builder = new NodeContext.Builder(entity.level())
                .blueprintName(blueprintName)
                .eventName(blueprintEventNameFilter(stateTreeEventName))
                .args(args.stream().map(String::valueOf).toArray(String[]::new))
                .triggerUuid(entity.getUUID().toString())
                .triggerName(entity.getName().getString())
                .triggerEntity(entity)
                .triggerX(entity.getX())
                .triggerY(entity.getY())
                .triggerZ(entity.getZ())
                .triggerSpeed(entity.getDeltaMovement().horizontalDistance());
        // The same bridge object is stored under two keys, so either key reaches the same outputs
        // and exit flag.
        builder.addProperty(PROPERTY_SCOPE, scope)
                .addProperty(PROPERTY_VARIABLE_SCOPE, scope)
                .addProperty(PROPERTY_STATE_TREE_ID, request.getStateTreeId().toString())
                .addProperty(PROPERTY_STATE_ID, request.getStateId() == null ? "" : request.getStateId())
                .addProperty(PROPERTY_PHASE, request.getPhase().name())
                .addProperty(PROPERTY_EVENT_NAME, stateTreeEventName)
                .addProperty(PROPERTY_EVENT_PAYLOAD, eventPayload)
                .addProperty(PROPERTY_EVENT_MEMBER_PORTS, StateTreeEventMemberCatalog.visiblePortsForEvent(stateTreeEventName))
                .addProperty(PROPERTY_PARAMETER_SNAPSHOT, parameterSnapshot(request))
                .addProperty(PROPERTY_ARGS_LIST, args);
        seedStateVariables(builder, request);
        return builder;
    }

    static String blueprintEventNameFilter(String stateTreeEventName) { return ""; }

    static String stateTreeEventNameProperty(String eventName) { return eventName == null ? "" : eventName; }

    /**
     * Any missing or non-Map snapshot becomes an empty map, so the property is always a Map.
     */
    private static Object parameterSnapshot(StateTreeScriptRequest request) {
        Object snapshot = request.getScxmlContext().get("__stateTree_parameterSnapshot");
        return snapshot instanceof Map<?, ?> ? snapshot : Collections.emptyMap();
    }

    /**
     * Adds the property only when the context holds an SCXML definition with at least one default
     * for this state. Otherwise the key is left out entirely, and readers must handle that.
     */
    private static void seedStateVariables(NodeContext.Builder builder, StateTreeScriptRequest request) {
        Object definition = request.getScxmlContext().get("definition");
        if (!(definition instanceof SCXML scxml)) return;
        Map<String, ?> defaults = StateTreeVariableDefaults.stateDefaults(scxml.getMetadata(), request.getStateId());
        if (defaults.isEmpty()) return;
        // Copies into a LinkedHashMap, which keeps the order of the defaults map.
        builder.addProperty(PROPERTY_STATE_VARIABLE_DEFAULTS, new LinkedHashMap<>(defaults));
    }
}
