package cn.velvatec.npc.integration.state_tree

import cn.velvatec.state_tree.core.StateTreeBridgeService
import net.minecraft.world.InteractionHand
import net.minecraft.world.damagesource.DamageSource
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.player.Player

/**
 * Turns game events into the common "entity.*" state tree events (see the state tree event
 * catalog) for the entity they happen to; the NPC and player bridges decide which entities take
 * part. Payloads carry the entity and the other party under the alias keys state trees read.
 */
internal object CommonStateTreeEventRelay {
    /**
     * Shared by the NPC and player bridges, so their pairs of interaction events are filtered in
     * the same place.
     */
    private val interactions = NpcInteractionEventDeduplicator()

    fun tick(entity: Entity) = send(entity, "entity.tick", base(entity, "Tick"))

    fun spawn(entity: Entity) = send(entity, "entity.spawn", base(entity, "Spawn"))

    fun despawn(entity: Entity) = send(entity, "entity.despawn", base(entity, "Despawn"))

    /**
     * An interaction fires both a plain and a position-specific event; only the first of a pair
     * reaches the state tree.
     */
    fun interacted(entity: Entity, player: Player, hand: InteractionHand, kind: NpcInteractionEventKind) {
        // Pairs are recognised by NpcInteractionEventDeduplicator from player, entity, hand, game
        // time and kind.
        if (!interactions.shouldBroadcast(player.uuid, entity.uuid, hand.name, entity.level().gameTime, kind)) return
        send(entity, "entity.interacted", base(entity, "Interacted").apply {
            // "player" and "interactor" carry the same player, under both keys state trees read.
            put("player", player)
            put("interactor", player)
            put("player_uuid", player.uuid.toString())
            put("hand", hand.name.lowercase())
        })
    }

    fun damaged(entity: Entity, source: DamageSource, amount: Float) {
        send(entity, "entity.damaged", base(entity, "Damaged").apply {
            // Adds attacker keys only when the damage source has an entity.
            putSource(source)
            put("amount", amount.toDouble())
            put("damage", amount.toDouble())
        })
    }

    fun attack(attacker: Entity, entity: Entity, amount: Float) {
        // Sent to the attacker's state trees; the victim goes under "target".
        send(attacker, "entity.attack", base(attacker, "Attack").apply {
            put("target", entity)
            put("target_uuid", entity.uuid.toString())
            put("amount", amount.toDouble())
            put("damage", amount.toDouble())
        })
    }

    fun knockback(entity: Entity, strength: Double) = send(entity, "entity.knockback", base(entity, "Knockback").apply {
        put("strength", strength)
    })

    fun death(entity: Entity, source: DamageSource) {
        send(entity, "entity.death", base(entity, "Death").apply { putSource(source) })
    }

    fun kill(killer: Entity, entity: Entity) {
        // Sent to the killer's state trees; the victim goes under both "target" and "victim".
        send(killer, "entity.kill", base(killer, "Kill").apply {
            put("target", entity)
            put("victim", entity)
            put("target_uuid", entity.uuid.toString())
        })
    }

    fun jump(entity: Entity) = send(entity, "entity.jump", base(entity, "Jump"))

    fun fall(entity: Entity, distance: Float) = send(entity, "entity.fall", base(entity, "Fall").apply {
        put("distance", distance.toDouble())
    })

    /**
     * Every payload carries these three keys, with event_type naming the event, for example
     * "Tick".
     */
    private fun base(entity: Entity, eventType: String): MutableMap<String, Any> =
        linkedMapOf("entity" to entity, "entity_uuid" to entity.uuid.toString(), "event_type" to eventType)

    private fun MutableMap<String, Any>.putSource(source: DamageSource) {
        put("damage_type", source.msgId)
        source.entity?.let {
            put("attacker", it)
            put("source", it)
            put("attacker_uuid", it.uuid.toString())
        }
    }

    private fun send(entity: Entity, event: String, payload: Map<String, Any>) {
        // Events raised on the client are dropped, so bridges may be subscribed on both sides.
        if (entity.level().isClientSide) return
        StateTreeBridgeService.broadcast(entity, event, payload)
    }
}
