package cn.velvatec.gas.hitbox

import cn.velvatec.gas.target.AbilityTargetData
import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.Vec3

class HitboxWindowRuntime {
    enum class WindowRole {
        ATTACK,
        DEFENSE,
        COLLISION,
    }

    /**
     * Lower priority values rank first, with BODY at 0 ahead of every box type.
     */
    enum class CollisionObjectType(
        val payloadName: String,
        internal val priority: Int,
    ) {
        BODY("body", 0),
        ATTACK_BOX("attack_box", 1),
        DEFENSE_BOX("defense_box", 2),
        COLLISION_BOX("collision_box", 3),
    }

    // Collects, filters and packs the hit results of one sampling step into the window's payload.
    private fun consumePendingHits(
        owner: Entity,
        key: WindowKey,
        state: WindowState,
        previousPosition: Vec3,
        position: Vec3,
        sourceBoxes: List<SensorBounds>,
    ): SampleResult {
        val internalObservedCandidates = collectCollisionCandidates(
            owner,
            key,
            state,
            previousPosition,
            position,
            sourceBoxes,
        )
        // Only contacts the window's role may observe go on to target selection; the unfiltered
        // list is still kept below for the observed-contact record.
        val observedCandidates = internalObservedCandidates.filter { candidate ->
            isHitboxContactVisibleToObserver(
                state.config.role,
                candidate.objectType,
                candidate.targetNoVolume,
            )
        }
        // Selection runs before acceptsTarget, so any cap or ordering applied in
        // selectTargetEntities is decided on targets that may still be rejected afterwards.
        val candidates = selectTargetEntities(
            state,
            observedCandidates,
            position,
        ).filter(state::acceptsTarget)
        val contacts = candidates.map(TargetCandidate::toContact)
        val observedContacts = observedCandidates.map(TargetCandidate::toContact)
        val allContacts = internalObservedCandidates.map(TargetCandidate::toContact)
        // Keyed by role, entity and the target window's scope and window id, so the same entity
        // touched through two different windows counts as two collected contacts, while a repeat
        // of one pair overwrites the earlier one.
        contacts.forEach { contact ->
            state.collectedContacts[hitboxContactKey(
                state.config.role,
                contact.entityId,
                contact.targetWindow?.scopeId,
                contact.targetWindow?.windowId,
            )] = contact
        }
        // Every raw candidate is recorded here, including those hidden from this role, so the
        // collected observed map can hold more than the observed lists of any single sample.
        allContacts.forEach { contact ->
            state.collectedObservedContacts[observedHitboxContactKey(contact)] = contact
        }
        // Only BODY contacts become entity targets; box-to-box contacts show up in hit_count but
        // not in body_hit_count.
        val bodyHits = candidates
            .filter { candidate -> candidate.objectType == CollisionObjectType.BODY }
            .map { candidate -> AbilityTargetData.EntityTarget(candidate.entity) to candidate.source }
        // collectedTargets is keyed by entity id, so an entity hit again in a later sample keeps
        // one entry.
        bodyHits.forEach { (target, _) ->
            state.collectedTargets[target.entityId] = target
        }
        val targets = bodyHits.map { (target, _) -> target }
        val targetData = AbilityTargetData.EntityList(targets)
        val payload = mapOf(
            "target_data" to targetData,
            "targets" to targets.mapNotNull { target -> owner.level().getEntity(target.entityId) },
            "entity_ids" to targets.map(AbilityTargetData.EntityTarget::entityId),
            "hit_sources" to candidates.associate { candidate -> candidate.entity.id to candidate.source.logName },
            "hit_count" to contacts.size,
            "body_hit_count" to targets.size,
            "collision_contacts" to contacts.map(CollisionContact::toPayload),
            "collision_entity_ids" to contacts.map(CollisionContact::entityId),
            "observed_collision_contacts" to observedContacts.map(CollisionContact::toPayload),
            "observed_collision_entity_ids" to observedContacts.map(CollisionContact::entityId),
            "collected_observed_collision_contacts" to state.collectedObservedContacts.values.map(CollisionContact::toPayload),
            "collected_observed_collision_entity_ids" to state.collectedObservedContacts.values.map(CollisionContact::entityId),
            "collected_target_data" to AbilityTargetData.EntityList(state.collectedTargets.values.toList()),
            "collected_targets" to state.collectedTargets.values
                .mapNotNull { target -> owner.level().getEntity(target.entityId) },
            "collected_entity_ids" to state.collectedTargets.keys.toList(),
            "collected_hit_count" to state.collectedContacts.size,
            "collected_body_hit_count" to state.collectedTargets.size,
            "collected_collision_contacts" to state.collectedContacts.values.map(CollisionContact::toPayload),
            "collected_collision_entity_ids" to state.collectedContacts.values.map(CollisionContact::entityId),
            "position" to position,
            "previous_position" to previousPosition,
            "window_id" to key.windowId,
            "scope_id" to key.scopeId,
            "max_targets" to state.config.maxTargets,
            "hit_once" to state.config.hitOnce,
            "custom_fields" to state.config.customFields,
        )
        // The stored payload is what the returned result carries, keeping both in step.
        state.lastPayload = payload
        return SampleResult(
            key,
            state.lastPayload,
            contacts,
            state.collectedContacts.values.toList(),
            observedContacts,
        )
    }
}
