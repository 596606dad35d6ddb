package cn.velvatec.animation.ik.foot_planning.runtime

import cn.velvatec.animation.ik.foot_planning.model.PredictIkEffectorId
import net.minecraft.world.phys.Vec3
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Next-step times at or below 1e-3 s count as no step pending.
 */
private const val AUTHORITY_SWING_EPSILON = 1.0e-3f
/**
 * Planted-curve values below 0.5 count as in the air.
 */
private const val AUTHORITY_PLANTED_THRESHOLD = 0.5f
/**
 * A foot within 0.08 vertically and 0.25 horizontally of its landing ground counts as touching it.
 */
private const val LATE_PLANT_CONTACT_VERTICAL_GAP = 0.08
private const val LATE_PLANT_CONTACT_PLANAR_GAP = 0.25
/**
 * Length of the landing hold in seconds, counted down by frame time.
 */
private const val LATE_PLANT_HOLD_SEC = 0.15f

/** Who drives a foot this frame: root-motion takeover, its own swing, or the ground it stands on. */
enum class PredictIkAuthorityPhase {
    TAKEOVER,
    SWING,
    PLANTED,
}

/**
 * One effector's authority for a frame: the [phase] and why ([reason]), whether the raw curves
 * alone put it in swing ([phaseRawInSwing]), the raw swing decision they gave, and the late-plant
 * contact latch (a swinging foot that already reached its landing ground is held planted a moment).
 */
internal data class PredictIkAuthoritySnapshot(
    val phase: PredictIkAuthorityPhase,
    val reason: String,
    val phaseRawInSwing: Boolean,
    val rawSwingDecision: PredictIkRawSwingDecision,
    val landingContact: PredictIkLatePlantContactLatch,
) {
    /**
     * The linked map keeps this key order in output.
     */
    fun toSelectionMap(): Map<String, Any?> = linkedMapOf(
        "phase" to phase.name.lowercase(Locale.ROOT),
        "reason" to reason,
        "phase_raw_in_swing" to phaseRawInSwing,
        "raw_swing_source" to rawSwingDecision.source,
        "resolved_swing_side" to rawSwingDecision.resolvedSwingSide,
        "left_foot_planted" to rawSwingDecision.leftFootPlanted,
        "right_foot_planted" to rawSwingDecision.rightFootPlanted,
        "left_next_step_time" to rawSwingDecision.leftNextStepTimeSec,
        "right_next_step_time" to rawSwingDecision.rightNextStepTimeSec,
        "contact_force_grounded" to landingContact.forceGrounded,
        "contact_fresh" to landingContact.freshContact,
        "contact_hold_sec" to landingContact.holdRemainingSec,
        "contact_vertical_gap" to landingContact.verticalGap,
        "contact_planar_gap" to landingContact.planarGap,
        "contact_ground" to landingContact.referenceGround,
    )
}

/**
 * Resolves [effectorId]'s authority from the foot-planted curves (0 = in the air, 1 = planted) and
 * next-step times of both legs, the node's own next-step time as the last fallback, and the
 * landing latch carried in [landingContactHoldSec]. Precedence: root-motion takeover, forced foot
 * lock, landing hold, then the raw swing decision.
 */
internal fun resolvePredictIkAuthoritySnapshot(
    effectorId: PredictIkEffectorId,
    plantedLeft: Float?,
    plantedRight: Float?,
    nextStepLeftTimeSec: Float,
    nextStepRightTimeSec: Float,
    fallbackNextStepTimeSec: Float,
    currentFootWorld: Vec3,
    landingGround: Vec3?,
    landingContactHoldSec: Float,
    deltaTimeSec: Float,
    rootMotionTakeoverActive: Boolean,
    forceFootLockActive: Boolean,
): PredictIkAuthoritySnapshot {
    val raw = resolvePredictIkRawSwingDecision(
        effectorId, plantedLeft, plantedRight, nextStepLeftTimeSec, nextStepRightTimeSec, fallbackNextStepTimeSec
    )
    val contact = resolvePredictIkLatePlantContact(
        rawInSwing = raw.inSwing,
        currentFootWorld = currentFootWorld,
        landingGround = landingGround,
        landingContactHoldSec = landingContactHoldSec,
        deltaTimeSec = deltaTimeSec,
        forceFootLockActive = forceFootLockActive,
    )
    // The order of these checks is the precedence. A foot in raw swing with a running landing hold
    // is reported PLANTED.
    val (phase, reason) = when {
        rootMotionTakeoverActive -> PredictIkAuthorityPhase.TAKEOVER to "root_motion_takeover"
        forceFootLockActive -> PredictIkAuthorityPhase.PLANTED to "force_foot_lock"
        contact.holdRemainingSec > 0f -> PredictIkAuthorityPhase.PLANTED to "landing_contact_hold"
        raw.inSwing -> PredictIkAuthorityPhase.SWING to "swing_${raw.source}"
        else -> PredictIkAuthorityPhase.PLANTED to "planted_${raw.source}"
    }
    // phaseRawInSwing keeps the curves' verdict even when a higher rule overrides it.
    return PredictIkAuthoritySnapshot(phase, reason, raw.inSwing, raw, contact)
}

/** Forward supports are chosen unless the foot is held on the ground by a landing or a forced lock. */
internal fun shouldSelectPredictIkForwardSupport(snapshot: PredictIkAuthoritySnapshot): Boolean =
    snapshot.phase != PredictIkAuthorityPhase.PLANTED || !snapshot.landingContact.forceGrounded

/** While a landing hold runs (outside takeover), the swing path has no say over the foot. */
internal fun shouldSuppressPredictIkPathAuthorityAfterLanding(snapshot: PredictIkAuthoritySnapshot): Boolean =
    snapshot.phase != PredictIkAuthorityPhase.TAKEOVER && snapshot.landingContact.holdRemainingSec > 0f

/**
 * Decided from the curves alone. Takeover, forced lock and landing hold are applied afterwards.
 */
private fun resolvePredictIkRawSwingDecision(
    effectorId: PredictIkEffectorId,
    plantedLeft: Float?,
    plantedRight: Float?,
    nextStepLeftTimeSec: Float,
    nextStepRightTimeSec: Float,
    fallbackNextStepTimeSec: Float,
): PredictIkRawSwingDecision {
    // The side comes from the id's text. "front_left" is left, while an id naming both sides or
    // neither has no side.
    val key = effectorId.value.lowercase(Locale.ROOT)
    val side = when {
        key.contains("left") && !key.contains("right") -> "left"
        key.contains("right") && !key.contains("left") -> "right"
        else -> null
    }
    // An effector without a side has no curve of its own, so it skips the first rule below.
    val currentPlanted = when (side) { "left" -> plantedLeft; "right" -> plantedRight; else -> null }
    val otherPlanted = when (side) { "left" -> plantedRight; "right" -> plantedLeft; else -> null }
    val swingSide = resolvePredictIkPhaseSwingSide(plantedLeft, plantedRight, nextStepLeftTimeSec, nextStepRightTimeSec)
    // Sources are tried in order: the foot's own curve, then the resolved swing side, then the
    // node's own next-step time.
    val (inSwing, source) = when {
        // Example: planted 0.3 is swing, and exactly 0.5 is planted.
        currentPlanted != null -> (currentPlanted < AUTHORITY_PLANTED_THRESHOLD) to "planted_curve"
        // Without its own curve, the foot swings only when the resolved swing side is its side.
        side != null && swingSide.side != null -> (swingSide.side == side) to swingSide.source
        else -> (fallbackNextStepTimeSec > AUTHORITY_SWING_EPSILON) to "node_next_step"
    }
    return PredictIkRawSwingDecision(
        inSwing = inSwing,
        source = source,
        resolvedSwingSide = swingSide.side,
        leftFootPlanted = plantedLeft,
        rightFootPlanted = plantedRight,
        leftNextStepTimeSec = nextStepLeftTimeSec,
        rightNextStepTimeSec = nextStepRightTimeSec,
        currentFootPlanted = currentPlanted,
        otherFootPlanted = otherPlanted,
    )
}

/** The leg in the air: the less planted one when a curve says so, else the one with a step pending. */
private fun resolvePredictIkPhaseSwingSide(
    plantedLeft: Float?,
    plantedRight: Float?,
    nextStepLeftTimeSec: Float,
    nextStepRightTimeSec: Float,
): PredictIkPhaseSwingSide {
    // A missing curve counts as fully planted, so it never wins the less-planted test.
    val left = plantedLeft ?: 1f
    val right = plantedRight ?: 1f
    // Example: left 0.2 and right 0.9 give left. Equal values below 0.5 also give left.
    if ((plantedLeft != null || plantedRight != null) && minOf(left, right) < AUTHORITY_PLANTED_THRESHOLD) {
        return PredictIkPhaseSwingSide(if (left <= right) "left" else "right", "planted_curves")
    }
    val leftPending = nextStepLeftTimeSec > AUTHORITY_SWING_EPSILON
    val rightPending = nextStepRightTimeSec > AUTHORITY_SWING_EPSILON
    return when {
        leftPending && !rightPending -> PredictIkPhaseSwingSide("left", "next_step_curves")
        rightPending && !leftPending -> PredictIkPhaseSwingSide("right", "next_step_curves")
        // When both steps are pending, the longer remaining time wins, with ties going to left.
        leftPending && rightPending ->
            PredictIkPhaseSwingSide(if (nextStepLeftTimeSec >= nextStepRightTimeSec) "left" else "right", "next_step_curves")
        else -> PredictIkPhaseSwingSide(null, "none")
    }
}

/**
 * A foot still swinging by its curves that already stands on its landing ground (within a small
 * vertical and planar gap) is a late plant: it is latched grounded for a short hold, counted down
 * by [deltaTimeSec] in later frames.
 */
private fun resolvePredictIkLatePlantContact(
    rawInSwing: Boolean,
    currentFootWorld: Vec3,
    landingGround: Vec3?,
    landingContactHoldSec: Float,
    deltaTimeSec: Float,
    forceFootLockActive: Boolean,
): PredictIkLatePlantContactLatch {
    // Positive verticalGap means the foot is above the landing ground. Without a landing ground
    // both gaps are null, which never counts as touching.
    val verticalGap = landingGround?.let { currentFootWorld.y - it.y }
    val planarGap = landingGround?.let {
        val dx = currentFootWorld.x - it.x
        val dz = currentFootWorld.z - it.z
        sqrt(dx * dx + dz * dz)
    }
    val touching = verticalGap != null && planarGap != null &&
        abs(verticalGap) <= LATE_PLANT_CONTACT_VERTICAL_GAP && planarGap <= LATE_PLANT_CONTACT_PLANAR_GAP
    // A NaN or infinite carried hold counts as no hold.
    val previousHold = if (landingContactHoldSec.isFinite()) landingContactHoldSec else 0f
    // A latch only starts when none is running, so staying in contact does not extend a hold.
    val freshContact = rawInSwing && touching && previousHold <= 0f
    // Negative or non-finite frame times do not count the hold down.
    val dt = if (deltaTimeSec.isFinite()) max(0f, deltaTimeSec) else 0f
    // Example: the 0.15 s hold lasts about 9 frames at 60 frames per second.
    val hold = if (freshContact) LATE_PLANT_HOLD_SEC else max(0f, previousHold - dt)
    // A forced foot lock also sets forceGrounded, even without contact or a hold.
    return PredictIkLatePlantContactLatch(
        forceGrounded = forceFootLockActive || hold > 0f,
        freshContact = freshContact,
        holdRemainingSec = hold,
        verticalGap = verticalGap,
        planarGap = planarGap,
        referenceGround = landingGround,
    )
}
