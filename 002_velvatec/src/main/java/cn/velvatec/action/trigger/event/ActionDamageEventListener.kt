/*
 * Server-side NeoForge listeners that turn living-entity knockback, damage and death into action
 * events. Knockback strength is scaled by a hitbox multiplier. A non-lethal hit is first offered
 * to the event-input runtime as "entity.damaged" with a field map that includes object values. The
 * responsive "damage_applied" action event is routed only when no input consumes it. Death routes
 * that same event id in forced mode and hands the routing result to the death-removal runtime.
 */
package cn.velvatec.action.trigger.event

import cn.velvatec.combat.hitbox.HitboxDamageFieldContext
import cn.velvatec.input_mapping.runtime.EventInputRuntime
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.neoforged.bus.api.EventPriority
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent

object ActionDamageEventListener {
    const val DAMAGE_APPLIED_EVENT_ID = "damage_applied"

    @SubscribeEvent
    fun onKnockback(event: LivingKnockBackEvent) {
        if (event.entity.level().isClientSide) {
            return
        }

        // The multiplier is looked up for the victim; a value of 1 leaves the knockback strength
        // unchanged.
        event.strength *= HitboxDamageFieldContext.knockbackMultiplier(event.entity)
    }

    @SubscribeEvent
    fun onDamageApplied(event: LivingDamageEvent.Post) {
        val victim = event.entity
        val finalDamage = event.newDamage
        if (victim.level().isClientSide) {
            return
        }

        // Lethal hits are left to onDeath, which routes the same event id with forced retrigger.
        if (victim.health <= 0F || !victim.isAlive) {
            return
        }
        // NaN, infinite, zero or negative damage produces no event at all.
        if (!finalDamage.isFinite() || finalDamage <= 0F) {
            return
        }

        val attacker = event.source.entity
        val fields = ActionDamageEventFields.build(
            originalDamage = event.originalDamage,
            actualDamage = finalDamage,
            sourceMsgId = event.source.msgId,
            canceled = false,
            actionFields = HitboxDamageFieldContext.currentActionFields(attacker, victim)
        )

        // Copying into a LinkedHashMap keeps the string fields first and in order, ahead of the
        // object-valued entries; route() still receives only the plain string map.
        val eventFields = linkedMapOf<String, Any?>()
        eventFields.putAll(fields)
        eventFields["attacker"] = attacker
        eventFields["victim"] = victim
        eventFields["damage"] = finalDamage
        eventFields["has_attacker"] = attacker != null
        DamageAttackDirection.resolve(victim, event.source)?.let { eventFields["attack_direction"] = it }
        eventFields["custom_fields"] = HitboxDamageFieldContext.currentFields(attacker, victim)

        // dispatch returns a count, and any nonzero result means an input binding took the event,
        // which suppresses the action-route fallback.
        val inputDispatched = EventInputRuntime.dispatch(victim, "entity.damaged", eventFields) != 0
        if (!inputDispatched) {
            route(victim, attacker, fields)
        }
    }

    /**
     * LOWEST priority makes this listener run after higher-priority listeners on the same bus.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    fun onDeath(event: LivingDeathEvent) {
        val victim = event.entity
        if (victim.level().isClientSide) {
            return
        }

        val attacker = event.source.entity
        val fields = ActionDamageEventFields.buildDeath(
            sourceMsgId = event.source.msgId,
            actionFields = HitboxDamageFieldContext.currentActionFields(attacker, victim)
        )
        // Forced routing passes forceRetrigger, syncBeforePlayback and broadcastBeforeRemoval all
        // as true, and its result decides how the removal begins.
        val routing = ActionEventRouter.handleForced(
            owner = victim,
            eventId = DAMAGE_APPLIED_EVENT_ID,
            sourceEntityUuid = attacker?.uuid,
            fields = fields
        )
        DeathActionRemovalRuntime.begin(victim, routing)
    }

    /**
     * This is the fallback for non-lethal hits; the responsive mode syncs before playback but does
     * not force a retrigger.
     */
    private fun route(
        victim: LivingEntity,
        attacker: Entity?,
        fields: Map<String, String>
    ) {
        ActionEventRouter.handleResponsive(
            owner = victim,
            eventId = DAMAGE_APPLIED_EVENT_ID,
            sourceEntityUuid = attacker?.uuid,
            fields = fields
        )
    }
}
