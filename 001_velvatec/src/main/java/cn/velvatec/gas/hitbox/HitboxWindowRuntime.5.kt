package cn.velvatec.gas.hitbox

import java.util.concurrent.ConcurrentHashMap
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3

internal object HitboxWindowRuntime {
    private val windows = ConcurrentHashMap<WindowKey, WindowState>()
    private enum class TargetSource(val logName: String) {
        PHYSICS_CONTACT("physics_contact"),
        SYNCHRONOUS_DEFENSE_QUERY("synchronous_defense_query"),
        ATTACK_BOX_VS_ENTITY_BOUNDS("attack_box_vs_entity_bounds"),
    }

    /** Enumerated collision object types. */
    enum class CollisionObjectType(val payloadName: String, internal val priority: Int) {
        BODY("body", 0),
        ATTACK_BOX("attack_box", 1),
        DEFENSE_BOX("defense_box", 2),
        COLLISION_BOX("collision_box", 3),
    }

    /** Role a window plays when its contacts are settled. */
    enum class WindowRole {
        ATTACK,
        DEFENSE,
        COLLISION,
    }

    private fun collectCollisionCandidates(
        owner: Entity,
        key: WindowKey,
        state: WindowState,
        from: Vec3,
        to: Vec3,
        attachedSamples: List<SensorBounds>? = null,
    ): List<TargetCandidate> {
        // Draining empties the pending contact queue, so each physics contact is settled by at
        // most one collection pass.
        val contacts = state.drainContacts()
        val samples = hitboxSampleBounds(owner, state, from, to, attachedSamples)
        val synchronousDefenseCandidates = synchronousDefenseCandidates(owner, key, state, samples)
        // Entity ids with an active no-volume defense window are found before body candidates are
        // built, so a body hit on those entities can be suppressed according to the window role.
        val suppressedEntityIds = state.activeNoVolumeDefenseEntityIds(contacts, synchronousDefenseCandidates)

        val physicsCandidates = contacts
            .mapNotNull { contact ->
                TargetCandidate(
                    entity = owner.level().getEntity(contact.entityId) ?: return@mapNotNull null,
                    source = TargetSource.PHYSICS_CONTACT,
                    objectType = contact.objectType,
                    targetWindow = contact.targetWindow,
                    windowNoVolume = contact.targetNoVolume,
                    targetPosition = contact.position,
                    customFields = contact.targetFields,
                    allowNonLivingSource = contact.allowNonLivingSource,
                )
            }
            .filter { candidate -> state.acceptsObjectType(candidate.objectType) }
            .filter { it.allowNonLivingSource || isValidTarget(owner, state, it.entity) }
        val bodyCandidates = if (state.acceptsObjectType(CollisionObjectType.BODY)) {
            vanillaCandidateEntities(owner, state, from, to, attachedSamples)
                .map { entity ->
                    TargetCandidate(
                        entity = entity,
                        source = TargetSource.ATTACK_BOX_VS_ENTITY_BOUNDS,
                        objectType = CollisionObjectType.BODY,
                        targetWindow = null,
                        windowNoVolume = false,
                        targetPosition = entity.boundingBox.center,
                        customFields = emptyMap(),
                    )
                }
                .filterNot { shouldSuppressBodyForNoVolumeDefense(state.config.role, it.entity.id in suppressedEntityIds) }
        } else {
            emptyList()
        }

        // Merges physics contacts, synchronous defense hits and body overlaps, keeping the first
        // of each (entity, object type, window) and dropping later ones. Physics contacts
        // therefore win over a synchronous match on the same defense window. The result runs from
        // highest object-type priority down, then by squared distance to the sweep end `to`.
        return (physicsCandidates + synchronousDefenseCandidates + bodyCandidates)
            .distinctBy { candidate ->
                listOf(
                    candidate.entity.id,
                    candidate.objectType,
                    candidate.targetWindow?.scopeId,
                    candidate.targetWindow?.windowId,
                )
            }
            .sortedWith(
                compareByDescending<TargetCandidate> { candidate ->
                    candidate.objectType.priority
                }.thenBy { candidate ->
                    if (candidate.targetPosition == null) {
                        // A candidate without a position sorts after every positioned candidate of
                        // the same priority.
                        Double.MAX_VALUE
                    } else {
                        candidate.targetPosition.distanceToSqr(to)
                    }
                },
            )
    }

    private fun selectTargetEntities(
        state: WindowState,
        observedCandidates: List<TargetCandidate>,
        to: Vec3,
    ): List<TargetCandidate> {
        // A configured limit of zero or less still allows one target.
        val maxTargets = state.config.maxTargets.coerceAtLeast(1)
        val selected = ArrayList<TargetCandidate>(maxTargets)
        val selectedKeys = LinkedHashSet<HitboxContactKey>()

        // Adds candidates not yet selected until the target limit is reached.
        fun addCandidates(candidates: List<TargetCandidate>) {
            for (candidate in candidates) {
                // Targets rejected by the window state are skipped without counting toward the
                // limit.
                if (!state.shouldHitTarget(candidate.entity)) continue
                val entry = HitboxContactKey(
                    candidate.entity.id,
                    candidate.objectType,
                    candidate.targetWindow?.scopeId,
                    candidate.targetWindow?.windowId,
                )
                // The key set stops the same entity/window pair from being selected twice across
                // both candidate passes.
                if (!selectedKeys.add(entry)) continue
                selected.add(candidate)
                if (selected.size >= maxTargets) break
            }
        }

        // Contacts that this role does not settle are dropped before either pass, so they never
        // use up target slots.
        val activeCandidates = observedCandidates
            .filter { isHitboxSettlementContact(state.config.role, it.objectType) }

        // Physics contacts fill slots first, nearest to `to` first. Synchronous defense candidates
        // are never selected here because neither pass takes that source.
        val physicsCandidates = activeCandidates
            .asSequence()
            .filter { it.source == TargetSource.PHYSICS_CONTACT }
            .sortedBy { if (it.targetPosition == null) Double.MAX_VALUE else it.targetPosition.distanceToSqr(to) }
            .toList()
        addCandidates(physicsCandidates)

        // Body-bound candidates are only a fallback for attack windows and only fill slots left
        // after physics contacts.
        if (state.config.role == WindowRole.ATTACK && selected.size < maxTargets) {
            val boundCandidates = activeCandidates
                .filter { it.source == TargetSource.ATTACK_BOX_VS_ENTITY_BOUNDS }
                .sortedBy { if (it.targetPosition == null) Double.MAX_VALUE else it.targetPosition.distanceToSqr(to) }
            addCandidates(boundCandidates)
        }

        return selected
    }

    /**
     * Matches the current attack sample directly against the bounds of active
     * defense windows. A match is also queued as a contact on the defense
     * window.
     */
    private fun synchronousDefenseCandidates(
        owner: Entity,
        attackKey: WindowKey,
        attackState: WindowState,
        attackBounds: List<SensorBounds>,
    ): List<TargetCandidate> {
        if (attackState.config.role != WindowRole.ATTACK || attackBounds.isEmpty()) return emptyList()
        return windows.mapNotNull { (defenseKey, defenseState) ->
            if (defenseKey == attackKey || defenseState.config.role != WindowRole.DEFENSE) return@mapNotNull null
            if (defenseState.dimension != attackState.dimension) return@mapNotNull null
            val defender = defenseState.ownerEntity()
            // Level identity is compared by reference because the dimension check alone does not
            // prove both entities live in the same loaded level instance.
            if (defender.level() !== owner.level() || !isValidTarget(owner, attackState, defender)) return@mapNotNull null
            val defenseBounds = defenseState.synchronousBounds()
            // Only the first intersecting attack/defense pair is used, so one defense window
            // yields at most one candidate per pass.
            val target = attackBounds.firstNotNullOfOrNull { attackBox ->
                defenseBounds.firstOrNull { defenseBox -> intersectsSensorBounds(attackBox, defenseBox) }
            } ?: return@mapNotNull null
            // A side effect inside the query: the defense window gets a reciprocal attack-box
            // contact on every pass that matches. Its next drain sees the attacker even if physics
            // never reported the overlap.
            defenseState.enqueueContact(
                PendingContact(
                owner.id,
                CollisionObjectType.ATTACK_BOX,
                attackKey,
                attackState.config.noVolume,
                target.center,
                attackState.config.customFields,
            ),
            )
            TargetCandidate(
                entity = defender,
                source = TargetSource.SYNCHRONOUS_DEFENSE_QUERY,
                objectType = CollisionObjectType.DEFENSE_BOX,
                targetWindow = defenseKey,
                windowNoVolume = defenseState.config.noVolume,
                targetPosition = target.center,
                customFields = defenseState.config.customFields,
            )
        }
    }

    private fun hitboxSampleBounds(
        owner: Entity,
        state: WindowState,
        from: Vec3,
        to: Vec3,
        attachedSamples: List<SensorBounds>? = null,
    ): List<SensorBounds> {
        // A detached window samples one box: its search volume swept from `from` to `to`. For a
        // box spanning x 0..4, the half extent is 2.
        if (!state.isAttachedToNotifySource()) {
            val searchBounds = state.searchBounds(owner, from, to)
            val center = searchBounds.center
            return listOf(
                SensorBounds(
                    searchBounds,
                    center,
                    Vec3(
                        (searchBounds.maxX - searchBounds.minX) * 0.5,
                        (searchBounds.maxY - searchBounds.minY) * 0.5,
                        (searchBounds.maxZ - searchBounds.minZ) * 0.5,
                    ),
                    null,
                ),
            )
        }

        // For attached windows, an empty sample list is treated like null and falls back to the
        // pose bounds.
        return attachedSamples?.takeIf { it.isNotEmpty() }
            ?: state.queryPoseBounds()
    }

    private fun vanillaCandidateEntities(
        owner: Entity,
        state: WindowState,
        from: Vec3,
        to: Vec3,
        attachedSamples: List<SensorBounds>? = null,
    ): List<Entity> {
        val samples = hitboxSampleBounds(owner, state, from, to, attachedSamples)
        // Guards `reduce`, which throws on an empty list.
        if (samples.isEmpty()) return emptyList()
        // One union box is used for the broad world query. For attached windows the precise
        // per-sample overlap test below removes entities that touch only the gaps inside that
        // union.
        val bounds = samples
            .map { it.box }
            .reduce { acc, next -> acc.minmax(next) }
        val candidates = if (state.config.livingOnly) {
            owner.level().getEntitiesOfClass(LivingEntity::class.java, bounds) { candidate ->
                isValidTarget(owner, state, candidate)
            }
        } else {
            owner.level().getEntities(null, bounds) { candidate ->
                isValidTarget(owner, state, candidate)
            }
        }
        if (!state.isAttachedToNotifySource()) return candidates
        return candidates.filter { candidate ->
            samples.any { box -> intersectsAttackBounds(box, candidate.boundingBox) }
        }
    }

}
