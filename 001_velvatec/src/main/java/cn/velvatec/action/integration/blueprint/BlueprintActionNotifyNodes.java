/*
 * Registers the blueprint nodes for action-notify windows and wires each one to the hitbox,
 * playback, particle and event runtimes. The nodes are an entry node that routes by phase, a
 * hitbox-collision entry that routes by collision type, a defense-hitbox check, hit-stop,
 * collision particles, event sending, hitbox and window closing, and an exit-condition filter.
 * Each handler reads per-run values that the caller puts into ctx.properties, such as phase,
 * window_type, window_parameters, the collision_* keys, window_runtime_state, window_control and
 * action_hitbox_scope. It stores its outputs as runtime data keyed by the node id, and getValue
 * reads that data back when a downstream node pulls a port. The defense check also writes
 * collision_position into the shared properties, which the particle node reads later in the same
 * run.
 */
package cn.velvatec.action.integration.blueprint;

import cn.velvatec.action.notifications.particle.ActionCollisionParticleEffectRuntime;
import cn.velvatec.action.notifications.runtime.ActionNotifyGraphControl;
import cn.velvatec.action.notifications.window.ActionWindowCapability;
import cn.velvatec.action.notifications.window.ActionWindowTypeRegistry;
import cn.velvatec.action.runtime.blueprint.ActionHitboxCollisionRuntime;
import cn.velvatec.action.runtime.blueprint.ActionHitboxScopeController;
import cn.velvatec.action.runtime.blueprint.ActionNotifyGraphBlueprintExecutor;
import cn.velvatec.action.runtime.playback.ActionPlaybackController;
import cn.velvatec.action.trigger.event.ActionBlueprintEventBridge;
import cn.velvatec.action.trigger.event.ActionRouteEventCatalog;
import cn.velvatec.gas.hitbox.HitboxAttackPreviewCache;
import cn.velvatec.gas.hitbox.HitboxWindowRuntime;
import cn.velvatec.tools.blueprint.mgmc.MgmcNodeSupport;
import cn.velvatec.tools.blueprint.mgmc.nodes.DbeNodeColors;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import ltd.opens.mg.mc.core.blueprint.NodeDefinition;
import ltd.opens.mg.mc.core.blueprint.NodeHelper;
import ltd.opens.mg.mc.core.blueprint.data.XYZ;
import ltd.opens.mg.mc.core.blueprint.engine.NodeContext;
import ltd.opens.mg.mc.core.blueprint.engine.NodeLogicRegistry;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class BlueprintActionNotifyNodes {
    /**
     * Guards register so the node definitions are installed once; compareAndSet lets only the
     * first caller through, even when calls race across threads.
     */
    private static final AtomicBoolean REGISTERED = new AtomicBoolean(false);
    private static final String CATEGORY = "node_category.action.notify";
    private static final String UPDATE = "update";
    private static final String EXIT = "exit";
    private static final String EXIT_CONDITION = "exit_condition";
    private static final String DEFENDED = "defended";
    private static final String RUNNING = "running";
    private static final String ATTACKER = "attacker";
    private static final String ATTACK_FIELDS = "attack_fields";
    private static final String DEFENSE_POSITION = "defense_position";
    private static final String HIT_COUNT = "hit_count";
    private static final String PAYLOAD = "payload";
    private static final String ATTACK_BODY = "attack_body";
    private static final String ATTACK_ATTACK = "attack_attack";
    private static final String ATTACK_DEFENSE = "attack_defense";
    private static final String COLLISION_COLLISION = "collision_collision";
    private static final String CLOSED_COUNT = "closed_count";
    private static final String COLLISION_TYPE = "collision_type";
    private static final String CURRENT_FIELDS = "current_fields";
    private static final String OTHER_FIELDS = "other_fields";
    private static final String OTHER_ENTITY = "other_entity";
    private static final String COLLISION_POSITION = "collision_position";
    private static final String PARTICLE_STYLE = "particle_style";
    private static final String PARTICLE_COUNT = "particle_count";
    /**
     * The "any" condition matches every exit reason in exitReasonMatches, including an empty one.
     */
    private static final String ANY_EXIT = "any";
    private static final String SPEED_MULTIPLIER = "speed_multiplier";
    private static final String DURATION_SECONDS = "duration_seconds";
    private static final String HIT_STOP_TARGET = "hit_stop_target";
    /**
     * Holds the same string as ATTACKER, but is used only as a hit-stop enum option and never as a
     * port id.
     */
    private static final String HIT_STOP_ATTACKER = "attacker";
    private static final String HIT_STOP_VICTIM = "victim";
    private static final String HIT_STOP_BOTH = "both";
    /**
     * Option list for the hit-stop target enum port; the port default is HIT_STOP_BOTH.
     */
    private static final String[] HIT_STOP_TARGETS = {HIT_STOP_ATTACKER, HIT_STOP_VICTIM, HIT_STOP_BOTH};
    /**
     * Option list for the exit-condition enum; apart from "any", each entry is compared with the
     * normalized exit_reason property.
     */
    private static final String[] EXIT_CONDITIONS = {ANY_EXIT, "natural", "interrupt", "stop", "seek", "loop_boundary", "graph_request"};

    private BlueprintActionNotifyNodes() {
    }

    /**
     * Only the first call does any work; registerActionHitStop also registers the collision
     * particle node, so that node exists once register has run.
     */
    public static void register() {
        if (!REGISTERED.compareAndSet(false, true)) {
            return;
        }
        registerEntry();
        registerHitboxCollisionEntry();
        registerCancelCurrentHitbox();
        registerCloseActionHitboxes();
        registerDefenseHitboxCheck();
        registerActionHitStop();
        registerSendActionEvent();
        registerCloseWindow();
        registerExitCondition();
    }

    /**
     * Hit-stop node: the target enum defaults to both, and the speed multiplier and duration
     * default to 0.05 and 0.08 seconds. The result is true when at least one entity accepted the
     * hit stop.
     */
    private static void registerActionHitStop() {
        NodeHelper.setup("dbe_npc", "apply_action_hit_stop", "node.npc.apply_action_hit_stop.name")
                .category(CATEGORY)
                .color(DbeNodeColors.STATE_TREE_STRUCTURE)
                .execIn()
                .execOut()
                .input(HIT_STOP_TARGET, "node.npc.port.hit_stop_target", NodeDefinition.PortType.ENUM, 0xFFFFCC00, true, HIT_STOP_BOTH, HIT_STOP_TARGETS)
                .input(SPEED_MULTIPLIER, "node.npc.port.speed_multiplier", NodeDefinition.PortType.FLOAT, 0xFF55FF55, 0.05f)
                .input(DURATION_SECONDS, "node.npc.port.duration_seconds", NodeDefinition.PortType.FLOAT, 0xFF55FF55, 0.08f)
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, 0xFF920101)
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        Entity owner = ctx.triggerEntity;
                        // The target is normalized here and again inside the hitStopTargets
                        // helpers; normalizing twice gives the same value.
                        String target = normalizeHitStopTarget(MgmcNodeSupport.stringInput(node, ctx, HIT_STOP_TARGET));
                        float speedMultiplier = MgmcNodeSupport.floatInput(node, ctx, SPEED_MULTIPLIER);
                        float durationSeconds = MgmcNodeSupport.floatInput(node, ctx, DURATION_SECONDS);
                        boolean wantsAttacker = hitStopTargetsAttacker(target);
                        boolean wantsVictim = hitStopTargetsVictim(target);
                        // Victims are resolved only when the target includes the victim side, so
                        // an attacker-only hit stop never looks up collision entities.
                        List<Entity> victims = wantsVictim ? hitStopVictims(ctx) : Collections.emptyList();
                        // The && short-circuits, so applyOwnerHitStop is not called on the owner
                        // when only victims are targeted.
                        boolean attackerAccepted = wantsAttacker && ActionPlaybackController.applyOwnerHitStop(owner, speedMultiplier, durationSeconds);
                        int acceptedVictims = 0;
                        for (Entity victim : victims) {
                            // Each victim gets its own call, and a refusal from one does not stop
                            // the rest. For example, with two victims of which one accepts,
                            // acceptedVictims ends at 1.
                            if (ActionPlaybackController.applyOwnerHitStop(victim, speedMultiplier, durationSeconds)) {
                                acceptedVictims++;
                            }
                        }
                        // With target "victim" and no victims found, this is false, and
                        // attackerAccepted is false too, so the result is false.
                        boolean victimAccepted = wantsVictim && acceptedVictims > 0;
                        boolean accepted = attackerAccepted || victimAccepted;
                        // The result is stored before exec fires, so nodes downstream that pull
                        // the result port see this run's value.
                        ctx.setRuntimeData(nodeId(node), "result", accepted);
                        NodeLogicRegistry.triggerExec(node, "exec", ctx);
                    }

                    @Override
                    public Object getValue(JsonObject node, String portId, NodeContext ctx) {
                        // Falls back to false when the node has not run yet for this id.
                        return "result".equals(portId) ? ctx.getRuntimeData(nodeId(node), "result", false) : null;
                    }
                });
        // The particle node is registered from here, not from register, so it depends on this
        // method being called.
        registerCollisionParticleEffect();
    }

    /**
     * Particle node: style defaults to "parry_spark" and count to 10; the result is whatever the
     * particle runtime's play reports.
     */
    private static void registerCollisionParticleEffect() {
        NodeHelper.setup("dbe_npc", "play_collision_particle", "node.npc.play_collision_particle.name")
                .category(CATEGORY)
                .color(DbeNodeColors.STATE_TREE_STRUCTURE)
                .execIn()
                .input(PARTICLE_STYLE, "node.npc.port.particle_style", NodeDefinition.PortType.STRING, 0xFFFFCC00, "parry_spark")
                .input(PARTICLE_COUNT, "node.npc.port.particle_count", NodeDefinition.PortType.INT, 0xFF33AA33, 10)
                .execOut()
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, 0xFF920101)
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        // collision_position is put into the properties by the defense check or by
                        // the caller of a collision event; both it and the executor's hit position
                        // go to resolvePoint, which picks the point used.
                        Object collisionPosition = ctx.properties.get(COLLISION_POSITION);
                        Object hitPosition = ActionNotifyGraphBlueprintExecutor.hitPosition(ctx);
                        Object effectPosition = ActionCollisionParticleEffectRuntime.INSTANCE.resolvePoint(
                                collisionPosition,
                                hitPosition
                        );
                        boolean result = ActionCollisionParticleEffectRuntime.INSTANCE.play(
                                ctx.triggerEntity,
                                effectPosition,
                                MgmcNodeSupport.stringInput(node, ctx, PARTICLE_STYLE),
                                MgmcNodeSupport.intInput(node, ctx, PARTICLE_COUNT)
                        );
                        // Stored before exec fires so downstream nodes pulling the result see it.
                        ctx.setRuntimeData(nodeId(node), "result", result);
                        NodeLogicRegistry.triggerExec(node, "exec", ctx);
                    }

                    @Override
                    public Object getValue(JsonObject node, String portId, NodeContext ctx) {
                        return "result".equals(portId) ? ctx.getRuntimeData(nodeId(node), "result", false) : null;
                    }
                });
    }

    /**
     * Defense check node: the running exec fires when nothing was defended and the phase is not
     * exit, and defended fires once for each attack-box contact. The data ports describe the
     * contact currently being handled.
     */
    private static void registerDefenseHitboxCheck() {
        NodeHelper.setup("dbe_npc", "defense_hitbox_check", "node.npc.defense_hitbox_check.name")
                .category("node_category.animation.hitbox_advanced")
                .color(DbeNodeColors.STATE_TREE_STRUCTURE)
                .execIn()
                .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, 0xFF55FFFF)
                .output("running", "node.npc.port.running", NodeDefinition.PortType.EXEC, 0xFFFFFFFF)
                .output("defended", "node.npc.port.defended", NodeDefinition.PortType.EXEC, 0xFFFFFFFF)
                .output(ATTACKER, "node.npc.port.attacker", NodeDefinition.PortType.ENTITY, 0xFF55FFFF)
                .output(ATTACK_FIELDS, "node.npc.port.attack_fields", NodeDefinition.PortType.ANY, 0xFFAAAAAA)
                .output(DEFENSE_POSITION, "node.npc.port.defense_position", NodeDefinition.PortType.XYZ, 0xFF55FFCC)
                .output(HIT_COUNT, "node.npc.port.hit_count", NodeDefinition.PortType.INT, 0xFF33AA33)
                .output(PAYLOAD, "node.npc.port.payload", NodeDefinition.PortType.ANY, 0xFFAAAAAA)
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        executeDefenseHitboxCheck(node, ctx);
                    }

                    @Override
                    public Object getValue(JsonObject node, String portId, NodeContext ctx) {
                        String id = nodeId(node);
                        return switch (portId) {
                            case ATTACKER -> {
                                // The attacker slot holds Optional.empty when there is no
                                // attacker, so a non-Entity value becomes null on the port.
                                Object value = ctx.getRuntimeData(id, ATTACKER, Optional.empty());
                                yield value instanceof Entity ? value : null;
                            }
                            case ATTACK_FIELDS -> ctx.getRuntimeData(id, ATTACK_FIELDS, Collections.emptyMap());
                            case DEFENSE_POSITION -> {
                                Object value = ctx.getRuntimeData(id, DEFENSE_POSITION, Optional.empty());
                                // The position is stored as a Minecraft Vec3 and turned into the
                                // blueprint XYZ type; Optional.empty or any other value gives
                                // null.
                                yield value instanceof Vec3 position ? new XYZ(position.x, position.y, position.z) : null;
                            }
                            // Defaults match clearDefenseOutputs, so a node that never ran reads 0
                            // hits and empty maps.
                            case HIT_COUNT -> ctx.getRuntimeData(id, HIT_COUNT, 0);
                            case PAYLOAD -> ctx.getRuntimeData(id, PAYLOAD, Collections.emptyMap());
                            default -> null;
                        };
                    }
                });
    }

    /**
     * Event entry node with no exec input: the caller runs it with collision_* properties set, and
     * it fires one of four exec ports chosen by collision type.
     */
    private static void registerHitboxCollisionEntry() {
        NodeHelper.setup("dbe_npc", "on_hitbox_collision", "node.npc.on_hitbox_collision.name")
                .category(CATEGORY)
                .color(DbeNodeColors.STATE_TREE_STRUCTURE)
                .output(ATTACK_BODY, "node.npc.hitbox_collision.port.attack_body", NodeDefinition.PortType.EXEC, 0xFFFFFFFF)
                .output(ATTACK_ATTACK, "node.npc.hitbox_collision.port.attack_attack", NodeDefinition.PortType.EXEC, 0xFFFFFFFF)
                .output(ATTACK_DEFENSE, "node.npc.hitbox_collision.port.attack_defense", NodeDefinition.PortType.EXEC, 0xFFFFFFFF)
                .output(COLLISION_COLLISION, "node.npc.hitbox_collision.port.collision_collision", NodeDefinition.PortType.EXEC, 0xFFFFFFFF)
                .output("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, 0xFF55FFFF)
                .output(OTHER_ENTITY, "node.npc.port.other_entity", NodeDefinition.PortType.ENTITY, 0xFF55FFFF)
                .output(COLLISION_TYPE, "node.npc.port.collision_type", NodeDefinition.PortType.STRING, 0xFFFFCC00)
                .output(CURRENT_FIELDS, "node.npc.port.current_hitbox_fields", NodeDefinition.PortType.ANY, 0xFFAAAAAA)
                .output(OTHER_FIELDS, "node.npc.port.other_hitbox_fields", NodeDefinition.PortType.ANY, 0xFFAAAAAA)
                .output(COLLISION_POSITION, "node.npc.port.collision_position", NodeDefinition.PortType.ANY, 0xFFAAAAAA)
                .output(PAYLOAD, "node.npc.port.payload", NodeDefinition.PortType.ANY, 0xFFAAAAAA)
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        // A missing collision_type becomes "", which maps to no port, so an
                        // unknown or absent type fires nothing.
                        String port = collisionExecutionPort(String.valueOf(ctx.properties.getOrDefault(COLLISION_TYPE, "")));
                        if (port != null) {
                            NodeLogicRegistry.triggerExec(node, port, ctx);
                        }
                    }

                    @Override
                    public Object getValue(JsonObject node, String portId, NodeContext ctx) {
                        return switch (portId) {
                            case "entity" -> ctx.triggerEntity;
                            // The other entity is looked up from the numeric
                            // collision_other_entity_id each time the port is read.
                            case OTHER_ENTITY -> collisionOtherEntity(ctx);
                            // Gives a readable label for the type; unknown types get the fallback
                            // label, not null.
                            case COLLISION_TYPE -> collisionTypeName(String.valueOf(ctx.properties.getOrDefault(COLLISION_TYPE, "")));
                            case CURRENT_FIELDS -> ctx.properties.getOrDefault("collision_current_fields", Collections.emptyMap());
                            case OTHER_FIELDS -> ctx.properties.getOrDefault("collision_other_fields", Collections.emptyMap());
                            case COLLISION_POSITION -> ctx.properties.get(COLLISION_POSITION);
                            case PAYLOAD -> ctx.properties.getOrDefault("collision_payload", Collections.emptyMap());
                            default -> null;
                        };
                    }
                });
    }

    /**
     * Cancel-hitbox node: the result is true only when it actually cancelled the collision state
     * and closed the window.
     */
    private static void registerCancelCurrentHitbox() {
        NodeHelper.setup("dbe_npc", "cancel_current_hitbox", "node.npc.cancel_current_hitbox.name")
                .category(CATEGORY)
                .color(DbeNodeColors.STATE_TREE_STRUCTURE)
                .execIn()
                .execOut()
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, 0xFF920101)
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        Entity owner = ctx.triggerEntity;
                        Map<String, Object> runtimeState = collisionRuntimeState(ctx);
                        HitboxWindowRuntime.WindowKey key = currentHitboxWindowKey(owner, ctx);
                        // All four checks must pass; requiring collision_type means this works
                        // only inside a hitbox-collision run, not in a plain notify run.
                        boolean valid = owner != null
                                && runtimeState != null
                                && key != null
                                && ctx.properties.containsKey(COLLISION_TYPE);
                        if (valid) {
                            // Cancels the shared collision runtime state first, then closes the
                            // hitbox window for the same owner and key.
                            ActionHitboxCollisionRuntime.cancel(runtimeState);
                            HitboxWindowRuntime.close(owner, key);
                        }
                        ctx.setRuntimeData(nodeId(node), "result", valid);
                        NodeLogicRegistry.triggerExec(node, "exec", ctx);
                    }

                    @Override
                    public Object getValue(JsonObject node, String portId, NodeContext ctx) {
                        return "result".equals(portId) ? ctx.getRuntimeData(nodeId(node), "result", false) : null;
                    }
                });
    }

    /**
     * Close-hitboxes node: the result reports whether a scope controller was present, and
     * closed_count reports how many windows it closed.
     */
    private static void registerCloseActionHitboxes() {
        NodeHelper.setup("dbe_npc", "close_action_hitboxes", "node.npc.close_action_hitboxes.name")
                .category(CATEGORY)
                .color(DbeNodeColors.STATE_TREE_STRUCTURE)
                .execIn()
                .execOut()
                .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, 0xFF920101)
                .output(CLOSED_COUNT, "node.npc.port.closed_count", NodeDefinition.PortType.INT, 0xFF33AA33)
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        Object raw = ctx.properties.get("action_hitbox_scope");
                        // With no controller in the properties, the node still continues, with
                        // result false and closed_count 0.
                        ActionHitboxScopeController controller = raw instanceof ActionHitboxScopeController value ? value : null;
                        int closed = controller == null ? 0 : controller.closeCurrentSectionWindows();
                        String id = nodeId(node);
                        ctx.setRuntimeData(id, "result", controller != null);
                        ctx.setRuntimeData(id, CLOSED_COUNT, closed);
                        NodeLogicRegistry.triggerExec(node, "exec", ctx);
                    }

                    @Override
                    public Object getValue(JsonObject node, String portId, NodeContext ctx) {
                        return switch (portId) {
                            case "result" -> ctx.getRuntimeData(nodeId(node), "result", false);
                            case CLOSED_COUNT -> ctx.getRuntimeData(nodeId(node), CLOSED_COUNT, 0);
                            default -> null;
                        };
                    }
                });
    }

    /**
     * Samples the owner's hitbox window for incoming attack boxes and routes to running or
     * defended. It keeps the output slots in step with the contact being reported.
     */
    private static void executeDefenseHitboxCheck(JsonObject node, NodeContext ctx) {
        String id = nodeId(node);
        // The phase is normalized so that " Exit " counts as exit when deciding whether running
        // should fire.
        String phase = normalize(String.valueOf(ctx.properties.getOrDefault(
                "phase",
                ""
        )));
        Entity owner = MgmcNodeSupport.entityOrTrigger(node, ctx, "entity");
        String windowType = String.valueOf(ctx.properties.getOrDefault(
                "window_type",
                ""
        ));
        // Window types without the DEFENSE_HITBOX capability, or a missing owner, take the same
        // path as no contacts: outputs are cleared and running fires unless the phase is exit.
        if (owner == null || !ActionWindowTypeRegistry.Companion.standard().hasCapability(
                windowType,
                ActionWindowCapability.DEFENSE_HITBOX
        )) {
            clearDefenseOutputs(id, ctx);
            if (defenseCheckShouldContinue(phase)) {
                NodeLogicRegistry.triggerExec(node, RUNNING, ctx);
            }
            return;
        }
        HitboxWindowRuntime.WindowKey key = currentHitboxWindowKey(owner, ctx);
        // Samples only when the window is ready. Passing the owner's position as both positions
        // samples in place at the current tick, with no sweep between two points.
        HitboxWindowRuntime.SampleResult sample = HitboxWindowRuntime.isReady(key)
                ? HitboxWindowRuntime.sample(owner, key, owner.position(), owner.position())
                : null;
        // Only attack-box contacts count as something defended; body, defense and collision-box
        // contacts are dropped.
        List<HitboxWindowRuntime.CollisionContact> contacts = sample == null
                ? Collections.emptyList()
                : sample.getAcceptedContacts().stream()
                .filter(contact -> contact.getObjectType() == HitboxWindowRuntime.CollisionObjectType.ATTACK_BOX)
                .toList();
        // Clears the outputs so a contact from an earlier run is not reported again.
        if (contacts.isEmpty()) {
            clearDefenseOutputs(id, ctx);
            if (defenseCheckShouldContinue(phase)) {
                NodeLogicRegistry.triggerExec(node, RUNNING, ctx);
            }
            return;
        }
        // Read from window_parameters, with false when it is absent or not a boolean.
        boolean cacheAttackPreview = defenseWindowBoolean(ctx, "cacheAttackPreview", false);
        // Defended fires once per contact, and the slots are overwritten before each firing.
        // Downstream nodes therefore see only the contact being handled, while hit_count holds the
        // total; with three contacts it reads 3 on each of the three firings.
        for (HitboxWindowRuntime.CollisionContact contact : contacts) {
            Entity attacker = owner.level().getEntity(contact.getEntityId());
            // Optional.empty is stored for a missing attacker; getValue turns that into null.
            ctx.setRuntimeData(id, ATTACKER, attacker == null ? Optional.empty() : attacker);
            Map<String, Object> attackFields = contact.getTargetFields();
            if (cacheAttackPreview && attacker != null) {
                // Cached preview fields replace the contact's target fields only when the cache
                // has a non-empty entry for this owner and attacker pair.
                Map<String, Object> previewFields = HitboxAttackPreviewCache.peek(owner, attacker);
                if (!previewFields.isEmpty()) {
                    attackFields = previewFields;
                }
            }
            ctx.setRuntimeData(id, ATTACK_FIELDS, attackFields);
            ctx.setRuntimeData(id, DEFENSE_POSITION, contact.getPosition());
            ctx.setRuntimeData(id, HIT_COUNT, contacts.size());
            // sample is non-null here, because contacts is empty whenever sample is null.
            ctx.setRuntimeData(id, PAYLOAD, sample.getPayload());
            // Written into the shared properties so a later particle node in this run can resolve
            // its point from the contact.
            ctx.properties.put(COLLISION_POSITION, contact.getPosition());
            ActionNotifyGraphBlueprintExecutor.publishHitPosition(ctx, contact.getPosition());
            NodeLogicRegistry.triggerExec(node, DEFENDED, ctx);
        }
    }

    /**
     * Send-event node: event_name defaults to "block_succeeded" among the catalog's blueprint
     * options; exec goes to sent or failed as the bridge's send result decides.
     */
    private static void registerSendActionEvent() {
        NodeHelper.setup("dbe_npc", "send_action_event", "node.npc.send_action_event.name")
                .category("node_category.animation.hitbox_advanced")
                .color(DbeNodeColors.STATE_TREE_STRUCTURE)
                .execIn()
                .input("event_target", "node.npc.port.event_target", NodeDefinition.PortType.ENTITY, 0xFF55FFFF)
                .input("event_source", "node.npc.port.event_source", NodeDefinition.PortType.ENTITY, 0xFF55FFFF)
                .input("event_name", "node.npc.port.event_name", NodeDefinition.PortType.ENUM, 0xFFFFCC00, true, "block_succeeded", ActionRouteEventCatalog.blueprintOptions())
                .input("event_fields", "node.npc.port.event_custom_fields", NodeDefinition.PortType.ANY, 0xFFAAAAAA)
                .output("sent", "node.npc.port.event_sent", NodeDefinition.PortType.EXEC, 0xFFFFFFFF)
                .output("failed", "node.npc.port.event_failed", NodeDefinition.PortType.EXEC, 0xFFFFFFFF)
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        Entity target = MgmcNodeSupport.entityInput(node, ctx, "event_target", null);
                        Entity source = MgmcNodeSupport.entityInput(node, ctx, "event_source", null);
                        Object rawEvent = NodeLogicRegistry.evaluateInput(node, "event_name", ctx);
                        Object fields = NodeLogicRegistry.evaluateInput(node, "event_fields", ctx);
                        boolean sent = ActionBlueprintEventBridge.send(
                                target,
                                source,
                                rawEvent == null ? "" : String.valueOf(rawEvent),
                                fields
                        );
                        NodeLogicRegistry.triggerExec(node, sent ? "sent" : "failed", ctx);
                    }
                });
    }

    /**
     * Continues for every phase except exit, after trimming and lowercasing: "" or "update" gives
     * true, and " EXIT " gives false.
     */
    static boolean defenseCheckShouldContinue(String phase) {
        return !EXIT.equals(normalize(phase));
    }

    /**
     * Returns collision_current_window when a collision run supplied one. Otherwise it builds a
     * key from window_execution_id (default "") and window_id (default "default"), and a non-blank
     * windowId in the window parameters overrides the window id.
     */
    private static HitboxWindowRuntime.WindowKey currentHitboxWindowKey(Entity owner, NodeContext ctx) {
        Object currentWindow = ctx.properties.get("collision_current_window");
        if (currentWindow instanceof HitboxWindowRuntime.WindowKey key) {
            return key;
        }
        String scopeId = String.valueOf(ctx.properties.getOrDefault("window_execution_id", ""));
        String windowId = String.valueOf(ctx.properties.getOrDefault("window_id", "default"));
        Object rawParameters = ctx.properties.get("window_parameters");
        if (rawParameters instanceof JsonObject parameters) {
            JsonObject fields = parameters;
            // When typedFields is an object, windowId is read only from inside it, and a top-level
            // windowId is ignored.
            if (parameters.has("typedFields") && parameters.get("typedFields").isJsonObject()) {
                fields = parameters.getAsJsonObject("typedFields");
            }
            if (fields.has("windowId") && fields.get("windowId").isJsonPrimitive()) {
                // getAsString also accepts numeric primitives. For example, window_id "w1" with
                // typedFields {"windowId":" guard "} yields window id "guard".
                String configured = fields.get("windowId").getAsString().trim();
                if (!configured.isEmpty()) {
                    windowId = configured;
                }
            }
        }
        return HitboxWindowRuntime.key(owner, scopeId, windowId);
    }

    /**
     * Returns the window_runtime_state map as it stands, or null when it is absent or not a Map.
     */
    private static Map<String, Object> collisionRuntimeState(NodeContext ctx) {
        Object raw = ctx.properties.get("window_runtime_state");
        return raw instanceof Map<?, ?> ? (Map<String, Object>) raw : null;
    }

    /**
     * Trims and lowercases, and also accepts Chinese-language aliases for each side. Null, empty
     * or unknown input gives both; for example "Victim " becomes "victim".
     */
    static String normalizeHitStopTarget(String value) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case HIT_STOP_ATTACKER, "攻击方", "攻击者" -> HIT_STOP_ATTACKER;
            case HIT_STOP_VICTIM, "受击方", "受击者" -> HIT_STOP_VICTIM;
            case HIT_STOP_BOTH, "双方" -> HIT_STOP_BOTH;
            default -> HIT_STOP_BOTH;
        };
    }

    /**
     * True for attacker and both, so unknown input, which normalizes to both, also targets the
     * attacker.
     */
    static boolean hitStopTargetsAttacker(String value) {
        String normalized = normalizeHitStopTarget(value);
        return HIT_STOP_ATTACKER.equals(normalized) || HIT_STOP_BOTH.equals(normalized);
    }

    /**
     * True for victim and both, and for any unknown input.
     */
    static boolean hitStopTargetsVictim(String value) {
        String normalized = normalizeHitStopTarget(value);
        return HIT_STOP_VICTIM.equals(normalized) || HIT_STOP_BOTH.equals(normalized);
    }

    /**
     * Resolves collision_other_entity_id in the owner's level; gives null when there is no owner,
     * the id is not a Number, or the level has no such entity.
     */
    private static Entity collisionOtherEntity(NodeContext ctx) {
        Entity owner = ctx.triggerEntity;
        Object raw = ctx.properties.get("collision_other_entity_id");
        if (owner != null && raw instanceof Number number) {
            return owner.level().getEntity(number.intValue());
        }
        return null;
    }

    /**
     * The collision's other entity, when present, is the only victim. Otherwise the executor's
     * hit-stop targets are flattened and de-duplicated.
     */
    private static List<Entity> hitStopVictims(NodeContext ctx) {
        Entity collisionEntity = collisionOtherEntity(ctx);
        if (collisionEntity != null) {
            return List.of(collisionEntity);
        }
        List<Entity> result = new ArrayList<>();
        collectEntities(ActionNotifyGraphBlueprintExecutor.hitStopTargets(ctx), result);
        return result;
    }

    /**
     * Recursively flattens an Entity, an Optional or any Iterable, so nested lists of Optionals
     * are handled. Other values and empty Optionals add nothing, and an entity already in the list
     * is skipped.
     */
    private static void collectEntities(Object value, List<Entity> result) {
        if (value instanceof Entity entity) {
            if (!result.contains(entity)) {
                result.add(entity);
            }
            return;
        }
        if (value instanceof Optional<?> optional) {
            collectEntities(optional.orElse(null), result);
            return;
        }
        if (value instanceof Iterable<?> values) {
            for (Object entry : values) {
                collectEntities(entry, result);
            }
        }
    }

    /**
     * Maps the normalized collision type to its exec port, so "Attack_Box" selects attack_attack;
     * anything else gives null and the entry node fires nothing.
     */
    static String collisionExecutionPort(String collisionType) {
        return switch (normalize(collisionType)) {
            case "body" -> ATTACK_BODY;
            case "attack_box" -> ATTACK_ATTACK;
            case "defense_box" -> ATTACK_DEFENSE;
            case "collision_box" -> COLLISION_COLLISION;
            default -> null;
        };
    }

    /**
     * Display labels in Chinese for the same four types; any other value gets the
     * unknown-collision label.
     */
    static String collisionTypeName(String collisionType) {
        return switch (normalize(collisionType)) {
            case "body" -> "碰到实体";
            case "attack_box" -> "碰到攻击框";
            case "defense_box" -> "碰到防御框";
            case "collision_box" -> "碰到独立碰撞框";
            default -> "未知碰撞";
        };
    }

    /**
     * Resets every slot to the default getValue uses and clears the published hit position, so an
     * earlier contact does not leak into this run.
     */
    private static void clearDefenseOutputs(String id, NodeContext ctx) {
        ctx.setRuntimeData(id, ATTACKER, Optional.empty());
        ctx.setRuntimeData(id, ATTACK_FIELDS, Collections.emptyMap());
        ctx.setRuntimeData(id, DEFENSE_POSITION, Optional.empty());
        ctx.setRuntimeData(id, HIT_COUNT, 0);
        ctx.setRuntimeData(id, PAYLOAD, Collections.emptyMap());
        ActionNotifyGraphBlueprintExecutor.publishHitPosition(ctx, null);
    }

    /**
     * Gives the fallback when there are no parameters, the key is missing or not a primitive, or
     * the read throws. A Gson string primitive is parsed, so "TRUE" reads true and "yes" reads
     * false.
     */
    private static boolean defenseWindowBoolean(NodeContext ctx, String key, boolean fallback) {
        Object raw = ctx.properties.get("window_parameters");
        if (!(raw instanceof JsonObject parameters)) {
            return fallback;
        }
        JsonObject fields = defenseWindowFields(parameters);
        if (!fields.has(key) || !fields.get(key).isJsonPrimitive()) {
            return fallback;
        }
        try {
            return fields.get(key).getAsBoolean();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Chooses the field object in this order: a typedFields object; then payloadClass parsed as
     * JSON, using its typedFields or the parsed object itself; then the parameters themselves when
     * parsing fails or gives no object. currentHitboxWindowKey does not look inside payloadClass.
     */
    private static JsonObject defenseWindowFields(JsonObject parameters) {
        JsonElement typedFields = parameters.get("typedFields");
        if (typedFields != null && typedFields.isJsonObject()) {
            return typedFields.getAsJsonObject();
        }
        JsonElement encoded = parameters.get("payloadClass");
        if (encoded != null && encoded.isJsonPrimitive() && encoded.getAsJsonPrimitive().isString()) {
            try {
                JsonElement parsed = JsonParser.parseString(encoded.getAsString());
                if (!parsed.isJsonObject()) {
                    return parameters;
                }
                JsonElement nested = parsed.getAsJsonObject().get("typedFields");
                return nested != null && nested.isJsonObject() ? nested.getAsJsonObject() : parsed.getAsJsonObject();
            } catch (RuntimeException ignored) {
                return parameters;
            }
        }
        return parameters;
    }

    private static String nodeId(JsonObject node) {
        // Every node without an id falls back to the same key, so such nodes share their
        // runtime-data slots.
        return node.has("id") ? node.get("id").getAsString() : "defense_hitbox_check";
    }

    /**
     * Entry node fired by the caller for each phase; it routes to enter, update or exit and
     * exposes the trigger entity.
     */
    private static void registerEntry() {
        NodeHelper.setup("dbe_npc", "on_action_notify", "node.npc.on_action_notify.name")
                .category(CATEGORY)
                .color(DbeNodeColors.STATE_TREE_STRUCTURE)
                .output("exec", "node.npc.action_notify.port.enter", NodeDefinition.PortType.EXEC, 0xFFFFFFFF)
                .output(UPDATE, "node.npc.action_notify.port.update", NodeDefinition.PortType.EXEC, 0xFFFFFFFF)
                .output(EXIT, "node.npc.action_notify.port.exit", NodeDefinition.PortType.EXEC, 0xFFFFFFFF)
                .output("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, 0xFF55FFFF)
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        // The phase is not normalized here, so only exact lowercase values route;
                        // "Enter" fires nothing.
                        String phase = String.valueOf(ctx.properties.getOrDefault("phase", ""));
                        String target = executionPort(phase);
                        if (target != null) {
                            NodeLogicRegistry.triggerExec(node, target, ctx);
                        }
                    }

                    @Override
                    public Object getValue(JsonObject node, String portId, NodeContext ctx) {
                        return "entity".equals(portId) ? ctx.triggerEntity : null;
                    }
                });
    }

    /**
     * Close-window node: it requests a close through window_control when present and always
     * continues, so a missing control goes unnoticed.
     */
    private static void registerCloseWindow() {
        NodeHelper.setup("dbe_npc", "close_action_window", "node.npc.close_action_window.name")
                .category(CATEGORY)
                .color(DbeNodeColors.STATE_TREE_STRUCTURE)
                .execIn()
                .execOut()
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        Object raw = ctx.properties.get("window_control");
                        if (raw instanceof ActionNotifyGraphControl control) {
                            control.requestClose();
                        }
                        NodeLogicRegistry.triggerExec(node, "exec", ctx);
                    }
                });
    }

    /**
     * Exit filter: exec continues only during the exit phase and only when the chosen condition
     * matches exit_reason; in any other case the chain stops here.
     */
    private static void registerExitCondition() {
        NodeHelper.setup("dbe_npc", "action_notify_exit_condition", "node.npc.action_notify_exit_condition.name")
                .category(CATEGORY)
                .color(DbeNodeColors.STATE_TREE_STRUCTURE)
                .execIn()
                .execOut()
                .input(EXIT_CONDITION, "node.npc.action_notify.port.exit_condition", NodeDefinition.PortType.ENUM, 0xFFFFCC00, true, ANY_EXIT, EXIT_CONDITIONS)
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        String phase = String.valueOf(ctx.properties.getOrDefault("phase", ""));
                        String condition = MgmcNodeSupport.stringInput(node, ctx, EXIT_CONDITION);
                        String reason = String.valueOf(ctx.properties.getOrDefault("exit_reason", ""));
                        if (shouldContinueExit(phase, condition, reason)) {
                            NodeLogicRegistry.triggerExec(node, "exec", ctx);
                        }
                    }
                });
    }

    /**
     * Case-sensitive exact match, unlike the normalized checks; "enter" maps to the exec output,
     * the entry port's id.
     */
    static String executionPort(String phase) {
        return switch (phase) {
            case "enter" -> "exec";
            case UPDATE -> UPDATE;
            case EXIT -> EXIT;
            default -> null;
        };
    }

    /**
     * For example, phase "exit" with condition "interrupt" and reason "interrupt" continues, while
     * phase "update" never does.
     */
    static boolean shouldContinueExit(String phase, String condition, String reason) {
        return EXIT.equals(normalize(phase)) && exitReasonMatches(condition, reason);
    }

    static boolean exitReasonMatches(String condition, String reason) {
        String expected = normalize(condition);
        String actual = normalize(reason);
        // Condition "any" matches every reason, including "". An empty condition matches nothing,
        // even an empty reason, and "Interrupt" matches " interrupt " after normalizing.
        return ANY_EXIT.equals(expected) || (!expected.isEmpty() && expected.equals(actual));
    }

    /**
     * Null becomes "", so callers can compare the result without null checks.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
