package cn.velvatec.npc.camera

/**
 * Accepts a switch when none was accepted yet, when the tick went backwards, or when at least the
 * cooldown has passed; cooldowns below 1 are treated as 1, so the same tick never accepts twice.
 */
internal fun canAcceptTargetSwitch(
    lastAcceptedTick: Long?,
    currentTick: Long,
    cooldownTicks: Long = 2L
): Boolean {
    return lastAcceptedTick == null ||
        currentTick < lastAcceptedTick ||
        currentTick - lastAcceptedTick >= cooldownTicks.coerceAtLeast(1L)
}

/**
 * Returns the candidate reached by the smallest turn from the current lock direction
 * towards the requested side, measured in the XZ plane.
 * Candidates without a usable direction are skipped.
 * Ties fall back to closer distance and stable entity id ordering.
 */
internal fun selectDirectionalTargetId(
    currentDeltaX: Double,
    currentDeltaZ: Double,
    candidates: List<TargetLockDirectionCandidate>,
    direction: TargetLockSwitchDirection
): Int? {
    val currentLengthSquared = currentDeltaX * currentDeltaX + currentDeltaZ * currentDeltaZ
    // A near-zero current direction has no angle to turn from, so no target is chosen.
    if (currentLengthSquared <= 1.0e-9) return null
    val fullTurn = 2.0 * Math.PI

    return candidates
        .asSequence()
        .filter { candidate ->
            candidate.deltaX * candidate.deltaX + candidate.deltaZ * candidate.deltaZ > 1.0e-9
        }
        .map { candidate ->
            val rawSignedTurn = Math.atan2(
                currentDeltaX * candidate.deltaZ - currentDeltaZ * candidate.deltaX,
                currentDeltaX * candidate.deltaX + currentDeltaZ * candidate.deltaZ
            )
            // atan2 of cross over dot gives the signed turn; positive is one way round, so RIGHT
            // negates it.
            val turn = when (direction) {
                TargetLockSwitchDirection.LEFT -> rawSignedTurn
                TargetLockSwitchDirection.RIGHT -> -rawSignedTurn
            }
            var normalizedTurn = turn
            // Turns at or below zero, including the current target itself, are pushed up by a full
            // turn, so a candidate straight ahead ranks last, not first.
            while (normalizedTurn <= 1.0e-6) normalizedTurn += fullTurn
            candidate to normalizedTurn
        }
        .minWithOrNull(
            compareBy<Pair<TargetLockDirectionCandidate, Double>> { it.second }
                .thenBy { it.first.distanceSquared }
                .thenBy { it.first.entityId }
        )
        ?.first
        ?.entityId
}
