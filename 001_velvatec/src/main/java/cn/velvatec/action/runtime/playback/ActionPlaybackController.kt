package cn.velvatec.action.runtime.playback

import cn.velvatec.action.asset.ActionSectionMarkers
import cn.velvatec.action.runtime.timeline.ActionHitStopRuntime
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import net.minecraft.world.entity.Entity

/**
 * What a playing action offers to be controlled through: a snapshot of its state (null once the
 * registered run has been replaced), playing again from a time, a jump from one section to
 * another, pause and unpause, and the rollback or confirmation of a predicted request.
 */
class ActionPlaybackControlTarget(
    val snapshot: () -> ActionPlaybackControlSnapshot?,
    val play: (owner: Any, targetTime: Double) -> ActionPlaybackControlAcceptance?,
    val jumpToSection: (owner: Any, sourceSectionName: String, nextSectionName: String) -> Boolean,
    val pause: (owner: Any) -> Boolean,
    val unpause: (owner: Any) -> Boolean,
    val rejectPredicted: (requestToken: String) -> Boolean = { false },
    val confirmPredicted: (requestToken: String) -> Boolean = { false },
)

/** Why a control request was refused; NONE when it was accepted. */
enum class ActionPlaybackControlFailure {
    // Only a result with NONE is accepted.
    NONE,
    OWNER_UNAVAILABLE,
    ACTION_UNAVAILABLE,
    ACTION_NOT_RUNNING,
    SECTION_NOT_FOUND,
    TARGET_REJECTED,
}

data class ActionPlaybackControlResult(
    val accepted: Boolean,
    val failure: ActionPlaybackControlFailure,
    val actionId: String = "",
    val sectionName: String = "",
)

/**
 * The clock sync a controlled action last applied: the sync session, its discontinuity revision
 * and the section jump target of that revision. Long.MIN_VALUE stands for no session yet.
 */
data class ActionSectionJumpSyncState(
    val sessionId: Long,
    val discontinuityRevision: Long,
    val sectionJumpTargetTime: Double?,
)

/**
 * Registry of the actions playing for each owner, by the node (source) that plays them, and the
 * control requests made against them. Owners and sources are held weakly.
 */
object ActionPlaybackController {
    /**
     * A sync jump target within this distance of a section's time counts as that section.
     */
    private const val TIME_EPSILON = 1.0e-6

    private class Registration(source: Any, val target: ActionPlaybackControlTarget) {
        val source = WeakReference(source)
    }

    /**
     * Owners are keys compared by equals and are held weakly. All access to the map locks the map
     * itself.
     */
    private val registrations = WeakHashMap<Any, MutableList<Registration>>()

    /** Registers [source]'s control target for [owner], replacing the one it registered before. */
    fun register(owner: Any, source: Any, target: ActionPlaybackControlTarget) {
        synchronized(registrations) {
            val list = registrations.getOrPut(owner) { mutableListOf() }
            // This removes the source's earlier registration and any whose source has been
            // collected, so a live source has at most one entry. The new entry goes last, which
            // select() treats as the latest.
            list.removeIf { it.source.get().let { registered -> registered == null || registered === source } }
            list += Registration(source, target)
        }
    }

    fun unregister(owner: Any, source: Any) {
        synchronized(registrations) {
            val list = registrations[owner] ?: return
            list.removeIf { it.source.get().let { registered -> registered == null || registered === source } }
            // An owner with no registrations left is dropped from the map.
            if (list.isEmpty()) registrations.remove(owner)
        }
    }

    /** An internal section jump of the action [source] plays. */
    fun jumpToSectionFromSource(
        owner: Any?,
        source: Any,
        packId: String?,
        actionId: String,
        sectionName: String,
    ): ActionPlaybackControlResult = jumpToSection(owner, packId, actionId, sectionName, source, null)

    /**
     * Without a source, the latest registration playing the action is chosen.
     */
    fun jumpToSectionPredicted(
        owner: Any?,
        packId: String?,
        actionId: String,
        sectionId: String,
        predictionBaseline: ActionSectionJumpSyncState? = null,
    ): ActionPlaybackControlResult = jumpToSection(owner, packId, actionId, sectionId, null, predictionBaseline)

    fun jumpToSectionPredictedFromSource(
        owner: Any?,
        preferredSource: Any?,
        packId: String?,
        actionId: String,
        sectionId: String,
        predictionBaseline: ActionSectionJumpSyncState? = null,
    ): ActionPlaybackControlResult =
        jumpToSection(owner, packId, actionId, sectionId, preferredSource, predictionBaseline)

    /**
     * A jump of the matching action from [sourceSectionName] to [nextSectionName], taken only while
     * its cursor is in the source section (any section when the source is blank).
     */
    @JvmStatic
    fun setNextSection(
        owner: Any?,
        packId: String?,
        actionId: String,
        sourceSectionName: String,
        nextSectionName: String,
    ): ActionPlaybackControlResult =
        jumpToSection(owner, packId, actionId, nextSectionName, null, null, sourceSectionName.trim())

    /** The section at the cursor of the matching action, while it plays or is paused. */
    @JvmStatic
    fun currentSection(owner: Any?, packId: String?, actionId: String): ActionCurrentSectionResult {
        // Results report the trimmed action id.
        val cleanActionId = actionId.trim()
        fun failed(failure: ActionPlaybackControlFailure) = ActionCurrentSectionResult(false, failure, cleanActionId)
        val controlledOwner = owner ?: return failed(ActionPlaybackControlFailure.OWNER_UNAVAILABLE)
        val (_, snapshot) = select(controlledOwner, packId, cleanActionId, null)
            ?: return failed(ActionPlaybackControlFailure.ACTION_UNAVAILABLE)
        // A paused action still has a current section.
        if (snapshot.status != ActionPlaybackStatus.PLAYING && snapshot.status != ActionPlaybackStatus.PAUSED) {
            return failed(ActionPlaybackControlFailure.ACTION_NOT_RUNNING)
        }
        return ActionCurrentSectionResult(true, ActionPlaybackControlFailure.NONE, cleanActionId, snapshot.currentSectionName.orEmpty())
    }

    /** The clock sync state of the matching action, or null when none plays. */
    fun observeSectionJumpSyncState(
        owner: Any?,
        packId: String?,
        actionId: String,
        preferredSource: Any? = null,
    ): ActionSectionJumpSyncState? =
        select(owner, packId, actionId, preferredSource)?.second?.let { snapshot ->
            ActionSectionJumpSyncState(
                sessionId = snapshot.clockSyncSessionId,
                discontinuityRevision = snapshot.clockDiscontinuityRevision,
                sectionJumpTargetTime = snapshot.clockSectionJumpTargetTime,
            )
        }

    /** Rolls back the owner's playback of a predicted request the server refused. */
    fun rejectPredictedRequest(owner: Any?, requestId: String): Boolean {
        val token = requestId.trim()
        if (token.isEmpty()) return false
        // map() asks every target before any() is checked, so each registration gets the token,
        // not just the first one that accepts it.
        return registrationsOf(owner).map { it.target.rejectPredicted(token) }.any { it }
    }

    /** Makes the owner's playback of a predicted request final once the server confirmed it. */
    fun confirmPredictedRequest(owner: Any?, requestId: String): Boolean {
        val token = requestId.trim()
        if (token.isEmpty()) return false
        // Every target is asked here too, as with a rejection.
        return registrationsOf(owner).map { it.target.confirmPredicted(token) }.any { it }
    }

    /**
     * Slows the owner's action playback for a while after a hit; only an entity with an action
     * playing takes it.
     */
    @JvmStatic
    fun applyOwnerHitStop(owner: Any?, speedMultiplier: Float, durationSeconds: Float): Boolean {
        val entity = owner as? Entity ?: return false
        // Only the duration must be positive; any finite multiplier, including zero or a negative
        // value, is passed on.
        if (!speedMultiplier.isFinite() || !durationSeconds.isFinite() || durationSeconds <= 0f) return false
        // A target whose snapshot is null no longer runs its registered action and counts as not
        // playing.
        val playing = registrationsOf(entity).any { registration ->
            registration.target.snapshot()?.status == ActionPlaybackStatus.PLAYING
        }
        if (!playing) return false
        ActionHitStopRuntime.apply(entity, speedMultiplier.toDouble(), durationSeconds.toDouble())
        return true
    }

    private fun jumpToSection(
        owner: Any?,
        packId: String?,
        actionId: String,
        sectionName: String,
        preferredSource: Any?,
        predictionBaseline: ActionSectionJumpSyncState?,
        sourceSectionName: String? = null,
    ): ActionPlaybackControlResult {
        // Results report the trimmed action and section names.
        val cleanActionId = actionId.trim()
        val section = sectionName.trim()
        fun result(failure: ActionPlaybackControlFailure) = ActionPlaybackControlResult(
            accepted = failure == ActionPlaybackControlFailure.NONE,
            failure = failure,
            actionId = cleanActionId,
            sectionName = section,
        )
        val controlledOwner = owner ?: return result(ActionPlaybackControlFailure.OWNER_UNAVAILABLE)
        val (registration, snapshot) = select(controlledOwner, packId, cleanActionId, preferredSource)
            ?: return result(ActionPlaybackControlFailure.ACTION_UNAVAILABLE)
        // Jumps are taken while paused as well as while playing.
        if (snapshot.status != ActionPlaybackStatus.PLAYING && snapshot.status != ActionPlaybackStatus.PAUSED) {
            return result(ActionPlaybackControlFailure.ACTION_NOT_RUNNING)
        }
        // The section name is normalized only for the lookup; the target is given the trimmed
        // name.
        val targetTime = snapshot.sectionTimes[ActionSectionMarkers.normalizeName(section)]
            ?: return result(ActionPlaybackControlFailure.SECTION_NOT_FOUND)
        // The authoritative side already made this jump since the prediction was armed: the
        // synchronized clock moved to the section, so jumping again would repeat it.
        if (
            predictionBaseline != null &&
            snapshot.clockSyncSessionId == predictionBaseline.sessionId &&
            snapshot.clockDiscontinuityRevision != predictionBaseline.discontinuityRevision &&
            snapshot.clockSectionJumpTargetTime?.let { kotlin.math.abs(it - targetTime) <= TIME_EPSILON } == true
        ) {
            return result(ActionPlaybackControlFailure.NONE)
        }
        // setNextSection gives the source section explicitly, and a blank one means any section.
        // Every other path uses the section at the cursor.
        val jumped = registration.target.jumpToSection(controlledOwner, sourceSectionName ?: snapshot.currentSectionName.orEmpty(), section)
        return result(if (jumped) ActionPlaybackControlFailure.NONE else ActionPlaybackControlFailure.TARGET_REJECTED)
    }

    /** The registration playing the action, the one of [preferredSource] first, else the latest. */
    private fun select(
        owner: Any?,
        packId: String?,
        actionId: String,
        preferredSource: Any?,
    ): Pair<Registration, ActionPlaybackControlSnapshot>? {
        val cleanActionId = actionId.trim()
        // A null or blank pack id matches an action of any pack.
        val cleanPackId = packId?.trim()?.takeIf(String::isNotEmpty)
        // The snapshot callbacks run without the lock held, over the copy that registrationsOf
        // returns.
        val candidates = registrationsOf(owner).mapNotNull { registration ->
            registration.target.snapshot()
                ?.takeIf { it.actionId == cleanActionId && (cleanPackId == null || it.packId == cleanPackId) }
                ?.let { registration to it }
        }
        // The preferred source's registration wins. Otherwise the last candidate wins, which is
        // the most recently registered.
        return candidates.firstOrNull { preferredSource != null && it.first.source.get() === preferredSource }
            ?: candidates.lastOrNull()
    }

    private fun registrationsOf(owner: Any?): List<Registration> {
        owner ?: return emptyList()
        return synchronized(registrations) {
            // A filtered copy is returned, so callers iterate it without holding the lock.
            registrations[owner]?.filter { it.source.get() != null }.orEmpty()
        }
    }
}
