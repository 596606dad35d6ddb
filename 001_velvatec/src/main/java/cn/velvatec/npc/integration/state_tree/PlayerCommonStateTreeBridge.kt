/*
 * Mirrors the NPC bridge for players: each handler keeps only events whose subject is a
 * ServerPlayer and passes them to CommonStateTreeEventRelay. Client-side player objects are not
 * ServerPlayer, so client events stop at the cast, before the relay's own client check. Damage and
 * death are looked at from both sides. A player hitting an NPC therefore also gives the player an
 * attack event, alongside whatever the NPC bridge sends for the same hit.
 */
package cn.velvatec.npc.integration.state_tree

import net.minecraft.server.level.ServerPlayer
import net.neoforged.bus.api.EventPriority
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent
import net.neoforged.neoforge.event.entity.living.LivingEvent
import net.neoforged.neoforge.event.entity.living.LivingFallEvent
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent
import net.neoforged.neoforge.event.tick.EntityTickEvent

/**
 * Sends the common "entity.*" state tree events of players (tick, spawn, despawn, interacted, damaged and
 * attack, knockback, death and kill, jump, fall). Server side only.
 */
object PlayerCommonStateTreeBridge {
    @SubscribeEvent
    fun onTick(event: EntityTickEvent.Post) {
        // Fires for every entity each tick; only server players go on, so each online player sends
        // entity.tick on every tick.
        val entity = event.entity as? ServerPlayer ?: return
        CommonStateTreeEventRelay.tick(entity)
    }

    @SubscribeEvent
    fun onJoin(event: EntityJoinLevelEvent) {
        // Runs on each level join, which for players includes logging in, respawning and changing
        // dimension.
        val entity = event.entity as? ServerPlayer ?: return
        CommonStateTreeEventRelay.spawn(entity)
    }

    /** Runs before the lifecycle stops the entity's state trees on leave, so they still get it. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    fun onLeave(event: EntityLeaveLevelEvent) {
        val entity = event.entity as? ServerPlayer ?: return
        CommonStateTreeEventRelay.despawn(entity)
    }

    @SubscribeEvent
    fun onInteract(event: PlayerInteractEvent.EntityInteract) {
        // Only a player clicking another player reaches here; the clicked player is the subject
        // and the clicker goes into the payload.
        val target = event.target as? ServerPlayer ?: return
        CommonStateTreeEventRelay.interacted(target, event.entity, event.hand, NpcInteractionEventKind.ENTITY)
    }

    @SubscribeEvent
    fun onInteractSpecific(event: PlayerInteractEvent.EntityInteractSpecific) {
        // Same pair rule as the NPC bridge: the kind lets the relay pass only the first of the two
        // events for one click.
        val target = event.target as? ServerPlayer ?: return
        CommonStateTreeEventRelay.interacted(target, event.entity, event.hand, NpcInteractionEventKind.ENTITY_SPECIFIC)
    }

    /**
     * event.entity may be any living entity. The attack event goes to the player who is the
     * source's entity, with the victim as target.
     */
    @SubscribeEvent
    fun onDamaged(event: LivingDamageEvent.Post) {
        (event.entity as? ServerPlayer)?.let { CommonStateTreeEventRelay.damaged(it, event.source, event.newDamage) }
        (event.source.entity as? ServerPlayer)?.let { CommonStateTreeEventRelay.attack(it, event.entity, event.newDamage) }
    }

    @SubscribeEvent
    fun onKnockback(event: LivingKnockBackEvent) {
        val entity = event.entity as? ServerPlayer ?: return
        CommonStateTreeEventRelay.knockback(entity, event.strength.toDouble())
    }

    /**
     * A player killing another player sends death to the victim and kill to the killer.
     */
    @SubscribeEvent
    fun onDeath(event: LivingDeathEvent) {
        (event.entity as? ServerPlayer)?.let { CommonStateTreeEventRelay.death(it, event.source) }
        (event.source.entity as? ServerPlayer)?.let { CommonStateTreeEventRelay.kill(it, event.entity) }
    }

    @SubscribeEvent
    fun onJump(event: LivingEvent.LivingJumpEvent) {
        val entity = event.entity as? ServerPlayer ?: return
        CommonStateTreeEventRelay.jump(entity)
    }

    @SubscribeEvent
    fun onFall(event: LivingFallEvent) {
        // The fall distance is widened to a double in the payload.
        val entity = event.entity as? ServerPlayer ?: return
        CommonStateTreeEventRelay.fall(entity, event.distance)
    }
}
