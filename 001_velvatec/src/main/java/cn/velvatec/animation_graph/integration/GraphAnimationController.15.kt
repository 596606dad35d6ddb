package cn.velvatec.animation_graph.integration

open class GraphAnimationController {
    private companion object {
        private const val MESH_RECOVERY_RESTORE_PAUSE_PARAM = "spark.mesh_recovery.restore_pause"
        /**
         * Largest number of game ticks forward may already be held and still count as a fresh
         * press to resume from a hold.
         */
        private const val MESH_RECOVERY_HOLD_RESUME_MAX_FORWARD_TICKS = 2L
    }

    private enum class GenericStairTakeoverReleaseTarget {
        NONE,
        STAND,
        HOLD
    }

    @Volatile
    private var meshCompRecoveryPausedForInput = false

    @Volatile
    private var meshCompRecoveryAwaitingFreshPress = false

    @Volatile
    private var meshCompRecoveryReleaseObserved = false

    @Volatile
    private var meshCompRecoveryResumeGranted = false

    @Volatile
    private var meshCompRecoveryFreezeAfterHoldResume = false

    @Volatile
    private var meshCompRecoveryForwardHeldLastTick = false

    @Volatile
    private var meshCompRecoveryForwardHoldStartGameTime = Long.MIN_VALUE

    @Volatile
    private var meshCompRecoveryResumeTrigger: String? = null

    @Volatile
    private var meshCompRecoveryHoldOffsetY: Double? = null

    @Volatile
    private var meshCompRecoveryHoldGravityFallbackActive = false

    @Volatile
    private var meshCompRecoveryHoldResumePathVersion = Long.MIN_VALUE

    @Volatile
    private var meshCompRecoveryHoldResumePendingCommit = false

    @Volatile
    private var genericStairTakeoverReleaseTarget = GenericStairTakeoverReleaseTarget.NONE

    private fun resolveMeshRecoveryPauseForFreshForwardPress(
        genericStairActive: Boolean,
        meshRecoveryVisible: Boolean,
        forwardHeld: Boolean,
        moveOverrideIntent: Boolean,
        recoveryProgress: Float?
    ): Boolean {
        // Not in a visible recovery, or under stair takeover: clear per-press state and never
        // pause. Hold timing keeps running during the stair so a press in progress is not lost.
        if (genericStairActive || !meshRecoveryVisible) {
            if (genericStairActive) {
                updateMeshRecoveryForwardHoldGameTicks(forwardHeld)
            } else {
                meshCompRecoveryForwardHoldStartGameTime = Long.MIN_VALUE
            }
            // Worked out before the resets below, since it reads the current pending-commit flag,
            // which is then overwritten with this result.
            val retainHoldResumePendingCommit = shouldRetainGenericStairHoldResumePendingCommit(
                pendingCommit = meshCompRecoveryHoldResumePendingCommit,
                genericStairActive = meshRecoveryVisible,
                recoveryProgress = recoveryProgress,
                pauseBlendWeight = 1f
            )
            clearMeshRecoveryHoldGravityFallback()
            // The hold offset survives while the stair is active, recovery is visible, or a stair
            // hold is latched; it is cleared only when all three are off.
            if (!genericStairActive && !meshRecoveryVisible && !isGenericStairHoldLatched()) {
                meshCompRecoveryHoldOffsetY = null
            }
            meshCompRecoveryAwaitingFreshPress = false
            meshCompRecoveryReleaseObserved = false
            meshCompRecoveryResumeGranted = false
            meshCompRecoveryFreezeAfterHoldResume = false
            meshCompRecoveryHoldResumePendingCommit = retainHoldResumePendingCommit
            meshCompRecoveryResumeTrigger = null
            meshCompRecoveryForwardHeldLastTick = forwardHeld
            return false
        }
        // A move override always resumes at once and drops any hold wait, gravity fallback or
        // pending commit.
        if (moveOverrideIntent) {
            meshCompRecoveryForwardHoldStartGameTime = Long.MIN_VALUE
            meshCompRecoveryAwaitingFreshPress = false
            meshCompRecoveryReleaseObserved = false
            clearMeshRecoveryHoldGravityFallback()
            meshCompRecoveryResumeGranted = true
            meshCompRecoveryFreezeAfterHoldResume = false
            meshCompRecoveryHoldResumePendingCommit = false
            meshCompRecoveryResumeTrigger = "move_override"
            meshCompRecoveryForwardHeldLastTick = forwardHeld
            return false
        }
        // Forward released: arm the fresh-press wait so the next press counts as a new one, and
        // pause unless recovery can finish on release.
        if (!forwardHeld) {
            meshCompRecoveryForwardHoldStartGameTime = Long.MIN_VALUE
            meshCompRecoveryAwaitingFreshPress = true
            meshCompRecoveryReleaseObserved = true
            meshCompRecoveryForwardHeldLastTick = false
            // While gravity fallback is running, keep pausing and clear it only once it has
            // settled, so it is not cut off partway.
            if (meshCompRecoveryHoldGravityFallbackActive) {
                if (isGenericStairHoldGravityFallbackSettled(recoveryProgress)) {
                    clearMeshRecoveryHoldGravityFallback()
                }
                meshCompRecoveryResumeGranted = false
                meshCompRecoveryFreezeAfterHoldResume = false
                meshCompRecoveryHoldResumePendingCommit = false
                meshCompRecoveryResumeTrigger = null
                return true
            }
            if (shouldCompleteGenericStairMeshRecoveryOnRelease(
                    forwardHeld = forwardHeld,
                    recoveryProgress = recoveryProgress
                )
            ) {
                clearMeshRecoveryHoldGravityFallback()
                meshCompRecoveryResumeGranted = true
                meshCompRecoveryFreezeAfterHoldResume = false
                meshCompRecoveryHoldResumePendingCommit = false
                meshCompRecoveryResumeTrigger = "release_after_recovery_complete"
                return false
            }
            if (shouldStartGenericStairHoldGravityFallback(
                    forwardHeld = forwardHeld,
                    genericStairActive = meshRecoveryVisible,
                    recoveryProgress = recoveryProgress,
                    recoveryPauseWeight = 1f
                )
            ) {
                startMeshRecoveryHoldGravityFallback()
            } else {
                clearMeshRecoveryHoldGravityFallback()
            }
            meshCompRecoveryResumeGranted = false
            meshCompRecoveryFreezeAfterHoldResume = false
            meshCompRecoveryHoldResumePendingCommit = false
            meshCompRecoveryResumeTrigger = null
            return true
        }
        // Once resume has been granted, keeping forward held keeps playing; only hold timing and
        // the trigger are updated.
        if (meshCompRecoveryResumeGranted && forwardHeld) {
            updateMeshRecoveryForwardHoldGameTicks(true)
            meshCompRecoveryForwardHeldLastTick = true
            meshCompRecoveryResumeTrigger = "forward_held"
            meshCompRecoveryFreezeAfterHoldResume = false
            meshCompRecoveryHoldResumePendingCommit = false
            return false
        }
        // Read before the update below, which depends on it and sets it again to true.
        val previousForwardHeld = meshCompRecoveryForwardHeldLastTick
        val forwardHeldGameTicks = updateMeshRecoveryForwardHoldGameTicks(true)
        val resumeFromHoldWait =
            meshCompRecoveryPausedForInput ||
                readBooleanValue(getGraphParameter(MESH_RECOVERY_RESTORE_PAUSE_PARAM)) ||
                genericStairTakeoverReleaseTarget == GenericStairTakeoverReleaseTarget.HOLD ||
                meshCompRecoveryReleaseObserved ||
                meshCompRecoveryAwaitingFreshPress
        // The trigger is resolved only from whether a release was seen since the last press, not
        // from the wider resumeFromHoldWait; that wider flag only decides whether to freeze after
        // the resume.
        val resumeTrigger = resolveMeshRecoveryResumeTrigger(
            resumeFromHoldWait = meshCompRecoveryReleaseObserved,
            forwardHeld = true,
            previousForwardHeld = previousForwardHeld,
            forwardHeldGameTicks = forwardHeldGameTicks,
            maxGallopForwardHoldGameTimeTicks = MESH_RECOVERY_HOLD_RESUME_MAX_FORWARD_TICKS
        )
        meshCompRecoveryForwardHeldLastTick = true
        meshCompRecoveryResumeTrigger = resumeTrigger
        // No trigger yet means the press does not qualify (for example held longer than the tick
        // limit), so stay paused.
        return if (resumeTrigger != null) {
            clearMeshRecoveryHoldGravityFallback()
            // Reset so the hold-resume path is worked out again for this resume.
            meshCompRecoveryHoldResumePathVersion = Long.MIN_VALUE
            meshCompRecoveryAwaitingFreshPress = false
            meshCompRecoveryReleaseObserved = false
            meshCompRecoveryResumeGranted = true
            // Freeze only when resuming out of a hold wait (paused, restore-pause param, HOLD
            // takeover target, or a pending release or fresh press), so a plain held-forward
            // resume keeps playing.
            meshCompRecoveryFreezeAfterHoldResume = resumeFromHoldWait
            val markHoldResumePendingCommit = shouldMarkGenericStairHoldResumePendingCommit(
                freshForwardPressGranted = true,
                resumeTrigger = resumeTrigger,
                freezeAfterHoldResume = resumeFromHoldWait,
                genericStairActive = meshRecoveryVisible,
                recoveryProgress = recoveryProgress,
                pauseBlendWeight = 1f
            )
            // A pending commit is set when this resume calls for one, or carried over if an
            // earlier one should still hold; the older value is never dropped without that check.
            meshCompRecoveryHoldResumePendingCommit =
                markHoldResumePendingCommit ||
                shouldRetainGenericStairHoldResumePendingCommit(
                    pendingCommit = meshCompRecoveryHoldResumePendingCommit,
                    genericStairActive = meshRecoveryVisible,
                    recoveryProgress = recoveryProgress,
                    pauseBlendWeight = 1f
                )
            false
        } else {
            true
        }
    }

    /**
     * Returns how many game ticks forward has been held, starting the count at 0 on a new press.
     * For example, a press that started at tick 100 and is read at tick 102 gives 2. A missing
     * game time (Long.MIN_VALUE) or no press resets the start and gives 0.
     */
    private fun updateMeshRecoveryForwardHoldGameTicks(forwardHeld: Boolean): Long {
        val now = currentPredictIkGameTime()
        if (!forwardHeld || now == Long.MIN_VALUE) {
            meshCompRecoveryForwardHoldStartGameTime = Long.MIN_VALUE
            return 0L
        }
        val previousStart = meshCompRecoveryForwardHoldStartGameTime
        // Counting goes on only if forward was held last tick and time has not gone back;
        // otherwise the start is set to now.
        return if (meshCompRecoveryForwardHeldLastTick && previousStart != Long.MIN_VALUE && now >= previousStart) {
            (now - previousStart).coerceAtLeast(0L)
        } else {
            meshCompRecoveryForwardHoldStartGameTime = now
            0L
        }
    }

    /**
     * Same count without changing any state, for reads that must not restart the hold.
     */
    private fun currentMeshRecoveryForwardHoldGameTicks(forwardHeld: Boolean): Long {
        val start = meshCompRecoveryForwardHoldStartGameTime
        val now = currentPredictIkGameTime()
        return if (forwardHeld && start != Long.MIN_VALUE && now != Long.MIN_VALUE && now >= start) {
            (now - start).coerceAtLeast(0L)
        } else {
            0L
        }
    }

}
