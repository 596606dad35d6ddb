/*
 * Registers the blueprint nodes that action-notify graphs use to react to an action window's
 * phases and to hitbox collisions, and to apply hits, hit stop, particles, route events and window
 * closing. Each run's data arrives in ctx.properties, under keys such as phase, window_type,
 * window_parameters, window_runtime_state and the collision_* entries. Nodes store their results
 * as runtime data keyed by their node id, and their getValue methods read those results back. The
 * attack check opens and samples a hitbox window, then queues collision events and a deferred
 * damage commit on the shared runtime state map. The hit-effect and cancel nodes act on that same
 * map from inside collision callbacks. register installs every node type once, and any later call
 * returns at once.
 */
package cn.velvatec.action.integration.blueprint;

import cn.velvatec.action.notifications.particle.ActionCollisionParticleEffectRuntime;
import cn.velvatec.action.notifications.runtime.ActionNotifyGraphControl;
import cn.velvatec.action.notifications.window.ActionWindowCapability;
import cn.velvatec.action.notifications.window.ActionWindowTypeRegistry;
import cn.velvatec.action.runtime.blueprint.ActionHitboxCollisionEvent;
import cn.velvatec.action.runtime.blueprint.ActionHitboxCollisionRuntime;
import cn.velvatec.action.runtime.blueprint.ActionHitboxScopeController;
import cn.velvatec.action.runtime.blueprint.ActionNotifyGraphBlueprintExecutor;
import cn.velvatec.action.runtime.playback.ActionPlaybackController;
import cn.velvatec.action.trigger.event.ActionBlueprintEventBridge;
import cn.velvatec.action.trigger.event.ActionRouteEventCatalog;
import cn.velvatec.gas.hitbox.HitboxWindowRuntime;
import cn.velvatec.gas.hitbox.HitboxAttackPreviewCache;
import cn.velvatec.gas.hitbox.HitboxCustomFields;
import cn.velvatec.combat.hitbox.HitboxDamageFieldContext;
import cn.velvatec.combat.hitbox.HitboxDefenseDamagePolicy;
import cn.velvatec.gas.asset.SkillHitEffect;
import cn.velvatec.gas.asset.SkillHitEffectKind;
import cn.velvatec.gas.runtime.SkillEffects;
import cn.velvatec.npc.DbeNpc;
import cn.velvatec.tools.blueprint.mgmc.MgmcNodeSupport;
import cn.velvatec.tools.blueprint.mgmc.nodes.DbeNodeColors;
import cn.velvatec.tools.blueprint.mgmc.nodes.combat.CombatReactionNodes;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import ltd.opens.mg.mc.core.blueprint.NodeDefinition;
import ltd.opens.mg.mc.core.blueprint.NodeHelper;
import ltd.opens.mg.mc.core.blueprint.data.XYZ;
import ltd.opens.mg.mc.core.blueprint.engine.NodeContext;
import ltd.opens.mg.mc.core.blueprint.engine.NodeLogicRegistry;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Static holder for node registration; the private constructor below keeps it from being
 * instantiated.
 */
public final class BlueprintActionNotifyNodes {
    /**
     * Flipped once by register, so the node types are installed at most once even if several
     * threads call register together.
     */
    private static final AtomicBoolean REGISTERED=new AtomicBoolean(false);
    /**
     * Category for most nodes here; the two hitbox checks and the send-event node use the
     * hitbox_advanced category instead.
     */
    private static final String CATEGORY="node_category.action.notify";
    private static final String UPDATE="update";
    private static final String EXIT="exit";
    private static final String EXIT_CONDITION="exit_condition";
    private static final String DEFENDED="defended";
    private static final String RUNNING="running";
    private static final String ATTACKER="attacker";
    private static final String ATTACK_FIELDS="attack_fields";
    private static final String DEFENSE_POSITION="defense_position";
    private static final String HIT_COUNT="hit_count";
    private static final String AUTO_DAMAGE="auto_damage";
    private static final String DAMAGE="damage";
    private static final String DAMAGE_TYPE="damage_type";
    private static final String KNOCKBACK_MULTIPLIER="knockback_multiplier";
    private static final String IGNORE_HURT_INVULNERABILITY="ignore_hurt_invulnerability";
    private static final String MAX_TARGETS="max_targets";
    private static final String PAYLOAD="payload";
    private static final String ATTACK_BODY="attack_body";
    private static final String ATTACK_ATTACK="attack_attack";
    private static final String ATTACK_DEFENSE="attack_defense";
    private static final String COLLISION_COLLISION="collision_collision";
    /**
     * Output port of close_action_hitboxes that reports how many windows the scope controller
     * closed.
     */
    private static final String CLOSED_COUNT="closed_count";
    private static final String COLLISION_TYPE="collision_type";
    private static final String CURRENT_FIELDS="current_fields";
    private static final String OTHER_FIELDS="other_fields";
    private static final String OTHER_ENTITY="other_entity";
    private static final String COLLISION_POSITION="collision_position";
    private static final String PARTICLE_STYLE="particle_style";
    private static final String PARTICLE_COUNT="particle_count";
    /**
     * Exit condition value that matches every exit reason, including an empty one (see
     * exitReasonMatches).
     */
    private static final String ANY_EXIT="any";
    private static final String SPEED_MULTIPLIER="speed_multiplier";
    private static final String DURATION_SECONDS="duration_seconds";
    private static final String HIT_STOP_TARGET="hit_stop_target";
    /**
     * Has the same text as the ATTACKER port id, so the enum value and the defense-check output
     * port share the string "attacker".
     */
    private static final String HIT_STOP_ATTACKER="attacker";
    private static final String HIT_STOP_VICTIM="victim";
    private static final String HIT_STOP_BOTH="both";
    /**
     * Options offered by the hit-stop target enum port, whose default is both.
     */
    private static final String[] HIT_STOP_TARGETS={HIT_STOP_ATTACKER,HIT_STOP_VICTIM,HIT_STOP_BOTH};
    /**
     * Exit conditions offered by the exit-condition node; apart from any, each is compared to the
     * normalized exit_reason property.
     */
    private static final String[] EXIT_CONDITIONS={"any","natural","interrupt","stop","seek","loop_boundary","graph_request"};
    private BlueprintActionNotifyNodes(){}
    /**
     * Only the first call wins the compareAndSet and registers; registerActionHitStop also
     * registers the collision particle node, so that node falls under the same guard.
     */
    public static void register(){
        if(!REGISTERED.compareAndSet(false,true)){ return; }
        registerEntry();
        registerHitboxCollisionEntry();
        registerHitEffect("action_hit_damage",SkillHitEffectKind.DAMAGE);
        registerHitEffect("action_hit_fire",SkillHitEffectKind.FIRE);
        registerHitEffect("action_hit_heal",SkillHitEffectKind.HEAL);
        registerCancelCurrentHitbox();
        registerCloseActionHitboxes();
        registerAttackHitboxCheck();
        registerDefenseHitboxCheck();
        registerActionHitStop();
        registerSendActionEvent();
        registerCloseWindow();
        registerExitCondition();
    }
    /**
     * One node type per hit-effect kind, all sharing this handler; the amount input defaults to
     * 4.0.
     */
    private static void registerHitEffect(String id,SkillHitEffectKind kind){
        NodeHelper.setup("dbe_npc",id,"node.action."+id+".name")
                .category(CATEGORY)
                .color(DbeNodeColors.STATE_TREE_STRUCTURE)
                .execIn()
                .execOut()
                .input("amount","node.action.hit_effect.amount",NodeDefinition.PortType.FLOAT,-11141291,4.0D)
                .register(new NodeHelper.NodeHandlerAdapter(){
                    @Override
                    public void execute(JsonObject node,NodeContext ctx){
                        // The amount must be finite and within (0, 1,000,000]; for example 0, -3
                        // or NaN throws, so exec does not continue, while 4.0 passes.
                        double amount=MgmcNodeSupport.doubleInput(node,ctx,"amount");
                        if(!Double.isFinite(amount)||amount<=0.0D||amount>1_000_000.0D){ throw new IllegalArgumentException("命中效果数值无效"); }
                        // Both values are set only while a collision callback is running; outside
                        // a callback the node just passes exec on.
                        Object event=ctx.properties.get("action_hitbox_collision_event");
                        Object state=ctx.properties.get("window_runtime_state");
                        // Only body contacts get an effect; collisions with attack, defense or
                        // collision boxes queue nothing.
                        if(event instanceof ActionHitboxCollisionEvent collision&&collision.getObjectType()==HitboxWindowRuntime.CollisionObjectType.BODY&&state instanceof Map<?,?> runtime){
                            // The hit is applied later by the collision runtime, on the server side only
                            ActionHitboxCollisionRuntime.enqueue((Map<String,Object>)runtime,java.util.List.of(),()->{
                                // The trigger entity is read when the queued action runs, not when
                                // the node runs.
                                Entity owner=ctx.triggerEntity;
                                if(owner==null||owner.level().isClientSide){ return; }
                                // The other entity is looked up by id at commit time; if it has
                                // despawned or is not living, the effect is skipped.
                                Entity otherEntity=owner.level().getEntity(collision.getOtherEntityId());
                                if(otherEntity instanceof LivingEntity target){
                                    // Applies a single effect of this node's kind and amount,
                                    // passing along the collision payload.
                                    SkillEffects.INSTANCE.applyHit(owner,target,java.util.List.of(new SkillHitEffect(kind,amount)),null,collision.getPayload());
                                }
                            });
                        }
                        // Exec continues whether or not an effect was queued.
                        MgmcNodeSupport.trigger(node,ctx);
                    }
                });
    }
    /**
     * Hit-stop node: the target defaults to both, the speed multiplier to 0.05 and the duration to
     * 0.08 seconds.
     */
    private static void registerActionHitStop(){
        NodeHelper.setup("dbe_npc","apply_action_hit_stop","node.npc.apply_action_hit_stop.name")
                .category(CATEGORY)
                .color(DbeNodeColors.STATE_TREE_STRUCTURE)
                .execIn()
                .execOut()
                .input(HIT_STOP_TARGET,"node.npc.port.hit_stop_target",NodeDefinition.PortType.ENUM,-13312,true,HIT_STOP_BOTH,HIT_STOP_TARGETS)
                .input(SPEED_MULTIPLIER,"node.npc.port.speed_multiplier",NodeDefinition.PortType.FLOAT,-11141291,0.05f)
                .input(DURATION_SECONDS,"node.npc.port.duration_seconds",NodeDefinition.PortType.FLOAT,-11141291,0.08f)
                .output("result","node.mgmc.port.result",NodeDefinition.PortType.BOOLEAN,-7208703)
                .register(new NodeHelper.NodeHandlerAdapter(){
                    @Override
                    public void execute(JsonObject node,NodeContext ctx){
                        Entity owner=ctx.triggerEntity;
                        // Normalizing first means blank or unknown text counts as both.
                        String target=normalizeHitStopTarget(MgmcNodeSupport.stringInput(node,ctx,HIT_STOP_TARGET));
                        float speedMultiplier=MgmcNodeSupport.floatInput(node,ctx,SPEED_MULTIPLIER);
                        float durationSeconds=MgmcNodeSupport.floatInput(node,ctx,DURATION_SECONDS);
                        boolean wantsAttacker=hitStopTargetsAttacker(target);
                        boolean wantsVictim=hitStopTargetsVictim(target);
                        // Victims are gathered only when the target includes them, so an
                        // attacker-only stop never touches the collision or published targets.
                        java.util.List<Entity> victims=wantsVictim?hitStopVictims(ctx):java.util.Collections.emptyList();
                        // Because of the short circuit, applyOwnerHitStop is never called on the
                        // owner when the target is victim only.
                        boolean attackerAccepted=wantsAttacker
                                &&ActionPlaybackController.applyOwnerHitStop(owner,speedMultiplier,durationSeconds);
                        int acceptedVictims=0;
                        // Each victim is tried on its own, and the number of accepted ones is
                        // counted.
                        for(Entity victim:victims){
                            if(ActionPlaybackController.applyOwnerHitStop(victim,speedMultiplier,durationSeconds)){
                                acceptedVictims++;
                            }
                        }
                        boolean victimAccepted=wantsVictim&&acceptedVictims>0;
                        // True if either side accepted. For example, with target both, a refused
                        // owner and one of two victims accepted, the result is true.
                        boolean accepted=attackerAccepted||victimAccepted;
                        // Stored under the node id so that getValue can return it after exec
                        // fires.
                        ctx.setRuntimeData(nodeId(node),"result",accepted);
                        NodeLogicRegistry.triggerExec(node,"exec",ctx);
                    }
                    @Override
                    public Object getValue(JsonObject node,String portId,NodeContext ctx){
                        // Before the node has run, the stored result is missing and false is
                        // returned.
                        return "result".equals(portId)
                                ?ctx.getRuntimeData(nodeId(node),"result",Boolean.FALSE)
                                :null;
                    }
                });
        // Registered here rather than in register, so the particle node comes and goes with the
        // hit-stop node.
        registerCollisionParticleEffect();
    }
    /**
     * Particle node: the style defaults to parry_spark and the count to 10. It reports whether
     * play succeeded.
     */
    private static void registerCollisionParticleEffect(){
        NodeHelper.setup("dbe_npc","play_collision_particle","node.npc.play_collision_particle.name")
                .category(CATEGORY)
                .color(DbeNodeColors.STATE_TREE_STRUCTURE)
                .execIn()
                .input(PARTICLE_STYLE,"node.npc.port.particle_style",NodeDefinition.PortType.STRING,-13312,"parry_spark")
                .input(PARTICLE_COUNT,"node.npc.port.particle_count",NodeDefinition.PortType.INT,-13391309,10)
                .execOut()
                .output("result","node.mgmc.port.result",NodeDefinition.PortType.BOOLEAN,-7208703)
                .register(new NodeHelper.NodeHandlerAdapter(){
                    @Override
                    public void execute(JsonObject node,NodeContext ctx){
                        // The collision callback's position and the last published hit position
                        // are both handed to resolvePoint, which picks the point to use.
                        Object collisionPosition=ctx.properties.get(COLLISION_POSITION);
                        Object hitPosition=ActionNotifyGraphBlueprintExecutor.hitPosition(ctx);
                        Object effectPosition=ActionCollisionParticleEffectRuntime.resolvePoint(collisionPosition,hitPosition);
                        // The boolean from play becomes the result port; exec continues either
                        // way.
                        boolean result=ActionCollisionParticleEffectRuntime.play(
                                ctx.triggerEntity,
                                effectPosition,
                                MgmcNodeSupport.stringInput(node,ctx,PARTICLE_STYLE),
                                MgmcNodeSupport.intInput(node,ctx,PARTICLE_COUNT)
                        );
                        ctx.setRuntimeData(nodeId(node),"result",result);
                        NodeLogicRegistry.triggerExec(node,"exec",ctx);
                    }
                    @Override
                    public Object getValue(JsonObject node,String portId,NodeContext ctx){
                        return "result".equals(portId)
                                ?ctx.getRuntimeData(nodeId(node),"result",Boolean.FALSE)
                                :null;
                    }
                });
    }
    /**
     * Attack check inputs default to auto damage on, damage 1.0, type mob_attack, knockback 1.0,
     * invulnerability respected and at most 4 targets. It has no plain exec output, only running.
     */
    private static void registerAttackHitboxCheck(){
        NodeHelper.setup("dbe_npc","attack_hitbox_check","node.npc.attack_hitbox_check.name")
                .category("node_category.animation.hitbox_advanced")
                .color(DbeNodeColors.STATE_TREE_STRUCTURE)
                .execIn()
                .input("entity","node.mgmc.port.entity",NodeDefinition.PortType.ENTITY,-11141121)
                .input(AUTO_DAMAGE,"node.npc.port.auto_damage",NodeDefinition.PortType.BOOLEAN,-7208703,Boolean.TRUE)
                .input(DAMAGE,"node.npc.port.damage",NodeDefinition.PortType.FLOAT,-11141291,1.0f)
                .input(DAMAGE_TYPE,"node.npc.port.damage_type",NodeDefinition.PortType.STRING,-13312,"mob_attack")
                .input(KNOCKBACK_MULTIPLIER,"node.npc.port.knockback_multiplier",NodeDefinition.PortType.FLOAT,-11141291,1.0f)
                .input(IGNORE_HURT_INVULNERABILITY,"node.npc.port.ignore_hurt_invulnerability",NodeDefinition.PortType.BOOLEAN,-7208703,Boolean.FALSE)
                .input(MAX_TARGETS,"node.npc.port.max_targets",NodeDefinition.PortType.INT,-13391309,4)
                .output(RUNNING,"node.npc.port.running",NodeDefinition.PortType.EXEC,-1)
                .register(new NodeHelper.NodeHandlerAdapter(){
                    @Override
                    public void execute(JsonObject node,NodeContext ctx){
                        // All the work is in executeAttackHitboxCheck, which relies on the phase
                        // and window properties that the executor sets.
                        executeAttackHitboxCheck(node,ctx);
                    }
                });
    }
    /**
     * Defense check: running fires when no attack box is touched, and defended fires once for each
     * attacking contact, with the outputs set for that contact.
     */
    private static void registerDefenseHitboxCheck(){
        NodeHelper.setup("dbe_npc","defense_hitbox_check","node.npc.defense_hitbox_check.name")
                .category("node_category.animation.hitbox_advanced")
                .color(DbeNodeColors.STATE_TREE_STRUCTURE)
                .execIn()
                .input("entity","node.mgmc.port.entity",NodeDefinition.PortType.ENTITY,-11141121)
                .output(RUNNING,"node.npc.port.running",NodeDefinition.PortType.EXEC,-1)
                .output(DEFENDED,"node.npc.port.defended",NodeDefinition.PortType.EXEC,-1)
                .output(ATTACKER,"node.npc.port.attacker",NodeDefinition.PortType.ENTITY,-11141121)
                .output(ATTACK_FIELDS,"node.npc.port.attack_fields",NodeDefinition.PortType.ANY,-5592406)
                .output(DEFENSE_POSITION,"node.npc.port.defense_position",NodeDefinition.PortType.XYZ,-11141172)
                .output(HIT_COUNT,"node.npc.port.hit_count",NodeDefinition.PortType.INT,-13391309)
                .output(PAYLOAD,"node.npc.port.payload",NodeDefinition.PortType.ANY,-5592406)
                .register(new NodeHelper.NodeHandlerAdapter(){
                    @Override
                    public void execute(JsonObject node,NodeContext ctx){
                        executeDefenseHitboxCheck(node,ctx);
                    }
                    @Override
                    public Object getValue(JsonObject node,String portId,NodeContext ctx){
                        // Outputs are read back from the runtime data that
                        // executeDefenseHitboxCheck or clearDefenseOutputs stored under this node
                        // id.
                        String id=nodeId(node);
                        return switch(portId){
                            case ATTACKER ->{
                                // Missing attackers are stored as Optional.empty, so the
                                // instanceof check turns them into null for the graph.
                                Object value=ctx.getRuntimeData(id,ATTACKER,Optional.empty());
                                yield value instanceof Entity ?value :null;
                            }
                            case ATTACK_FIELDS ->ctx.getRuntimeData(id,ATTACK_FIELDS,java.util.Collections.emptyMap());
                            case DEFENSE_POSITION ->{
                                Object value=ctx.getRuntimeData(id,DEFENSE_POSITION,Optional.empty());
                                // Positions are stored as Vec3 and converted to the graph's XYZ
                                // type here; an empty Optional gives null.
                                yield value instanceof Vec3 vector?new XYZ(vector.x,vector.y,vector.z):null;
                            }
                            // Zero until a check with contacts has run.
                            case HIT_COUNT ->ctx.getRuntimeData(id,HIT_COUNT,0);
                            case PAYLOAD ->ctx.getRuntimeData(id,PAYLOAD,java.util.Collections.emptyMap());
                            default ->null;
                        };
                    }
                });
    }
    /**
     * Collision entry node: it has no exec input and is fired by the executor with collision_*
     * properties set, one exec output per collision object type.
     */
    private static void registerHitboxCollisionEntry(){
        NodeHelper.setup("dbe_npc","on_hitbox_collision","node.npc.on_hitbox_collision.name")
                .category(CATEGORY)
                .color(DbeNodeColors.STATE_TREE_STRUCTURE)
                .output(ATTACK_BODY,"node.npc.hitbox_collision.port.attack_body",NodeDefinition.PortType.EXEC,-1)
                .output(ATTACK_ATTACK,"node.npc.hitbox_collision.port.attack_attack",NodeDefinition.PortType.EXEC,-1)
                .output(ATTACK_DEFENSE,"node.npc.hitbox_collision.port.attack_defense",NodeDefinition.PortType.EXEC,-1)
                .output(COLLISION_COLLISION,"node.npc.hitbox_collision.port.collision_collision",NodeDefinition.PortType.EXEC,-1)
                .output("entity","node.mgmc.port.entity",NodeDefinition.PortType.ENTITY,-11141121)
                .output(OTHER_ENTITY,"node.npc.port.other_entity",NodeDefinition.PortType.ENTITY,-11141121)
                .output(COLLISION_TYPE,"node.npc.port.collision_type",NodeDefinition.PortType.STRING,-13312)
                .output(CURRENT_FIELDS,"node.npc.port.current_hitbox_fields",NodeDefinition.PortType.ANY,-5592406)
                .output(OTHER_FIELDS,"node.npc.port.other_hitbox_fields",NodeDefinition.PortType.ANY,-5592406)
                .output(COLLISION_POSITION,"node.npc.port.collision_position",NodeDefinition.PortType.XYZ,-11141172)
                .output(PAYLOAD,"node.npc.port.payload",NodeDefinition.PortType.ANY,-5592406)
                .register(new NodeHelper.NodeHandlerAdapter(){
                    @Override
                    public void execute(JsonObject node,NodeContext ctx){
                        // A missing or unknown collision type maps to no port, so nothing fires.
                        String port=collisionExecutionPort(String.valueOf(ctx.properties.getOrDefault(COLLISION_TYPE,"")));
                        if(port!=null){ NodeLogicRegistry.triggerExec(node,port,ctx); }
                    }
                    @Override
                    public Object getValue(JsonObject node,String portId,NodeContext ctx){
                        return switch(portId){
                            case "entity" ->ctx.triggerEntity;
                            case OTHER_ENTITY ->collisionOtherEntity(ctx);
                            // Returns a display label for the type rather than the raw type
                            // string.
                            case COLLISION_TYPE ->collisionTypeName(String.valueOf(ctx.properties.getOrDefault(COLLISION_TYPE,"")));
                            // The property keys here differ from the port ids: current fields come
                            // from collision_current_fields and other fields from
                            // collision_other_fields.
                            case CURRENT_FIELDS ->ctx.properties.getOrDefault("collision_current_fields",java.util.Collections.emptyMap());
                            case OTHER_FIELDS ->ctx.properties.getOrDefault("collision_other_fields",java.util.Collections.emptyMap());
                            case COLLISION_POSITION ->{
                                Object value=ctx.properties.get("collision_position");
                                // Converts the Vec3 to XYZ; any other value gives null.
                                yield value instanceof Vec3 vector?new XYZ(vector.x,vector.y,vector.z):null;
                            }
                            case PAYLOAD ->ctx.properties.getOrDefault("collision_payload",java.util.Collections.emptyMap());
                            default ->null;
                        };
                    }
                });
    }
    /**
     * Cancel node: the result is true only inside a collision callback, where an owner, a runtime
     * state, a window key and a collision type are all present.
     */
    private static void registerCancelCurrentHitbox(){
        NodeHelper.setup("dbe_npc","cancel_current_hitbox","node.npc.cancel_current_hitbox.name")
                .category(CATEGORY)
                .color(DbeNodeColors.STATE_TREE_STRUCTURE)
                .execIn()
                .execOut()
                .output("result","node.mgmc.port.result",NodeDefinition.PortType.BOOLEAN,-7208703)
                .register(new NodeHelper.NodeHandlerAdapter(){
                    @Override
                    public void execute(JsonObject node,NodeContext ctx){
                        Entity owner=ctx.triggerEntity;
                        Map<String,Object> runtimeState=collisionRuntimeState(ctx);
                        HitboxWindowRuntime.WindowKey key=currentHitboxWindowKey(owner,ctx);
                        // COLLISION_TYPE is present only during collision callbacks, so outside
                        // one the node does nothing and reports false.
                        boolean valid=owner!=null
                                &&runtimeState!=null
                                &&key!=null
                                &&ctx.properties.containsKey(COLLISION_TYPE);
                        if(valid){
                            // Cancelling the shared state stops further attack sampling, because
                            // executeAttackHitboxCheck checks isCancelled, and the window is then
                            // closed by its key.
                            ActionHitboxCollisionRuntime.cancel(runtimeState);
                            HitboxWindowRuntime.close(owner,key);
                        }
                        ctx.setRuntimeData(nodeId(node),"result",valid);
                        NodeLogicRegistry.triggerExec(node,"exec",ctx);
                    }
                    @Override
                    public Object getValue(JsonObject node,String portId,NodeContext ctx){
                        return "result".equals(portId)
                                ?ctx.getRuntimeData(nodeId(node),"result",Boolean.FALSE)
                                :null;
                    }
                });
    }
    /**
     * Closes every window of the current section through the scope controller that the executor
     * puts in the properties.
     */
    private static void registerCloseActionHitboxes(){
        NodeHelper.setup("dbe_npc","close_action_hitboxes","node.npc.close_action_hitboxes.name")
                .category(CATEGORY)
                .color(DbeNodeColors.STATE_TREE_STRUCTURE)
                .execIn()
                .execOut()
                .output("result","node.mgmc.port.result",NodeDefinition.PortType.BOOLEAN,-7208703)
                .output(CLOSED_COUNT,"node.npc.port.closed_count",NodeDefinition.PortType.INT,-13391309)
                .register(new NodeHelper.NodeHandlerAdapter(){
                    @Override
                    public void execute(JsonObject node,NodeContext ctx){
                        Object raw=ctx.properties.get("action_hitbox_scope");
                        // Without a controller the node reports false and a closed count of 0, but
                        // exec still continues.
                        ActionHitboxScopeController controller=raw instanceof ActionHitboxScopeController value?value:null;
                        int closed=controller==null?0:controller.closeCurrentSectionWindows();
                        String id=nodeId(node);
                        ctx.setRuntimeData(id,"result",controller!=null);
                        ctx.setRuntimeData(id,CLOSED_COUNT,closed);
                        NodeLogicRegistry.triggerExec(node,"exec",ctx);
                    }
                    @Override
                    public Object getValue(JsonObject node,String portId,NodeContext ctx){
                        return switch(portId){
                            case "result" ->ctx.getRuntimeData(nodeId(node),"result",false);
                            case CLOSED_COUNT ->ctx.getRuntimeData(nodeId(node),CLOSED_COUNT,0);
                            default ->null;
                        };
                    }
                });
    }
    /**
     * Reads attack-box contacts from the current collision event or from a fresh sample of the
     * owner's window, then fires defended once per contact.
     */
    private static void executeDefenseHitboxCheck(JsonObject node,NodeContext ctx){
        String id=nodeId(node);
        // The phase is normalized, so for example " EXIT " also stops running.
        String phase=normalize(String.valueOf(ctx.properties.getOrDefault("phase","")));
        // Uses the entity input if it is connected, and otherwise the trigger entity.
        net.minecraft.world.entity.Entity owner=MgmcNodeSupport.entityOrTrigger(node,ctx,"entity");
        String windowType=String.valueOf(ctx.properties.getOrDefault("window_type",""));
        // Without an owner or a window type that has the defense capability, the outputs are
        // cleared and only running may fire.
        if(owner==null||!ActionWindowTypeRegistry.Companion.standard().hasCapability(windowType,ActionWindowCapability.DEFENSE_HITBOX)){
            clearDefenseOutputs(id,ctx);
            if(defenseCheckShouldContinue(phase)){ NodeLogicRegistry.triggerExec(node,RUNNING,ctx); }
            return;
        }
        HitboxWindowRuntime.WindowKey key=currentHitboxWindowKey(owner,ctx);
        // Set by the executor when an on_hitbox_collision entry delivers the contacts, in which
        // case the window is not sampled here.
        boolean collisionEntry=Boolean.TRUE.equals(ctx.properties.get("collision_entry_available"));
        Object collisionRaw=ctx.properties.get("action_hitbox_collision_event");
        ActionHitboxCollisionEvent collision=collisionRaw instanceof ActionHitboxCollisionEvent event?event:null;
        // Sample the window only when no collision entry delivers the contacts
        HitboxWindowRuntime.SampleResult sample=collisionEntry||!HitboxWindowRuntime.isReady(key)
                ?null
                :HitboxWindowRuntime.sample(owner,key,owner.position(),owner.position());
        // Uses a single contact built from an attack-box collision event; otherwise it uses the
        // sample's accepted contacts filtered to attack boxes; otherwise none. An event of another
        // type falls through to the sample.
        java.util.List<HitboxWindowRuntime.CollisionContact> contacts=collision!=null
                &&collision.getObjectType()==HitboxWindowRuntime.CollisionObjectType.ATTACK_BOX
                ?java.util.List.of(new HitboxWindowRuntime.CollisionContact(
                collision.getOtherEntityId(),
                collision.getObjectType(),
                collision.getOtherWindow(),
                collision.getPosition(),
                collision.getOtherFields()
        ))
                :sample==null
                ?java.util.Collections.emptyList()
                :sample.getAcceptedContacts().stream()
                .filter(contact->contact.getObjectType()==HitboxWindowRuntime.CollisionObjectType.ATTACK_BOX)
                .toList();
        // The payload follows the same precedence as the contacts: the event's payload, then the
        // sample's, then an empty map.
        Map<String,Object> collisionPayload=collision!=null
                ?collision.getPayload()
                :sample!=null
                ?sample.getPayload()
                :java.util.Collections.emptyMap();
        if(!contacts.isEmpty()){
            DbeNpc.LOGGER.info("[CombatDefense] defended entity={} attacker_count={} key={}",
                    owner.getId(),
                    contacts.size(),
                    key
            );
        }
        // No attack contacts: outputs and hit position are cleared and running fires. With
        // contacts, running is not fired at all.
        if(contacts.isEmpty()){
            clearDefenseOutputs(id,ctx);
            if(defenseCheckShouldContinue(phase)){ NodeLogicRegistry.triggerExec(node,RUNNING,ctx); }
            return;
        }
        // Read from the window fields; when true, cached attack preview fields can replace each
        // contact's fields.
        boolean cacheAttackPreview=defenseWindowBoolean(ctx,"cacheAttackPreview",false);
        // Each pass overwrites the outputs before defended fires, so downstream nodes see the
        // current contact, and the last contact's values remain afterwards.
        for(HitboxWindowRuntime.CollisionContact contact:contacts){
            net.minecraft.world.entity.Entity attacker=owner.level().getEntity(contact.getEntityId());
            // Stored as Optional.empty when the attacker id no longer resolves, which getValue
            // turns into null.
            ctx.setRuntimeData(id,ATTACKER,attacker==null?Optional.empty():attacker);
            java.util.Map<String,Object> attackFields=contact.getTargetFields();
            if(cacheAttackPreview&&attacker!=null){
                Map<String,Object> previewFields=HitboxAttackPreviewCache.peek(owner,attacker);
                // An empty preview keeps the contact's own fields.
                if(!previewFields.isEmpty()){ attackFields=previewFields; }
            }
            ctx.setRuntimeData(id,ATTACK_FIELDS,attackFields);
            ctx.setRuntimeData(id,DEFENSE_POSITION,contact.getPosition());
            // The total number of contacts, the same on every pass; for two attackers both passes
            // report 2.
            ctx.setRuntimeData(id,HIT_COUNT,contacts.size());
            ctx.setRuntimeData(id,PAYLOAD,collisionPayload);
            // Each contact's position is published in turn, so hit-position readers see the
            // contact being handled.
            ActionNotifyGraphBlueprintExecutor.publishHitPosition(ctx,contact.getPosition());
            NodeLogicRegistry.triggerExec(node,DEFENDED,ctx);
        }
    }
    private static void executeAttackHitboxCheck(JsonObject node,NodeContext ctx){
        // Normalized so that the exit check below ignores case and surrounding spaces.
        String phase=normalize(String.valueOf(ctx.properties.getOrDefault("phase","")));
        Entity owner=MgmcNodeSupport.entityOrTrigger(node,ctx,"entity");
        String windowType=String.valueOf(ctx.properties.getOrDefault("window_type",""));
        // Null when the executor supplied no map, which rules out sampling.
        Map<String,Object> runtimeState=collisionRuntimeState(ctx);
        // Only a server-side attack window whose collision state is still live opens and samples
        // the hitbox; a cancelled window (an abnormal exit, cancel_current_hitbox, a closed
        // section) hits nothing more. Running fires either way unless the phase is exit.
        if(owner!=null&&!owner.level().isClientSide&&runtimeState!=null
                &&ActionWindowTypeRegistry.Companion.standard().hasCapability(windowType,ActionWindowCapability.ATTACK_HITBOX)
                &&!ActionHitboxCollisionRuntime.isCancelled(runtimeState)){
            sampleAttackHitbox(node,ctx,owner,phase,runtimeState);
        }
        // Fired after sampling, so nodes on running see the hit-stop targets and hit position that
        // the sample just published.
        if(defenseCheckShouldContinue(phase)){ NodeLogicRegistry.triggerExec(node,RUNNING,ctx); }
    }
    /**
     * The window opens on enter and follows the owner on update; the executor closes it with the
     * window's scope. Each sample queues the accepted contacts as collision events for the
     * on_hitbox_collision entry, and the damage of the body hits as a commit that the executor
     * runs when the batch completes, unless a collision callback cancels the window first.
     */
    private static void sampleAttackHitbox(JsonObject node,NodeContext ctx,Entity owner,String phase,Map<String,Object> runtimeState){
        // Without a key the window can be neither opened nor sampled, and no hit-stop targets or
        // position are published.
        HitboxWindowRuntime.WindowKey key=currentHitboxWindowKey(owner,ctx);
        if(key==null){ return; }
        // The config is built on every call; it opens the window only on enter, but its custom
        // fields are also copied into every event.
        HitboxWindowRuntime.WindowConfig config=attackWindowConfig(ctx,MgmcNodeSupport.intInput(node,ctx,MAX_TARGETS));
        // Only enter opens the window; later phases reuse the window already registered under the
        // same key.
        if("enter".equals(phase)){
            HitboxWindowRuntime.openExternallyDriven(owner,key,config,new HitboxWindowRuntime.WindowCallbacks());
        }
        // Every phase except exit moves the window with the owner, so the exit sample uses the
        // last refreshed placement.
        if(!EXIT.equals(phase)){ HitboxWindowRuntime.refresh(owner,key); }
        // A window that is not ready, for example one never opened, gives no sample and so no
        // contacts.
        HitboxWindowRuntime.SampleResult sample=HitboxWindowRuntime.isReady(key)
                ?HitboxWindowRuntime.sample(owner,key,owner.position(),owner.position())
                :null;
        java.util.List<HitboxWindowRuntime.CollisionContact> contacts=sample==null
                ?java.util.Collections.emptyList()
                :sample.getAcceptedContacts();
        // Only body contacts can take damage; box-to-box contacts become events only.
        java.util.List<Integer> bodyIds=contacts.stream()
                .filter(contact->contact.getObjectType()==HitboxWindowRuntime.CollisionObjectType.BODY)
                .map(HitboxWindowRuntime.CollisionContact::getEntityId)
                .toList();
        // Entities are resolved now and missing ones are dropped, so hit stop only targets
        // entities still in the level.
        java.util.List<Entity> bodyTargets=bodyIds.stream().map(id->owner.level().getEntity(id)).filter(java.util.Objects::nonNull).toList();
        // Published even when empty, which clears the targets and position left by the previous
        // sample.
        ActionNotifyGraphBlueprintExecutor.publishHitStopTargets(ctx,bodyTargets);
        ActionNotifyGraphBlueprintExecutor.publishHitPosition(ctx,contacts.isEmpty()?null:contacts.get(0).getPosition());
        if(contacts.isEmpty()){ return; }
        // sample is not null here, because contacts can only be non-empty when a sample exists.
        Map<String,Object> payload=sample.getPayload();
        // One event is made per accepted contact of any type, each carrying this window's custom
        // fields and the other side's fields.
        java.util.List<ActionHitboxCollisionEvent> events=contacts.stream().map(contact->new ActionHitboxCollisionEvent(
                key,
                contact.getObjectType(),
                contact.getEntityId(),
                contact.getTargetWindow(),
                contact.getPosition(),
                config.getCustomFields(),
                contact.getTargetFields(),
                payload
        )).toList();
        // The policy derives the ids to damage from the payload and the body ids; an empty list
        // means no commit is queued.
        java.util.List<Integer> targetIds=HitboxDefenseDamagePolicy.targetEntityIds(payload,bodyIds);
        // The inputs are read now and captured by the commit, so values at sampling time apply
        // even if the commit runs later.
        boolean autoDamage=MgmcNodeSupport.booleanInput(node,ctx,AUTO_DAMAGE);
        float damage=MgmcNodeSupport.floatInput(node,ctx,DAMAGE);
        String damageType=MgmcNodeSupport.stringInput(node,ctx,DAMAGE_TYPE);
        float knockbackMultiplier=MgmcNodeSupport.floatInput(node,ctx,KNOCKBACK_MULTIPLIER);
        boolean ignoreInvulnerability=MgmcNodeSupport.booleanInput(node,ctx,IGNORE_HURT_INVULNERABILITY);
        // Targets are looked up again when the commit runs; one that has died or despawned since
        // is skipped. A landed body hit is reported as the window's confirmed hit.
        Runnable commit=targetIds.isEmpty()?null:()->{
            boolean hit=false;
            for(Integer id:targetIds){
                // Skips ids that no longer resolve to a living entity, the owner itself, and dead
                // targets.
                if(!(owner.level().getEntity(id) instanceof LivingEntity target)||target==owner||!target.isAlive()){ continue; }
                // A target counts as hit even when auto damage is off, so a confirmed hit is still
                // published.
                hit=true;
                if(autoDamage){ applyAttackDamage(owner,target,payload,damage,damageType,knockbackMultiplier,ignoreInvulnerability); }
            }
            if(hit){ ActionNotifyGraphBlueprintExecutor.publishConfirmedHit(ctx); }
        };
        // hitOnce is passed so that the runtime can treat repeat hits on the same target according
        // to the window setting.
        ActionHitboxCollisionRuntime.enqueue(runtimeState,events,commit,config.getHitOnce());
    }
    /**
     * The damage is reduced by the target's touched defense boxes; the damage type and knockback
     * multiplier travel as the hit's fields, where the damage listeners read them.
     */
    private static void applyAttackDamage(Entity owner,LivingEntity target,Map<String,Object> payload,float damage,String damageType,float knockbackMultiplier,boolean ignoreInvulnerability){
        // A null type becomes empty, and the trimmed type is used both for the reduction and for
        // the damage source.
        String type=damageType==null?"":damageType.trim();
        // For example, damage 6 against a target touching defense boxes may come back lower; 0 or
        // below means the hit was fully blocked and nothing is hurt.
        float amount=HitboxDefenseDamagePolicy.damageForTarget(payload,target.getId(),damage,type);
        if(amount<=0f){ return; }
        // Resetting invulnerableTime lets this hurt land even inside the target's hurt cooldown.
        if(ignoreInvulnerability){ target.invulnerableTime=0; }
        DamageSource source=CombatReactionNodes.damageSource(owner,target,type);
        // hurt runs inside the field context so that listeners can read the payload, damage type
        // and knockback multiplier during the hurt call.
        HitboxDamageFieldContext.hurt(owner,target,payload,Map.of(DAMAGE_TYPE,type,KNOCKBACK_MULTIPLIER,knockbackMultiplier),()->target.hurt(source,amount));
    }
    /**
     * The attack window's hitbox from its fields, as the executor builds the windows it opens
     * itself: shape, offset, source bone or socket, hitOnce, the hit sound and the custom payload;
     * the target limit comes from the node.
     */
    private static HitboxWindowRuntime.WindowConfig attackWindowConfig(NodeContext ctx,int maxTargets){
        Object raw=ctx.properties.get("window_parameters");
        // Missing or non-object parameters become an empty object, so every field falls back to
        // its default.
        JsonObject parameters=raw instanceof JsonObject value?value:new JsonObject();
        JsonObject fields=defenseWindowFields(parameters);
        // Copied into a mutable, insertion-ordered map so that the sound entries can be added
        // after the payload's own fields.
        Map<String,Object> customFields=new java.util.LinkedHashMap<>(HitboxCustomFields.fromJson(parameters.get("customPayload")));
        String hitSound=windowString(fields,"hit_sound_id");
        // Sound entries are added only with a non-blank id; the volume is clamped to at least 0
        // and the pitch to at least 0.0001, so a pitch of 0 becomes 0.0001.
        if(hitSound!=null){
            customFields.put("hit_sound_id",hitSound);
            customFields.put("hit_sound_volume",Math.max(0.0,windowDouble(fields,"hit_sound_volume",1.0)));
            customFields.put("hit_sound_pitch",Math.max(0.0001,windowDouble(fields,"hit_sound_pitch",1.0)));
        }
        // A zero or missing size falls back to a 1x1x1 box.
        Vec3 shape=windowVec3(fields,"hitboxShape",new Vec3(1.0,1.0,1.0));
        // Only an all-zero vector has a squared length of 0; a flat shape such as (2, 0, 1) is
        // kept.
        if(shape.lengthSqr()<=0.0){ shape=new Vec3(1.0,1.0,1.0); }
        return new HitboxWindowRuntime.WindowConfig(
                defenseWindowBoolean(ctx,"hitOnce",true),
                shape,
                windowVec3(fields,"hitboxOffset",Vec3.ZERO),
                windowString(fields,"sourceBone"),
                windowString(fields,"sourceSocket"),
                true,
                false,
                maxTargets,
                HitboxCustomFields.fromMap(customFields),
                HitboxWindowRuntime.WindowRole.ATTACK,
                java.util.EnumSet.allOf(HitboxWindowRuntime.CollisionObjectType.class),
                false,
                false,
                false
        );
    }
    // Blank strings count as absent.
    private static String windowString(JsonObject fields,String key){
        // Missing keys, objects, arrays and JSON null all give null.
        if(!fields.has(key)||!fields.get(key).isJsonPrimitive()){ return null; }
        String value=fields.get(key).getAsString().trim();
        return value.isEmpty()?null:value;
    }
    /**
     * A value that is not numeric makes getAsDouble throw, and NaN or infinite values are rejected
     * too; both give the fallback.
     */
    private static double windowDouble(JsonObject fields,String key,double fallback){
        try{
            double value=fields.has(key)?fields.get(key).getAsDouble():fallback;
            return Double.isFinite(value)?value:fallback;
        }catch(RuntimeException ignored){
            return fallback;
        }
    }
    private static Vec3 windowVec3(JsonObject fields,String key,Vec3 fallback){
        // An array needs at least three elements; any extra elements are ignored.
        if(!fields.has(key)||!fields.get(key).isJsonArray()||fields.getAsJsonArray(key).size()<3){ return fallback; }
        com.google.gson.JsonArray array=fields.getAsJsonArray(key);
        try{
            // Any element that is not numeric discards the whole vector and returns the fallback.
            return new Vec3(array.get(0).getAsDouble(),array.get(1).getAsDouble(),array.get(2).getAsDouble());
        }catch(RuntimeException ignored){
            return fallback;
        }
    }
    /**
     * Send-event node: the event name enum defaults to block_succeeded, its options come from the
     * route event catalog, and send's result chooses the sent or failed output.
     */
    private static void registerSendActionEvent(){
        NodeHelper.setup("dbe_npc","send_action_event","node.npc.send_action_event.name")
                .category("node_category.animation.hitbox_advanced")
                .color(DbeNodeColors.STATE_TREE_STRUCTURE)
                .execIn()
                .input("event_target","node.npc.port.event_target",NodeDefinition.PortType.ENTITY,-11141121)
                .input("event_source","node.npc.port.event_source",NodeDefinition.PortType.ENTITY,-11141121)
                .input("event_name","node.npc.port.event_name",NodeDefinition.PortType.ENUM,-13312,true,"block_succeeded",ActionRouteEventCatalog.blueprintOptions())
                .input("event_fields","node.npc.port.event_custom_fields",NodeDefinition.PortType.ANY,-5592406)
                .output("sent","node.npc.port.event_sent",NodeDefinition.PortType.EXEC,-1)
                .output("failed","node.npc.port.event_failed",NodeDefinition.PortType.EXEC,-1)
                .register(new NodeHelper.NodeHandlerAdapter(){
                    @Override
                    public void execute(JsonObject node,NodeContext ctx){
                        Entity target=MgmcNodeSupport.entityInput(node,ctx,"event_target",null);
                        Entity source=MgmcNodeSupport.entityInput(node,ctx,"event_source",null);
                        // The event name is evaluated raw; an unconnected or null value is sent as
                        // an empty name.
                        Object rawEvent=NodeLogicRegistry.evaluateInput(node,"event_name",ctx);
                        Object fields=NodeLogicRegistry.evaluateInput(node,"event_fields",ctx);
                        boolean sent=ActionBlueprintEventBridge.send(target,source,rawEvent==null?"":String.valueOf(rawEvent),fields);
                        NodeLogicRegistry.triggerExec(node,sent?"sent":"failed",ctx);
                    }
                });
    }
    /**
     * False only for the exit phase after normalizing; the attack check uses it as well, so
     * running never fires on exit.
     */
    static boolean defenseCheckShouldContinue(String phase){
        return !EXIT.equals(normalize(phase));
    }
    /**
     * Inside a collision callback, the callback's window key wins. Otherwise the key comes from
     * the execution id and a window id, where a non-blank windowId field replaces "default".
     */
    private static HitboxWindowRuntime.WindowKey currentHitboxWindowKey(Entity owner,NodeContext ctx){
        Object currentWindow=ctx.properties.get("collision_current_window");
        if(currentWindow instanceof HitboxWindowRuntime.WindowKey key){ return key; }
        String scopeId=String.valueOf(ctx.properties.getOrDefault("window_execution_id",""));
        String windowId=String.valueOf(ctx.properties.getOrDefault("window_id","default"));
        Object rawParameters=ctx.properties.get("window_parameters");
        if(rawParameters instanceof JsonObject parameters){
            // Unlike defenseWindowFields, an encoded payloadClass string is not consulted here;
            // only typedFields or the parameters themselves are.
            JsonObject fields=parameters.has("typedFields")&&parameters.get("typedFields").isJsonObject()
                    ?parameters.getAsJsonObject("typedFields")
                    :parameters;
            if(fields.has("windowId")&&fields.get("windowId").isJsonPrimitive()){
                String configured=fields.get("windowId").getAsString().trim();
                if(!configured.isEmpty()){ windowId=configured; }
            }
        }
        return HitboxWindowRuntime.key(owner,scopeId,windowId);
    }
    private static Map<String,Object> collisionRuntimeState(NodeContext ctx){
        Object raw=ctx.properties.get("window_runtime_state");
        // Any non-map value gives null, which every caller treats as no collision state.
        return raw instanceof Map<?,?>?(Map<String,Object>)raw:null;
    }
    /**
     * Trims and lowercases, then maps each canonical value and its alternative labels; for example
     * "Victim " gives victim, while null, blank or unknown text gives both.
     */
    static String normalizeHitStopTarget(String value){
        String normalized=value==null?"":value.trim().toLowerCase(java.util.Locale.ROOT);
        return switch(normalized){
            case HIT_STOP_VICTIM,"受击者","受击方"->HIT_STOP_VICTIM;
            case HIT_STOP_BOTH,"双方"->HIT_STOP_BOTH;
            case HIT_STOP_ATTACKER,"攻击者","攻击方"->HIT_STOP_ATTACKER;
            default->HIT_STOP_BOTH;
        };
    }
    /**
     * True for attacker and both, including inputs that normalize to both.
     */
    static boolean hitStopTargetsAttacker(String value){
        String normalized=normalizeHitStopTarget(value);
        return HIT_STOP_ATTACKER.equals(normalized)||HIT_STOP_BOTH.equals(normalized);
    }
    /**
     * True for victim and both, including inputs that normalize to both.
     */
    static boolean hitStopTargetsVictim(String value){
        String normalized=normalizeHitStopTarget(value);
        return HIT_STOP_VICTIM.equals(normalized)||HIT_STOP_BOTH.equals(normalized);
    }
    /**
     * The id must be a Number; null comes back when there is no trigger entity or when the id no
     * longer resolves.
     */
    private static Entity collisionOtherEntity(NodeContext ctx){
        net.minecraft.world.entity.Entity owner=ctx.triggerEntity;
        Object raw=ctx.properties.get("collision_other_entity_id");
        if(owner==null||!(raw instanceof Number number)){ return null; }
        return owner.level().getEntity(number.intValue());
    }
    /**
     * Inside a collision callback the stop goes only to the collided entity; otherwise it goes to
     * the targets the last attack sample published.
     */
    private static java.util.List<Entity> hitStopVictims(NodeContext ctx){
        Entity collisionEntity=collisionOtherEntity(ctx);
        if(collisionEntity!=null){ return java.util.List.of(collisionEntity); }
        java.util.List<Entity> result=new java.util.ArrayList<>();
        collectEntities(ActionNotifyGraphBlueprintExecutor.hitStopTargets(ctx),result);
        return result;
    }
    /**
     * Flattens nested Optionals and iterables into the list and drops duplicates by equals; for
     * example [a, Optional(b), [a]] gives [a, b]. Other types are ignored.
     */
    private static void collectEntities(Object value,java.util.List<Entity> result){
        if(value instanceof Entity entity){
            if(!result.contains(entity)){ result.add(entity); }
            return;
        }
        if(value instanceof Optional<?> optional){ collectEntities(optional.orElse(null),result); return; }
        if(value instanceof Iterable<?> values){
            for(Object entry:values){ collectEntities(entry,result); }
        }
    }
    /**
     * Case-insensitive; any unknown or empty type gives null, so the entry fires no port.
     */
    static String collisionExecutionPort(String collisionType){
        return switch(normalize(collisionType)){
            case "body" ->ATTACK_BODY;
            case "attack_box" ->ATTACK_ATTACK;
            case "defense_box" ->ATTACK_DEFENSE;
            case "collision_box" ->COLLISION_COLLISION;
            default ->null;
        };
    }
    /**
     * Display labels for the same four types, with a fallback label for anything else.
     */
    static String collisionTypeName(String collisionType){
        return switch(normalize(collisionType)){
            case "body" ->"碰到实体";
            case "attack_box" ->"碰到攻击框";
            case "defense_box" ->"碰到防御框";
            case "collision_box" ->"碰到独立碰撞框";
            default ->"未知碰撞";
        };
    }
    /**
     * Also clears the published hit position, so later readers do not see a stale contact.
     */
    private static void clearDefenseOutputs(String id,NodeContext ctx){
        ctx.setRuntimeData(id,ATTACKER,Optional.empty());
        ctx.setRuntimeData(id,ATTACK_FIELDS,java.util.Collections.emptyMap());
        ctx.setRuntimeData(id,DEFENSE_POSITION,Optional.empty());
        ctx.setRuntimeData(id,HIT_COUNT,0);
        ctx.setRuntimeData(id,PAYLOAD,java.util.Collections.emptyMap());
        ActionNotifyGraphBlueprintExecutor.publishHitPosition(ctx,null);
    }
    /**
     * Reads a boolean window field for both attack and defense windows, such as hitOnce or
     * cacheAttackPreview; a missing field, missing parameters or a non-primitive value gives the
     * fallback.
     */
    private static boolean defenseWindowBoolean(NodeContext ctx,String key,boolean fallback){
        Object raw=ctx.properties.get("window_parameters");
        if(!(raw instanceof JsonObject parameters)){ return fallback; }
        JsonObject fields=defenseWindowFields(parameters);
        if(!fields.has(key)||!fields.get(key).isJsonPrimitive()){ return fallback; }
        try{ return fields.get(key).getAsBoolean(); }catch(RuntimeException ignored){ return fallback; }
    }
    // Typed fields come either directly or from a JSON-encoded "payloadClass" string
    private static JsonObject defenseWindowFields(JsonObject parameters){
        com.google.gson.JsonElement typedFields=parameters.get("typedFields");
        if(typedFields!=null&&typedFields.isJsonObject()){ return typedFields.getAsJsonObject(); }
        com.google.gson.JsonElement encoded=parameters.get("payloadClass");
        // Without typedFields or a string payloadClass, the parameters object itself holds the
        // fields.
        if(encoded==null||!encoded.isJsonPrimitive()||!encoded.getAsJsonPrimitive().isString()){ return parameters; }
        try{
            // Invalid JSON makes parseString throw, and the catch then returns the parameters
            // unchanged.
            com.google.gson.JsonElement parsed=com.google.gson.JsonParser.parseString(encoded.getAsString());
            if(!parsed.isJsonObject()){ return parameters; }
            com.google.gson.JsonElement nested=parsed.getAsJsonObject().get("typedFields");
            // A nested typedFields object is preferred; otherwise the whole decoded object is
            // used.
            return nested!=null&&nested.isJsonObject()?nested.getAsJsonObject():parsed.getAsJsonObject();
        }catch(RuntimeException ignored){
            return parameters;
        }
    }
    private static String nodeId(JsonObject node){
        // Any node without an id, of any type, falls back to the same fixed key, so such nodes
        // share runtime data.
        return node.has("id")?node.get("id").getAsString():"defense_hitbox_check";
    }
    /**
     * Entry node with no exec input: the executor fires it, and the phase picks the enter, update
     * or exit output.
     */
    private static void registerEntry(){
        NodeHelper.setup("dbe_npc","on_action_notify","node.npc.on_action_notify.name")
                .category(CATEGORY)
                .color(DbeNodeColors.STATE_TREE_STRUCTURE)
                .output("exec","node.npc.action_notify.port.enter",NodeDefinition.PortType.EXEC,-1)
                .output(UPDATE,"node.npc.action_notify.port.update",NodeDefinition.PortType.EXEC,-1)
                .output(EXIT,"node.npc.action_notify.port.exit",NodeDefinition.PortType.EXEC,-1)
                .output("entity","node.mgmc.port.entity",NodeDefinition.PortType.ENTITY,-11141121)
                .register(new NodeHelper.NodeHandlerAdapter(){
                    @Override
                    public void execute(JsonObject node,NodeContext ctx){
                        // Unlike the other phase checks, the phase is matched exactly here without
                        // normalizing, so "Enter" fires nothing.
                        String phase=String.valueOf(ctx.properties.getOrDefault("phase",""));
                        String target=executionPort(phase);
                        if(target!=null){ NodeLogicRegistry.triggerExec(node,target,ctx); }
                    }
                    @Override
                    public Object getValue(JsonObject node,String portId,NodeContext ctx){
                        return "entity".equals(portId)?ctx.triggerEntity:null;
                    }
                });
    }
    private static void registerCloseWindow(){
        NodeHelper.setup("dbe_npc","close_action_window","node.npc.close_action_window.name")
                .category(CATEGORY)
                .color(DbeNodeColors.STATE_TREE_STRUCTURE)
                .execIn()
                .execOut()
                .register(new NodeHelper.NodeHandlerAdapter(){
                    @Override
                    public void execute(JsonObject node,NodeContext ctx){
                        Object raw=ctx.properties.get("window_control");
                        // Only requests the close through the control object; exec continues even
                        // when no control is present.
                        if(raw instanceof ActionNotifyGraphControl control){ control.requestClose(); }
                        NodeLogicRegistry.triggerExec(node,"exec",ctx);
                    }
                });
    }
    /**
     * Passes exec on only in the exit phase and only when the exit reason matches the chosen
     * condition; otherwise the chain stops here.
     */
    private static void registerExitCondition(){
        NodeHelper.setup("dbe_npc","action_notify_exit_condition","node.npc.action_notify_exit_condition.name")
                .category(CATEGORY)
                .color(DbeNodeColors.STATE_TREE_STRUCTURE)
                .execIn()
                .execOut()
                .input(EXIT_CONDITION,"node.npc.action_notify.port.exit_condition",NodeDefinition.PortType.ENUM,-13312,true,ANY_EXIT,EXIT_CONDITIONS)
                .register(new NodeHelper.NodeHandlerAdapter(){
                    @Override
                    public void execute(JsonObject node,NodeContext ctx){
                        String phase=String.valueOf(ctx.properties.getOrDefault("phase",""));
                        String condition=MgmcNodeSupport.stringInput(node,ctx,EXIT_CONDITION);
                        String reason=String.valueOf(ctx.properties.getOrDefault("exit_reason",""));
                        if(shouldContinueExit(phase,condition,reason)){
                            NodeLogicRegistry.triggerExec(node,"exec",ctx);
                        }
                    }
                });
    }
    /**
     * An exact, case-sensitive match: enter maps to the exec port, and update and exit map to
     * ports of the same name.
     */
    static String executionPort(String phase){
        return switch(phase){
            case "enter" ->"exec";
            case UPDATE ->UPDATE;
            case EXIT ->EXIT;
            default ->null;
        };
    }
    /**
     * For example, phase "EXIT", condition "Interrupt" and reason "interrupt" continue; the same
     * call with phase "update" does not.
     */
    static boolean shouldContinueExit(String phase,String condition,String reason){
        return EXIT.equals(normalize(phase))&&exitReasonMatches(condition,reason);
    }
    static boolean exitReasonMatches(String condition,String reason){
        String expected=normalize(condition);
        String actual=normalize(reason);
        // An empty condition never matches, not even an empty reason, while any matches every
        // reason.
        return ANY_EXIT.equals(expected)||(!expected.isEmpty()&&expected.equals(actual));
    }
    private static String normalize(String value){
        // Uses the root locale, so lowercasing gives the same result whatever the default locale
        // is.
        return value==null?"":value.trim().toLowerCase(java.util.Locale.ROOT);
    }
}
