/*
 * Registers the blueprint nodes that read, set and clear an NPC's combat target and measure the
 * distance to it, plus nodes that start or stop movement toward an entity, and lists the open
 * level's damage type ids. The target-reading nodes are pure values computed on every port read.
 * The other nodes have exec pins: they act in execute, store a boolean through
 * ResultHandler.finish, continue the exec chain, and answer any read of their result port with
 * that stored value. Target reads go through currentTarget. Movement pairs vanilla navigation with
 * the root-motion bridge, started together in moveToward and stopped together by the stop node.
 */
package cn.velvatec.tools.blueprint.mgmc.nodes.npc

import cn.velvatec.npc.ai.navigation.vanilla.NpcVanillaNavigationRootMotionBridge
import cn.velvatec.npc.ai.targeting.NpcTargetService
import cn.velvatec.npc.entity.BlankNpcEntity
import cn.velvatec.tools.blueprint.mgmc.MgmcNodeSupport
import cn.velvatec.tools.blueprint.mgmc.nodes.DbeNodeColors
import com.google.gson.JsonObject
import java.util.concurrent.atomic.AtomicBoolean
import ltd.opens.mg.mc.core.blueprint.NodeDefinition
import ltd.opens.mg.mc.core.blueprint.NodeHelper
import ltd.opens.mg.mc.core.blueprint.engine.NodeContext
import net.minecraft.client.Minecraft
import net.minecraft.core.registries.Registries
import net.minecraft.world.damagesource.DamageType
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.Mob

/**
 * NPC target nodes: reading, setting and clearing the combat target, its distance, moving toward
 * it and stopping; and the values their damage_type port takes.
 */
object NpcTargetNodes {
    /**
     * Set by the first register call and never reset, so the six nodes are registered at most
     * once.
     */
    private val registered = AtomicBoolean(false)
    private const val CATEGORY_TARGET = "node_category.npc.ai.target"
    private const val CATEGORY_MOVEMENT = "node_category.npc.action.movement"
    private const val ENTITY = "entity"
    private const val TARGET = "target"
    private const val DISTANCE = "distance"
    private const val SPEED_MULTIPLIER = "speed_multiplier"
    private const val RESULT = "result"

    @JvmStatic
    fun register() {
        // compareAndSet lets exactly one caller through, even when two threads call at once; every
        // later call returns here with nothing registered.
        if (!registered.compareAndSet(false, true)) {
            return
        }
        registerGetCurrentTarget()
        registerQueryTargetDistance()
        registerSetTarget()
        registerClearTarget()
        registerMoveTowardTarget()
        registerStopMovement()
    }

    private fun registerGetCurrentTarget() {
        // This node has no exec pins, so the target is looked up again each time its target port
        // is read, never cached.
        NodeHelper.setup("dbe_npc", "combat_get_current_target", "node.npc.combat_get_current_target.name")
            .category(CATEGORY_TARGET)
            .color(DbeNodeColors.NPC_AI)
            .input(ENTITY, "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, -11141121)
            .output(TARGET, "node.npc.port.target", NodeDefinition.PortType.ENTITY, -11141121)
            .registerValue { node, _, ctx -> currentTarget(MgmcNodeSupport.entityOrTrigger(node, ctx, ENTITY)) }
    }

    /** The distance from the NPC to its current target, or -1 when it has none. */
    private fun registerQueryTargetDistance() {
        NodeHelper.setup("dbe_npc", "query_target_distance", "node.npc.query_target_distance.name")
            .category(CATEGORY_TARGET)
            .color(DbeNodeColors.NPC_AI)
            .input(ENTITY, "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, -11141121)
            .output(DISTANCE, "node.npc.port.distance", NodeDefinition.PortType.FLOAT, -11141291)
            .registerValue { node, _, ctx ->
                val entity = MgmcNodeSupport.entityOrTrigger(node, ctx, ENTITY)
                // currentTarget gives null both for a non-NPC entity and for an NPC with no
                // target, so all three missing cases give -1.0.
                val target = currentTarget(entity)
                // For example, an NPC at (0, 64, 0) and a target at (3, 64, 4) give 5.0.
                // distanceTo returns a float, widened here to double.
                if (entity == null || target == null) -1.0 else entity.distanceTo(target).toDouble()
            }
    }

    private fun registerSetTarget() {
        NodeHelper.setup("dbe_npc", "combat_set_target", "node.npc.combat_set_target.name")
            .category(CATEGORY_TARGET)
            .color(DbeNodeColors.NPC_AI)
            .execIn()
            .input(ENTITY, "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, -11141121)
            .input(TARGET, "node.npc.port.target", NodeDefinition.PortType.ENTITY, -11141121)
            .output(RESULT, "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703)
            .execOut()
            .register(object : ResultHandler() {
                override fun execute(node: JsonObject, ctx: NodeContext) {
                    // The safe cast makes any entity that is not a BlankNpcEntity null, and the &&
                    // below then reports false without calling the service.
                    val npc = MgmcNodeSupport.entityOrTrigger(node, ctx, ENTITY) as? BlankNpcEntity
                    // A missing target, or one that is not a LivingEntity, reaches the service as
                    // null.
                    val target = MgmcNodeSupport.entityInput(node, ctx, TARGET, null) as? LivingEntity
                    // The service rejects invalid and friendly targets and keeps the current one.
                    finish(node, ctx, npc != null && NpcTargetService.setTarget(npc, target))
                }
            })
    }

    private fun registerClearTarget() {
        NodeHelper.setup("dbe_npc", "combat_clear_target", "node.npc.combat_clear_target.name")
            .category(CATEGORY_TARGET)
            .color(DbeNodeColors.NPC_AI)
            .execIn()
            .input(ENTITY, "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, -11141121)
            .output(RESULT, "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703)
            .execOut()
            .register(object : ResultHandler() {
                override fun execute(node: JsonObject, ctx: NodeContext) {
                    val npc = MgmcNodeSupport.entityOrTrigger(node, ctx, ENTITY) as? BlankNpcEntity
                    // Short-circuiting means clearTarget runs only for a blank NPC; any other
                    // entity reports false.
                    finish(node, ctx, npc != null && NpcTargetService.clearTarget(npc))
                }
            })
    }

    /**
     * Starts vanilla navigation toward the target (the current combat target when the port is
     * empty) and lets the root-motion bridge drive it for NPCs whose animation owns movement.
     */
    private fun registerMoveTowardTarget() {
        NodeHelper.setup("dbe_npc", "move_toward_target", "node.npc.move_toward_target.name")
            .category(CATEGORY_MOVEMENT)
            .color(DbeNodeColors.NPC_ACTION)
            .execIn()
            .input(ENTITY, "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, -11141121)
            .input(TARGET, "node.npc.port.target", NodeDefinition.PortType.ENTITY, -11141121)
            .input(SPEED_MULTIPLIER, "node.npc.port.speed_multiplier", NodeDefinition.PortType.FLOAT, -11141291, 1.0f)
            .output(RESULT, "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703)
            .execOut()
            .register(object : ResultHandler() {
                override fun execute(node: JsonObject, ctx: NodeContext) {
                    // Any Mob is accepted, so this node can also move non-NPC mobs when a target
                    // is wired; only a BlankNpcEntity can fall back to its combat target.
                    val mob = MgmcNodeSupport.mobOrTrigger(node, ctx, ENTITY)
                    // An entity on the target port takes precedence; the combat target is
                    // consulted only when the port yields null.
                    val target = MgmcNodeSupport.entityInput(node, ctx, TARGET, null) ?: currentTarget(mob)
                    // The port defaults to 1.0; zero, negative and non-finite values are rejected
                    // in moveToward.
                    val speed = MgmcNodeSupport.doubleInput(node, ctx, SPEED_MULTIPLIER)
                    // The result is true only when navigation accepted a path and the bridge was
                    // activated.
                    finish(node, ctx, moveToward(mob, target, speed))
                }
            })
    }

    private fun registerStopMovement() {
        NodeHelper.setup("dbe_npc", "stop_movement", "node.npc.stop_movement.name")
            .category(CATEGORY_MOVEMENT)
            .color(DbeNodeColors.NPC_ACTION)
            .execIn()
            .input(ENTITY, "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, -11141121)
            .output(RESULT, "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703)
            .execOut()
            .register(object : ResultHandler() {
                override fun execute(node: JsonObject, ctx: NodeContext) {
                    val mob = MgmcNodeSupport.mobOrTrigger(node, ctx, ENTITY)
                    // Navigation is changed only on a server-side level; a client-side call or a
                    // missing mob reports false but still continues the exec chain through finish.
                    if (mob == null || mob.level().isClientSide) {
                        finish(node, ctx, false)
                        return
                    }
                    mob.navigation.stop()
                    // Stopping the bridge together with navigation pairs with the activate call in
                    // moveToward.
                    NpcVanillaNavigationRootMotionBridge.stop(mob, "blueprint_stop_movement")
                    finish(node, ctx, true)
                }
            })
    }

    private fun moveToward(mob: Mob?, target: Entity?, speed: Double): Boolean {
        // Rejects a NaN or infinite speed as well as 0.0 and negatives; for example, a speed of
        // -1.0 returns false before navigation is touched.
        if (mob == null || target == null || mob.level().isClientSide || !speed.isFinite() || speed <= 0.0) {
            return false
        }
        // moveTo reports false when it cannot path to the target; the bridge is activated only
        // after a path is accepted.
        if (!mob.navigation.moveTo(target, speed)) {
            return false
        }
        // The bridge is given the same speed multiplier that navigation received.
        NpcVanillaNavigationRootMotionBridge.activate(mob, speed)
        return true
    }

    /** The NPC's live combat target; null for anything that is not a blank NPC. */
    private fun currentTarget(entity: Entity?): LivingEntity? =
        (entity as? BlankNpcEntity)?.let { NpcTargetService.getCurrentTarget(it) }

    /**
     * Shared base for the exec nodes, whose only output is the boolean result.
     */
    private abstract class ResultHandler : NodeHelper.NodeHandlerAdapter() {
        /**
         * Storing before triggering means nodes run by the exec chain read the new result, not the
         * previous one.
         */
        protected fun finish(node: JsonObject, ctx: NodeContext, result: Boolean) {
            MgmcNodeSupport.setResult(node, ctx, result)
            MgmcNodeSupport.trigger(node, ctx)
        }

        /**
         * portId is ignored because the result is the only output port.
         */
        override fun getValue(node: JsonObject, portId: String, ctx: NodeContext): Any? =
            MgmcNodeSupport.getResult(node, ctx)
    }

    /**
     * The damage types of the open level's registry, sorted; vanilla ones by path alone, as the
     * damage_type fields write them ("mob_attack"), others with their namespace. Empty with no level.
     */
    fun directDamageTypeIds(): List<String> {
        // Reads the client's current level; with no world open, for example on the title screen,
        // the list is empty.
        val level = Minecraft.getInstance().level ?: return emptyList()
        // Throws if the level's registry access has no damage type registry. For example,
        // minecraft:mob_attack becomes "mob_attack", while an id in another namespace keeps its
        // "namespace:path" form.
        return level.registryAccess().registryOrThrow<DamageType>(Registries.DAMAGE_TYPE).keySet()
            .map { id -> if (id.namespace == "minecraft") id.path else id.toString() }
            .sorted()
    }
}
