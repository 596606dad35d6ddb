/*
 * Keeps, per owner UUID, the effects that action windows apply: attractions and alignments keyed
 * by effect key, plus combat-spacing snapshots keyed by runtime id. Every public method is
 * synchronized on the object, so readers and writers on any thread see one consistent state.
 * Setters add or replace an entry, and readers pick the current one: the largest attraction, or
 * the most recently inserted alignment or spacing. Removals and clearRuntime drop entries, then
 * discard an owner whose maps became empty.
 */
package cn.velvatec.npc.control.action

import java.util.UUID

object ActionWindowGameplayEffectState {
    /**
     * Insertion order matters because currentAlignment reads the last value. Replacing an existing
     * key keeps its original position rather than moving it to the end.
     */
    private data class OwnerEffects(
        val attractions: LinkedHashMap<ActionWindowEffectKey, ActionWindowAttraction> = linkedMapOf(),
        val alignments: LinkedHashMap<ActionWindowEffectKey, ActionWindowAlignment> = linkedMapOf(),
    )

    private val effectsByOwner = linkedMapOf<UUID, OwnerEffects>()
    /**
     * Kept apart from effectsByOwner and ignored by removeEmpty. Only clearRuntime removes these
     * entries and prunes an owner left with none.
     */
    private val combatSpacingByOwner = linkedMapOf<UUID, LinkedHashMap<UUID, ActionCombatSpacingSnapshot>>()

    @Synchronized
    fun setAttraction(ownerId: UUID, key: ActionWindowEffectKey, activationDistance: Double, remainingSeconds: Double, actionName: String = "") {
        val effects = effectsByOwner.getOrPut(ownerId) { OwnerEffects() }
        effects.attractions[key] = ActionWindowAttraction(key, actionName, activationDistance, remainingSeconds)
    }

    @Synchronized
    fun setCombatSpacing(ownerId: UUID, runtimeId: UUID, snapshot: ActionCombatSpacingSnapshot) {
        combatSpacingByOwner.getOrPut(ownerId) { linkedMapOf() }[runtimeId] = snapshot
    }

    @Synchronized
    fun runtimeCombatSpacing(ownerId: UUID, runtimeId: UUID): ActionCombatSpacingSnapshot? =
        combatSpacingByOwner[ownerId]?.get(runtimeId)

    /**
     * Returns the snapshot of the most recently inserted runtime still present. Updating an
     * existing runtime's snapshot does not change its order.
     */
    @Synchronized
    fun currentCombatSpacing(ownerId: UUID): ActionCombatSpacingSnapshot? =
        combatSpacingByOwner[ownerId]?.values?.lastOrNull()

    @Synchronized
    fun removeAttraction(ownerId: UUID, key: ActionWindowEffectKey) {
        effectsByOwner[ownerId]?.attractions?.remove(key)
        removeEmpty(ownerId)
    }

    // Picks the attraction with the largest activation distance, then the longest remaining time.
    @Synchronized
    fun currentAttraction(ownerId: UUID): ActionWindowAttraction? =
        effectsByOwner[ownerId]?.attractions?.values?.maxWithOrNull(
            compareBy<ActionWindowAttraction> { it.activationDistance }.thenBy { it.remainingSeconds },
        )

    @Synchronized
    fun setAlignment(ownerId: UUID, key: ActionWindowEffectKey, yaw: Float, actionName: String = "", maxDegreesPerTick: Float? = null) {
        val effects = effectsByOwner.getOrPut(ownerId) { OwnerEffects() }
        effects.alignments[key] = ActionWindowAlignment(key, actionName, yaw, maxDegreesPerTick)
    }

    @Synchronized
    fun removeAlignment(ownerId: UUID, key: ActionWindowEffectKey) {
        effectsByOwner[ownerId]?.alignments?.remove(key)
        removeEmpty(ownerId)
    }

    @Synchronized
    fun currentAlignment(ownerId: UUID): ActionWindowAlignment? =
        effectsByOwner[ownerId]?.alignments?.values?.lastOrNull()

    @Synchronized
    fun alignmentSnapshot(ownerId: UUID): List<ActionWindowAlignment> =
        effectsByOwner[ownerId]?.alignments?.values?.toList().orEmpty()

    @Synchronized
    fun clearRuntime(ownerId: UUID, runtimeId: UUID) {
        effectsByOwner[ownerId]?.let { effects ->
            effects.attractions.keys.removeIf { it.runtimeId == runtimeId }
            effects.alignments.keys.removeIf { it.runtimeId == runtimeId }
        }
        combatSpacingByOwner[ownerId]?.remove(runtimeId)
        if (combatSpacingByOwner[ownerId].isNullOrEmpty()) {
            combatSpacingByOwner.remove(ownerId)
        }
        removeEmpty(ownerId)
    }

    /**
     * Not synchronized itself, but it is only called from synchronized methods, which already hold
     * the lock.
     */
    private fun removeEmpty(ownerId: UUID) {
        val effects = effectsByOwner[ownerId] ?: return
        if (effects.attractions.isEmpty() && effects.alignments.isEmpty()) {
            effectsByOwner.remove(ownerId)
        }
    }
}
