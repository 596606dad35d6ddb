/*
 * Keeps each living entity's managed tags in step with rules taken from the tag registry. reload
 * copies the rules into a map keyed by tag name, and onEntityTick calls refresh on the server
 * every fifth entity tick. refresh evaluates each rule with a fresh Evaluation and adds or removes
 * tags under SOURCE to match. It sends the new set to tracking clients when that set changed.
 * Evaluation memoises tags within one refresh and follows TAG references between rules.
 */
package cn.velvatec.tags.runtime

import cn.velvatec.tags.registry.GameplayTagRegistry
import cn.velvatec.tags.rule.EntityCondition
import cn.velvatec.tags.rule.ManagedTagOperation
import cn.velvatec.tags.rule.ManagedTagRule
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.core.registries.Registries
import net.minecraft.resources.ResourceLocation
import net.minecraft.tags.TagKey
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.item.ItemStack
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.event.tick.EntityTickEvent
import net.neoforged.neoforge.network.PacketDistributor

/**
 * Managed tags: registered tags whose definition carries a rule are held by a living entity, under
 * the "managed_tags" source, for as long as their rule holds for it. Server-side entities are
 * re-evaluated every few ticks and the result is mirrored to the clients tracking them.
 */
object ManagedTagRuntime {
    const val SOURCE = "managed_tags"
    private const val REFRESH_INTERVAL_TICKS = 5

    /**
     * reload replaces the whole map, and ticks read it without a lock.
     */
    @Volatile
    private var rules: Map<String, ManagedTagRule> = emptyMap()

    /** Takes the rules from the current tag registry. */
    fun reload() {
        rules = GameplayTagRegistry.all()
            .mapNotNull { tag -> tag.definition.rule?.let { tag.definition.name to it } }
            .toMap(linkedMapOf())
    }

    @SubscribeEvent
    fun onEntityTick(event: EntityTickEvent.Post) {
        val entity = event.entity as? LivingEntity ?: return
        // Uses the entity's own tick count: tickCount 10 refreshes, 11 to 14 skip, 15 refreshes.
        if (entity.level().isClientSide || entity.tickCount % REFRESH_INTERVAL_TICKS != 0) return
        // With no rules, only entities still holding tags under SOURCE refresh, which removes
        // those tags.
        if (rules.isEmpty() && GameplayTagRuntimeRegistry.find(entity)?.namesForSource(SOURCE).isNullOrEmpty()) return
        refresh(entity)
    }

    /**
     * Re-evaluates every rule for the entity, so its container holds exactly the managed tags whose
     * rule holds; returns those tags.
     */
    fun refresh(entity: LivingEntity): Set<String> {
        val container = GameplayTagRuntimeRegistry.container(entity)
        val evaluation = Evaluation(entity, container, rules)
        val active = rules.keys.filterTo(linkedSetOf()) { evaluation.holds(it) }
        val held = container.namesForSource(SOURCE)
        // Only tags that differ between the held and the active sets are touched.
        held.filterNot(active::contains).forEach { container.removeTagSource(it, SOURCE) }
        active.filterNot(held::contains).forEach { container.addOnce(it, SOURCE) }
        if (!entity.level().isClientSide) {
            val names = container.namesForSource(SOURCE)
            // Sends only when the names under SOURCE differ from those held before this refresh,
            // newline-joined for the payload.
            if (names != held) {
                PacketDistributor.sendToPlayersTrackingEntityAndSelf(
                    entity,
                    ManagedTagSnapshotPayload(entity.id, names.joinToString("\n")),
                )
            }
        }
        return active
    }

    private class Evaluation(
        private val entity: LivingEntity,
        private val container: GameplayTagRuntimeContainer,
        private val rules: Map<String, ManagedTagRule>,
    ) {
        private val results = mutableMapOf<String, Boolean>()
        /**
         * Tags whose rule is being computed right now, used to cut reference loops.
         */
        private val evaluating = mutableSetOf<String>()

        fun holds(tag: String): Boolean {
            // Resolved through the registry first, so results and rules are looked up by the
            // resolved name.
            val name = GameplayTagRegistry.resolve(tag)
            results[name]?.let { return it }
            val rule = rules[name]
            // A tag without a rule holds when another source gives it; a reference loop is false.
            if (rule == null || !evaluating.add(name)) {
                // Example: A's rule is TAG B and B's is TAG A. holds(A) adds A, holds(B) adds B,
                // then the inner holds(A) finds A in evaluating and returns false, so B and then A
                // come out false.
                return rule == null && container.sources(name).any { it != SOURCE }
            }
            // A null stack means ITEM checks look at every equipment slot.
            val result = evaluate(rule, null)
            evaluating.remove(name)
            results[name] = result
            return result
        }

        private fun evaluate(rule: ManagedTagRule, stack: ItemStack?): Boolean = when (rule.operation) {
            ManagedTagOperation.ALL -> rule.children.all { evaluate(it, stack) }
            ManagedTagOperation.ANY -> rule.children.any { evaluate(it, stack) }
            // True when no child holds, including when there are no children.
            ManagedTagOperation.NOT -> rule.children.none { evaluate(it, stack) }
            // valueOf throws IllegalArgumentException when the value names no EntityCondition; the
            // same goes for EquipmentSlot below.
            ManagedTagOperation.CONDITION -> condition(EntityCondition.valueOf(rule.value))
            ManagedTagOperation.TAG -> holds(rule.value)
            ManagedTagOperation.SLOT -> {
                val item = entity.getItemBySlot(EquipmentSlot.valueOf(rule.value))
                // Children see only this slot's item, and with no children the slot check is true.
                rule.children.all { evaluate(it, item) }
            }
            ManagedTagOperation.ITEM -> {
                val items = stack?.let(::listOf)
                    ?: EquipmentSlot.entries.map(entity::getItemBySlot)
                items.any { item -> itemMatches(rule, item) }
            }
        }

        private fun itemMatches(rule: ManagedTagRule, stack: ItemStack): Boolean {
            val id = BuiltInRegistries.ITEM.getKey(stack.item).toString()
            if (id in rule.items) return true
            return rule.itemTags.any { tag ->
                stack.`is`(TagKey.create(Registries.ITEM, ResourceLocation.parse(tag)))
            }
        }

        private fun condition(condition: EntityCondition): Boolean = when (condition) {
            EntityCondition.ON_GROUND -> entity.onGround()
            EntityCondition.IN_WATER -> entity.isInWater
            EntityCondition.IN_LAVA -> entity.isInLava
            EntityCondition.SPRINTING -> entity.isSprinting
            EntityCondition.CROUCHING -> entity.isCrouching
            EntityCondition.SWIMMING -> entity.isSwimming
            EntityCondition.FALLING -> !entity.onGround() && entity.deltaMovement.y < 0.0
            EntityCondition.ALIVE -> entity.isAlive
            EntityCondition.ON_FIRE -> entity.isOnFire
        }
    }
}
