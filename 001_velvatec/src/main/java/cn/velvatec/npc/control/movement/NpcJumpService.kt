/*
 * Coordinates server-side NPC jumps per entity UUID. A request checks the side and ground contact,
 * stores a short intent countdown and a fresh NpcJumpLifecycleTracker, then makes the entity jump.
 * Callers poll consumeIntentTick once per tick to count the intent down, and lifecycleSnapshot to
 * read takeoff and landing state, which drops the tracker once it has settled. Both maps are
 * concurrent and keyed by UUID. A new request overwrites that entity's intent and tracker, and
 * clear removes both.
 */
package cn.velvatec.npc.control.movement

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.Mob

object NpcJumpService {
    private const val DEFAULT_INTENT_HOLD_TICKS = 6
    private const val TAKEOFF_TIMEOUT_TICKS = 12
    private const val LANDING_HOLD_TICKS = 4
    /**
     * Source label used in every snapshot that has no intent or tracker behind it.
     */
    private const val INACTIVE_SOURCE = ""

    enum class JumpMode {
        IMMEDIATE,
        QUEUED
    }

    enum class JumpSource(val id: String) {
        STATE_TREE("state_tree"),
        PATH_EDGE("path_edge"),
        TRAVERSAL("traversal"),
        LUA("lua"),
        BLUEPRINT("blueprint"),
        LEGACY("legacy");

        companion object {
            /**
             * Unknown ids fall back to LEGACY instead of throwing.
             */
            fun fromId(id: String): JumpSource = entries.firstOrNull { it.id == id } ?: LEGACY
        }
    }

    enum class FailureReason {
        CLIENT_SIDE,
        NOT_ON_GROUND
    }

    /**
     * sourceId defaults to the enum's id, and requestJump also swaps a blank sourceId back to it.
     */
    data class JumpRequest(
        val entity: LivingEntity,
        val source: JumpSource,
        val sourceId: String = source.id,
        val mode: JumpMode = JumpMode.IMMEDIATE,
        val intentHoldTicks: Int = DEFAULT_INTENT_HOLD_TICKS,
        val onlyOnGround: Boolean = true
    )

    data class JumpResult(
        val success: Boolean,
        val source: JumpSource,
        val sourceId: String,
        val failureReason: FailureReason? = null
    )

    /**
     * ticksBefore and ticksAfter stay -1 when no countdown step was taken.
     */
    data class JumpIntentSnapshot(
        val active: Boolean,
        val source: String,
        val ticksBefore: Int = -1,
        val ticksAfter: Int = -1
    )

    data class JumpLifecycleSnapshot(
        val active: Boolean,
        val hasLeftGround: Boolean,
        val landed: Boolean,
        val canFinish: Boolean,
        val failed: Boolean,
        val onGround: Boolean,
        val verticalMovement: Float,
        val source: String
    )

    private data class JumpIntent(
        var ticksRemaining: Int,
        val source: String
    )

    private val intents = ConcurrentHashMap<UUID, JumpIntent>()
    private val lifecycles = ConcurrentHashMap<UUID, NpcJumpLifecycleTracker>()

    /**
     * Failures return before any state is written, so an earlier intent or tracker for the entity
     * survives a rejected request.
     */
    fun requestJump(request: JumpRequest): JumpResult {
        val entity = request.entity
        val sourceId = request.sourceId.ifBlank { request.source.id }
        if (entity.level().isClientSide) {
            return JumpResult(false, request.source, sourceId, FailureReason.CLIENT_SIDE)
        }
        if (request.onlyOnGround && !entity.onGround()) {
            return JumpResult(false, request.source, sourceId, FailureReason.NOT_ON_GROUND)
        }

        /**
         * Overwrites any earlier intent and tracker, so an overlapping request restarts both the
         * countdown and the lifecycle.
         */
        markIntent(entity, sourceId, request.intentHoldTicks)
        lifecycles[entity.uuid] = NpcJumpLifecycleTracker(
            source = sourceId,
            takeoffTimeoutTicks = TAKEOFF_TIMEOUT_TICKS,
            landingHoldTicks = LANDING_HOLD_TICKS
        )
        /**
         * QUEUED only defers through the mob's jump control; a LivingEntity that is not a Mob
         * jumps immediately whatever the mode.
         */
        if (request.mode == JumpMode.QUEUED && entity is Mob) {
            entity.jumpControl.jump()
        } else {
            entity.jumpFromGround()
        }
        return JumpResult(true, request.source, sourceId)
    }

    @Deprecated(
        message = "Use JumpRequest with a typed JumpSource so gameplay command origins stay explicit.",
        replaceWith = ReplaceWith("requestJump(JumpRequest(entity, JumpSource.LEGACY, source, mode, intentHoldTicks, onlyOnGround))")
    )
    /**
     * A raw string source is always typed LEGACY, with the string kept as sourceId.
     */
    fun requestJump(
        entity: LivingEntity,
        source: String,
        mode: JumpMode = JumpMode.IMMEDIATE,
        intentHoldTicks: Int = DEFAULT_INTENT_HOLD_TICKS,
        onlyOnGround: Boolean = true
    ): Boolean {
        return requestJump(
            JumpRequest(
                entity = entity,
                source = JumpSource.LEGACY,
                sourceId = source,
                mode = mode,
                intentHoldTicks = intentHoldTicks,
                onlyOnGround = onlyOnGround
            )
        ).success
    }

    /**
     * Typed overload; sourceId comes from the enum's id.
     */
    fun requestJump(
        entity: LivingEntity,
        source: JumpSource,
        mode: JumpMode = JumpMode.IMMEDIATE,
        intentHoldTicks: Int = DEFAULT_INTENT_HOLD_TICKS,
        onlyOnGround: Boolean = true
    ): Boolean {
        return requestJump(
            JumpRequest(
                entity = entity,
                source = source,
                mode = mode,
                intentHoldTicks = intentHoldTicks,
                onlyOnGround = onlyOnGround
            )
        ).success
    }

    fun markIntent(entity: LivingEntity, source: String, intentHoldTicks: Int = DEFAULT_INTENT_HOLD_TICKS) {
        if (entity.level().isClientSide) {
            return
        }
        // A hold of zero or less still creates an intent: for example, 0 becomes 1 tick.
        val ticks = intentHoldTicks.coerceAtLeast(1)
        intents[entity.uuid] = JumpIntent(ticksRemaining = ticks, source = source)
    }

    /**
     * With a hold of 2, the first call returns active with ticks 2→1, the second returns active
     * with 1→0, and the third finds 0, removes the entry and returns inactive. A hold of N
     * therefore yields N active snapshots.
     */
    fun consumeIntentTick(entity: LivingEntity): JumpIntentSnapshot {
        val intent = intents[entity.uuid] ?: return JumpIntentSnapshot(active = false, source = INACTIVE_SOURCE)
        val ticksBefore = intent.ticksRemaining
        if (intent.ticksRemaining <= 0) {
            intents.remove(entity.uuid)
            return JumpIntentSnapshot(active = false, source = INACTIVE_SOURCE)
        }

        // Mutates the stored JumpIntent in place rather than replacing the map entry.
        intent.ticksRemaining--
        val ticksAfter = intent.ticksRemaining
        val active = ticksAfter >= 0
        if (!active) {
            intents.remove(entity.uuid)
        }
        return JumpIntentSnapshot(active, intent.source, ticksBefore, ticksAfter)
    }

    fun lifecycleSnapshot(entity: LivingEntity): JumpLifecycleSnapshot {
        // With no tracker, the snapshot is built from the entity's current state.
        val tracker = lifecycles[entity.uuid] ?: return inactiveLifecycle(entity)
        val snapshot = tracker.snapshot(
            gameTime = entity.level().gameTime,
            onGround = entity.onGround(),
            verticalMovement = entity.deltaMovement.y.toFloat()
        )
        // Drop the tracker once the jump has fully settled.
        if (!snapshot.active && !snapshot.canFinish && !snapshot.failed) {
            // The two-argument remove only drops this exact tracker, so a tracker installed by a
            // newer requestJump between the lookup and here is kept.
            lifecycles.remove(entity.uuid, tracker)
        }
        return snapshot
    }

    /**
     * Discards both the intent and the lifecycle regardless of their progress.
     */
    fun clear(entity: LivingEntity) {
        intents.remove(entity.uuid)
        lifecycles.remove(entity.uuid)
    }

    /**
     * Even when inactive, the snapshot reports the entity's live ground contact and vertical
     * velocity.
     */
    private fun inactiveLifecycle(entity: LivingEntity): JumpLifecycleSnapshot {
        return JumpLifecycleSnapshot(
            active = false,
            hasLeftGround = false,
            landed = false,
            canFinish = false,
            failed = false,
            onGround = entity.onGround(),
            verticalMovement = entity.deltaMovement.y.toFloat(),
            source = INACTIVE_SOURCE
        )
    }
}
