/*
 * Registers blueprint nodes that let graphs react to animation notify events carried in the
 * context's "event_payload" property. register installs a value node that tests the current event
 * payload against a name and phase. It also installs an exec node that asks
 * AnimationNotifyRuntimeMailbox for a matching entry and, on a match, merges that entry's payload
 * into the context before firing its exec output. Six getter nodes read one key from whatever
 * event_payload holds when they are evaluated, checking the nested "customPayload" map first, so a
 * getter reached after a matching wait node sees the merged notify fields.
 */
package cn.velvatec.tools.blueprint.mgmc.nodes.notify;

import cn.velvatec.animation.playback.notify.AnimationNotifyEventNames;
import cn.velvatec.npc.DbeNpc;
import cn.velvatec.npc.integration.state_tree.AnimationNotifyRuntimeMailbox;
import cn.velvatec.tools.blueprint.mgmc.MgmcNodeSupport;
import cn.velvatec.tools.blueprint.mgmc.nodes.DbeNodeColors;
import cn.velvatec.tools.blueprint.mgmc.nodes.payload.BlueprintEventPayloads;

import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import ltd.opens.mg.mc.core.blueprint.NodeDefinition;
import ltd.opens.mg.mc.core.blueprint.NodeHelper;
import ltd.opens.mg.mc.core.blueprint.engine.NodeContext;
import ltd.opens.mg.mc.core.blueprint.engine.NodeLogicRegistry;

import net.minecraft.world.entity.Entity;

public final class BlueprintAnimationNotifyNodes {
    /**
     * Flipped once by register, so node definitions are installed at most once even if register is
     * called repeatedly or from several threads.
     */
    private static final AtomicBoolean REGISTERED = new AtomicBoolean(false);
    private static final String CAT_ANIM_NOTIFY = "node_category.animation.notify";
    private static final String PHASE = "phase";
    private static final String CONSUME = "consume";
    private static final String MATCHED = "matched";

    private static final String NOTIFY_NAME = "notify_name";
    private static final String NOTIFY_KEY = "notify_key";
    private static final String NOTIFY_INSTANCE_ID = "notify_instance_id";
    private static final String INSTANCE_ID = "instance_id";
    private static final String PAYLOAD_KEY = "payload_key";
    private static final String PAYLOAD_VALUE = "payload_value";
    private static final String PAYLOAD = "payload";
    private static final String HAS_VALUE = "has_value";
    /**
     * Read once at class load; Boolean.getBoolean is true only when the system property
     * dbe.animNotify.waitTrace equals "true", ignoring case.
     */
    private static final boolean TRACE_WAIT_ANIM_NOTIFY = Boolean.getBoolean("dbe.animNotify.waitTrace");

    private BlueprintAnimationNotifyNodes() {
    }

    public static void register() {
        // Only the caller that wins the false-to-true compareAndSet goes on to register; every
        // later call returns here.
        if (!REGISTERED.compareAndSet(false, true)) {
            return;
        }

        registerIsAnimationNotifyEvent();
        registerWaitAnimationNotify();
        // The getters share one port layout and differ only in output port type, colour and the
        // PayloadType that picks the conversion.
        registerPayloadGetter("get_anim_notify_payload_value", "node.npc.get_anim_notify_payload_value.name", NodeDefinition.PortType.ANY, -5592406, PayloadType.ANY);
        registerPayloadGetter("get_anim_notify_payload_string", "node.npc.get_anim_notify_payload_string.name", NodeDefinition.PortType.STRING, -13312, PayloadType.STRING);
        registerPayloadGetter("get_anim_notify_payload_float", "node.npc.get_anim_notify_payload_float.name", NodeDefinition.PortType.FLOAT, -11141291, PayloadType.FLOAT);
        registerPayloadGetter("get_anim_notify_payload_int", "node.npc.get_anim_notify_payload_int.name", NodeDefinition.PortType.INT, -13391309, PayloadType.INT);
        registerPayloadGetter("get_anim_notify_payload_boolean", "node.npc.get_anim_notify_payload_boolean.name", NodeDefinition.PortType.BOOLEAN, -7208703, PayloadType.BOOLEAN);
        registerPayloadGetter("get_anim_notify_payload_entity", "node.npc.get_anim_notify_payload_entity.name", NodeDefinition.PortType.ENTITY, -11141121, PayloadType.ENTITY);
    }

    private static void registerIsAnimationNotifyEvent() {
        NodeHelper.setup("dbe_npc", "is_anim_notify_event", "node.npc.is_anim_notify_event.name")
                .category(CAT_ANIM_NOTIFY)
                .color(DbeNodeColors.STATE_TREE_PAYLOAD)
                .input("name", "node.mgmc.port.name", NodeDefinition.PortType.STRING, -13312, "")
                .input(PHASE, "node.npc.port.phase", NodeDefinition.PortType.STRING, -13312, "any")
                .output(MATCHED, "node.npc.port.matched", NodeDefinition.PortType.BOOLEAN, -7208703)
                .output(NOTIFY_NAME, "node.npc.port.notify_name", NodeDefinition.PortType.STRING, -13312)
                .output(NOTIFY_KEY, "node.npc.port.notify_key", NodeDefinition.PortType.STRING, -13312)
                .output(NOTIFY_INSTANCE_ID, "node.npc.port.notify_instance_id", NodeDefinition.PortType.STRING, -13312)
                .output(PHASE, "node.npc.port.phase", NodeDefinition.PortType.STRING, -13312)
                .output(PAYLOAD, "node.npc.port.payload", NodeDefinition.PortType.ANY, -5592406)
                .registerValue(BlueprintAnimationNotifyNodes::eventMatchValue);
    }

    /**
     * Recomputes the match from a fresh copy of event_payload on every port request. When
     * unmatched, the string ports yield "" and payload an empty map, so a non-matching event never
     * leaks its fields downstream.
     */
    private static Object eventMatchValue(JsonObject node, String portId, NodeContext ctx) {
        Map<String, Object> payload = eventPayload(ctx);
        boolean matched = matchesNotifyPayload(payload, MgmcNodeSupport.stringInput(node, ctx, "name"), MgmcNodeSupport.stringInput(node, ctx, PHASE));
        return switch (portId) {
            case MATCHED -> matched;
            case NOTIFY_NAME -> matched ? stringValue(payload.get("notifyName")) : "";
            case NOTIFY_KEY -> matched ? stringValue(payload.get("notifyKey")) : "";
            case NOTIFY_INSTANCE_ID -> matched ? stringValue(payload.get("notifyInstanceId")) : "";
            case PHASE -> matched ? stringValue(payload.get("phase")) : "";
            case PAYLOAD -> matched ? payload : Collections.emptyMap();
            // Unknown port ids yield null.
            default -> null;
        };
    }

    private static void registerWaitAnimationNotify() {
        NodeHelper.setup("dbe_npc", "wait_anim_notify", "node.npc.wait_anim_notify.name")
                .category(CAT_ANIM_NOTIFY)
                .color(DbeNodeColors.STATE_TREE_STRUCTURE)
                .execIn()
                .execOut()
                .input("name", "node.mgmc.port.name", NodeDefinition.PortType.STRING, -13312, "")
                .input(PHASE, "node.npc.port.phase", NodeDefinition.PortType.STRING, -13312, "any")
                .input(INSTANCE_ID, "node.npc.port.instance_id", NodeDefinition.PortType.STRING, -13312, "")
                .input(PAYLOAD_KEY, "node.npc.port.payload_key", NodeDefinition.PortType.STRING, -13312, "")
                .input(PAYLOAD_VALUE, "node.npc.port.payload_value", NodeDefinition.PortType.STRING, -13312, "")
                .input(CONSUME, "node.npc.port.consume", NodeDefinition.PortType.BOOLEAN, -7208703, false)
                .output(MATCHED, "node.npc.port.matched", NodeDefinition.PortType.BOOLEAN, -7208703)
                .output(PAYLOAD, "node.npc.port.payload", NodeDefinition.PortType.ANY, -5592406)
                .register(new NodeHelper.NodeHandlerAdapter() {
                    // Acts as a gate: exec continues only when the mailbox returns an entry,
                    // otherwise the node stops the flow here.
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        AnimationNotifyRuntimeMailbox.Entry entry = mailboxMatch(node, ctx);
                        boolean matched = entry != null;
                        Map<String, Object> payload = matched ? entry.getPayload() : Collections.emptyMap();
                        if (matched) {
                            // Done before triggerExec so nodes run from the exec output read the
                            // notify fields through event_payload.
                            installNotifyPayload(ctx, payload);
                        }
                        // Written on both outcomes, so a miss overwrites false and an empty map
                        // over the results of an earlier match.
                        MgmcNodeSupport.setRuntime(node, ctx, MATCHED, matched);
                        MgmcNodeSupport.setRuntime(node, ctx, PAYLOAD, payload);

                        // Tracing is limited to payloads carrying hitbox or source bone data, at
                        // either the top level or inside customPayload.
                        if (TRACE_WAIT_ANIM_NOTIFY && matched && isTraceNotifyPayload(payload)) {
                            logWaitAnimationNotifyTrace(node, ctx, payload);
                        }

                        if (matched) {
                            NodeLogicRegistry.triggerExec(node, "exec", ctx);
                        }
                    }

                    // Returns what the last execute stored; before any execute the defaults are
                    // false and an empty map.
                    @Override
                    public Object getValue(JsonObject node, String portId, NodeContext ctx) {
                        return switch (portId) {
                            case MATCHED -> MgmcNodeSupport.getRuntime(node, ctx, MATCHED, false);
                            case PAYLOAD -> MgmcNodeSupport.getRuntime(node, ctx, PAYLOAD, Collections.emptyMap());
                            default -> null;
                        };
                    }
                });
    }

    /**
     * Correlates the notify with the running task: taskId becomes "" when absent, and a missing or
     * unparseable taskStartTick becomes Long.MIN_VALUE. The consume flag and the optional payload
     * key and value filter are passed straight to the mailbox.
     */
    private static AnimationNotifyRuntimeMailbox.Entry mailboxMatch(JsonObject node, NodeContext ctx) {
        Entity entity = ctx.triggerEntity;
        Map<String, Object> payload = eventPayload(ctx);
        String taskId = stringValue(payload.get("taskId"));
        long startTick = longValue(payload.get("taskStartTick"), Long.MIN_VALUE);
        return AnimationNotifyRuntimeMailbox.match(
                entity,
                MgmcNodeSupport.stringInput(node, ctx, "name"),
                MgmcNodeSupport.stringInput(node, ctx, PHASE),
                MgmcNodeSupport.stringInput(node, ctx, INSTANCE_ID),
                startTick,
                taskId,
                MgmcNodeSupport.booleanInput(node, ctx, CONSUME),
                MgmcNodeSupport.stringInput(node, ctx, PAYLOAD_KEY),
                MgmcNodeSupport.stringInput(node, ctx, PAYLOAD_VALUE)
        );
    }

    /**
     * Notify keys override same-named keys already in the event payload. Example: current {taskId:
     * "t1", taskStartTick: 40} and notify {notifyKey: "swing", phase: "begin"} merge to all four
     * entries in that order.
     */
    private static void installNotifyPayload(NodeContext ctx, Map<String, Object> notifyPayload) {
        Map<String, Object> current = eventPayload(ctx);
        Map<String, Object> merged = new LinkedHashMap<>(current);
        merged.putAll(notifyPayload);
        if (current.containsKey("taskId") && !merged.containsKey("taskId")) {
            merged.put("taskId", current.get("taskId"));
        }
        if (current.containsKey("taskStartTick") && !merged.containsKey("taskStartTick")) {
            merged.put("taskStartTick", current.get("taskStartTick"));
        }
        // Replaces the context's payload with the merged copy; because it starts from
        // eventPayload, entries with null keys or values from the old payload are dropped.
        ctx.properties.put("event_payload", merged);
    }

    /**
     * Logs top-level hitbox fields beside their customPayload counterparts so it is visible which
     * level actually carries them.
     */
    private static void logWaitAnimationNotifyTrace(JsonObject node, NodeContext ctx, Map<String, Object> payload) {
        DbeNpc.LOGGER.debug("[AnimationNotifyWaitTrace] node={} entity={} notifyName={} notifyKey={} phase={} attackId={} sourceBone={} sourceSocket={} rawShape={} rawOffset={} rawCustomShape={} rawCustomOffset={} payloadKeys={} customKeys={} consume={}",
                nodeId(node),
                describeEntity(ctx.triggerEntity),
                payload.get("notifyName"),
                payload.get("notifyKey"),
                payload.get("phase"),
                payloadTraceValue(payload, "attackId"),
                payloadTraceValue(payload, "sourceBone"),
                payloadTraceValue(payload, "sourceSocket"),
                payload.get("hitboxShape"),
                payload.get("hitboxOffset"),
                customPayloadValue(payload, "hitboxShape"),
                customPayloadValue(payload, "hitboxOffset"),
                payload.keySet(),
                customPayloadKeys(payload),
                MgmcNodeSupport.booleanInput(node, ctx, CONSUME));
    }

    /**
     * A top-level key counts even when its value is null, while a customPayload entry must be
     * non-null.
     */
    private static boolean isTraceNotifyPayload(Map<String, Object> payload) {
        stringValue(payload.get("notifyName"));
        return payload.containsKey("hitboxShape")
                || payload.containsKey("sourceBone")
                || customPayloadValue(payload, "hitboxShape") != null
                || customPayloadValue(payload, "sourceBone") != null;
    }

    /**
     * Top-level value first, falling back to customPayload; this is the reverse of
     * animPayloadValue's precedence.
     */
    private static Object payloadTraceValue(Map<String, Object> payload, String key) {
        Object value = payload.get(key);
        return value == null ? customPayloadValue(payload, key) : value;
    }

    /**
     * Null when customPayload is absent or not a map.
     */
    private static Object customPayloadValue(Map<String, Object> payload, String key) {
        Object customPayload = payload.get("customPayload");
        if (customPayload instanceof Map<?, ?> customMap) {
            return customMap.get(key);
        }
        return null;
    }

    /**
     * Yields an empty set when there is no map-shaped customPayload, so the trace line always has
     * a value.
     */
    private static Object customPayloadKeys(Map<String, Object> payload) {
        Object customPayload = payload.get("customPayload");
        if (customPayload instanceof Map<?, ?> customMap) {
            return customMap.keySet();
        }
        return Collections.emptySet();
    }

    /**
     * The lambda captures payloadType, so each registered getter converts with its own type while
     * sharing payloadValue.
     */
    private static void registerPayloadGetter(String id, String nameKey, NodeDefinition.PortType outputType, int outputColor, PayloadType payloadType) {
        NodeHelper.setup("dbe_npc", id, nameKey)
                .category(CAT_ANIM_NOTIFY)
                .color(DbeNodeColors.STATE_TREE_PAYLOAD)
                .input("name", "node.mgmc.port.name", NodeDefinition.PortType.STRING, -13312, "")
                .output("value", "node.mgmc.port.value", outputType, outputColor)
                .output(HAS_VALUE, "node.npc.port.has_value", NodeDefinition.PortType.BOOLEAN, -7208703)
                .registerValue((node, portId, ctx) -> payloadValue(node, portId, ctx, payloadType));
    }

    /**
     * has_value reports key presence only. The value port resolves the raw value first, then wraps
     * it in a one-entry map so the BlueprintEventPayloads converters, which take a map and key,
     * apply their usual conversion to that value.
     */
    private static Object payloadValue(JsonObject node, String portId, NodeContext ctx, PayloadType payloadType) {
        String key = MgmcNodeSupport.stringInput(node, ctx, "name");
        Object payload = ctx.properties.get("event_payload");
        if (HAS_VALUE.equals(portId)) {
            return hasAnimPayloadKey(payload, key);
        }
        Object value = animPayloadValue(payload, key);
        // singletonMap accepts a null key or value, so a blank name or missing key still reaches
        // the converter.
        Map<String, Object> singleValuePayload = Collections.singletonMap(key, value);
        // The switch covers every PayloadType constant, so no default branch is required.
        return switch (payloadType) {
            case ANY -> value;
            case STRING -> BlueprintEventPayloads.payloadStringValue(singleValuePayload, key);
            case FLOAT -> BlueprintEventPayloads.payloadDoubleValue(singleValuePayload, key);
            case INT -> BlueprintEventPayloads.payloadIntValue(singleValuePayload, key);
            case BOOLEAN -> BlueprintEventPayloads.payloadBooleanValue(singleValuePayload, key);
            case ENTITY -> BlueprintEventPayloads.payloadEntityValue(singleValuePayload, key);
        };
    }

    /**
     * An event with a blank notifyKey or phase never matches. A blank name query matches any key,
     * and the phase query "any" matches any phase. Example: payload {notifyKey: "swing", phase:
     * "BEGIN"} with name "" and phase "Begin" lowercases to "begin" on both sides and matches.
     */
    private static boolean matchesNotifyPayload(Map<String, Object> payload, String name, String phase) {
        String notifyKey = stringValue(payload.get("notifyKey"));
        String notifyPhase = stringValue(payload.get("phase")).toLowerCase(Locale.ROOT);
        if (notifyKey.isBlank() || notifyPhase.isBlank()) {
            return false;
        }

        String nameQuery = normalizedQueryName(name);
        String phaseQuery = phaseQuery(phase);
        // The key comparison is exact, so the query must normalise to the same form as the stored
        // notifyKey.
        boolean nameMatches = nameQuery.isBlank() || notifyKey.equals(nameQuery);
        boolean phaseMatches = "any".equals(phaseQuery) || notifyPhase.equals(phaseQuery);
        return nameMatches && phaseMatches;
    }

    /**
     * Accepts full event names as well as bare keys. Example: "anim.notify.Swing.begin" loses the
     * prefix, ignoring case, then ".begin", and "Swing" is passed to
     * AnimationNotifyEventNames.notifyKey.
     */
    private static String normalizedQueryName(String raw) {
        if (raw == null || raw.trim().isEmpty()) {
            return "";
        }

        String name = raw.trim();
        String prefix = "anim.notify.";
        if (name.regionMatches(true, 0, prefix, 0, prefix.length())) {
            name = name.substring(prefix.length());
        }

        // At most one suffix is stripped; the break stops after the first match, so "x.end.tick"
        // becomes "x.end".
        String[] suffixes = {".point", ".begin", ".tick", ".end"};
        for (String suffix : suffixes) {
            if (name.toLowerCase(Locale.ROOT).endsWith(suffix)) {
                name = name.substring(0, name.length() - suffix.length());
                break;
            }
        }
        return AnimationNotifyEventNames.notifyKey(name);
    }

    /**
     * A key present in customPayload wins even when it maps to null, hiding any top-level value
     * under the same key.
     */
    private static Object animPayloadValue(Object payload, String key) {
        if (key == null || key.isBlank() || !(payload instanceof Map<?, ?> map)) {
            return null;
        }
        Object customPayload = map.get("customPayload");
        if (customPayload instanceof Map<?, ?> customMap && customMap.containsKey(key)) {
            return customMap.get(key);
        }
        return map.get(key);
    }

    /**
     * Uses the same lookup order as animPayloadValue, so has_value is true exactly when either
     * level contains the key.
     */
    private static boolean hasAnimPayloadKey(Object payload, String key) {
        if (key == null || key.isBlank() || !(payload instanceof Map<?, ?> map)) {
            return false;
        }
        Object customPayload = map.get("customPayload");
        return (customPayload instanceof Map<?, ?> customMap && customMap.containsKey(key)) || map.containsKey(key);
    }

    /**
     * Null or blank input means "any"; typing "ANY" is lowercased to the same wildcard.
     */
    private static String phaseQuery(String raw) {
        String value = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        return value.isBlank() ? "any" : value;
    }

    /**
     * Returns a detached LinkedHashMap with string keys, dropping entries whose key or value is
     * null, so callers can read and merge without touching the stored object. A missing or non-map
     * property yields the immutable empty map.
     */
    private static Map<String, Object> eventPayload(NodeContext ctx) {
        Object value = ctx.properties.get("event_payload");
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    copy.put(entry.getKey().toString(), entry.getValue());
                }
            }
            return copy;
        }
        return Collections.emptyMap();
    }

    /**
     * Null becomes "", so callers can call isBlank or toLowerCase without null checks.
     */
    private static String stringValue(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    private static String nodeId(JsonObject node) {
        return node != null && node.has("id") ? node.get("id").getAsString() : "";
    }

    /**
     * Combines the class name, numeric id and UUID so trace lines can be matched to a specific
     * entity.
     */
    private static String describeEntity(Entity entity) {
        if (entity == null) {
            return "null";
        }
        return entity.getClass().getSimpleName() + "#" + entity.getId() + "/" + entity.getUUID();
    }

    /**
     * Numbers are narrowed with longValue, so 12.9 becomes 12. Strings are trimmed and parsed as
     * integers, so "12.5" and "" fall back.
     */
    private static long longValue(Object value, long fallback) {
        if (value instanceof Number number) {
            return number.longValue();
        }
        if (value instanceof String string) {
            try {
                return Long.parseLong(string.trim());
            } catch (NumberFormatException ignored) {
                return fallback;
            }
        }
        return fallback;
    }

    /**
     * Chooses which BlueprintEventPayloads conversion a getter node applies; ANY returns the raw
     * resolved value unchanged.
     */
    private enum PayloadType {
        ANY,
        STRING,
        FLOAT,
        INT,
        BOOLEAN,
        ENTITY
    }
}
