/*
 * Models an animation's blend-weight curve as an immutable value. Its weights run from 0 to 1 and
 * come either from authored keys or, when there are no keys, from a curve generated out of
 * enterTime and exitTime. resolvedKeys turns either source into a sorted, clamped, de-duplicated
 * key list for a given length, and sample evaluates that list with the chosen easing. The methods
 * that change length return adapted copies and pass the same clock change on to the bone curves.
 * Paths that install keys end in withSyncedCurveKeys, which re-derives enterTime and exitTime from
 * the keys' full-weight plateau. Non-finite or negative lengths count as 0.
 */
package cn.velvatec.action.asset

import kotlin.math.abs

/**
 * enterTime and exitTime shape the generated curve only while keys is empty. Once keys exist,
 * withSyncedCurveKeys overwrites both with values read back from the keys, so editing them alone
 * does not move an authored curve.
 */
data class ActionBlendConfig(
    val enterTime: Double = 0.08,
    val exitTime: Double = 0.08,
    val interpolation: ActionBlendInterpolation = ActionBlendInterpolation.SMOOTH,
    val keys: List<ActionBlendCurveKey> = emptyList(),
    val boneCurves: List<ActionBoneBlendCurve> = emptyList(),
    /**
     * Whether the resolved curve is forced to end at zero weight.
     */
    val enabled: Boolean = true
) {
    /**
     * Scale the curve's times proportionally to a new animation length.
     */
    fun withScaledTimeline(previousAnimationLength: Double, animationLength: Double): ActionBlendConfig {
        // A NaN or infinite length becomes 0 and a negative one is raised to 0, so every check
        // below works on a finite, non-negative number.
        val previousLength = previousAnimationLength.takeIf(Double::isFinite)?.coerceAtLeast(0.0) ?: 0.0
        val nextLength = animationLength.takeIf(Double::isFinite)?.coerceAtLeast(0.0) ?: 0.0
        // A zero length on either side has no meaningful ratio, and equal lengths need no work, so
        // both cases return the receiver unchanged.
        if (previousLength <= EPSILON || nextLength <= EPSILON || abs(previousLength - nextLength) <= EPSILON) return this
        // For example, going from 2 to 3 gives a scale of 1.5, so an enter of 0.2 becomes 0.3 and
        // a key at 1.0 moves to 1.5.
        val scale = nextLength / previousLength
        val scaled = copy(
            enterTime = (enterTime * scale).coerceIn(0.0, nextLength),
            exitTime = (exitTime * scale).coerceIn(0.0, nextLength),
            // Each bone curve rescales for the same clock change.
            boneCurves = boneCurves.map {
                it.withScaledTimeline(previousLength, nextLength)
            }
        )
        // A generated curve is fully described by the scaled enter and exit times, so no key pass
        // is needed.
        if (keys.isEmpty()) return scaled
        // Scaled keys go through withSyncedCurveKeys, so enterTime and exitTime are recomputed
        // from the keys rather than kept as the proportionally scaled values.
        return scaled.withSyncedCurveKeys(
            nextLength,
            keys.map { it.copy(time = (it.time * scale).coerceIn(0.0, nextLength)) }
        )
    }

    /** Replace the complete authored schedule and move its macros atomically. */
    fun withSyncedCurveKeys(
        animationLength: Double,
        curveKeys: List<ActionBlendCurveKey>
    ): ActionBlendConfig {
        val length = animationLength.takeIf(Double::isFinite)?.coerceAtLeast(0.0) ?: 0.0
        val resolvedKeys = copy(keys = curveKeys).resolvedKeys(length)
        // A disabled curve, or one with no length, has no ramps to describe, so both durations are
        // zeroed while the resolved keys are still stored.
        if (!enabled || length <= 0.0) {
            return copy(enterTime = 0.0, exitTime = 0.0, keys = resolvedKeys)
        }
        // This drops the zero-weight terminal key at the length, so the plateau search only sees
        // keys inside the timeline.
        val authored = resolvedKeys.filter { it.time < length }
        val maximum = authored.maxOfOrNull { it.weight } ?: 0.0
        // If every key is at zero weight there is no plateau, and the durations collapse to 0.
        if (maximum <= FULL_WEIGHT_EPSILON) {
            return copy(enterTime = 0.0, exitTime = 0.0, keys = resolvedKeys)
        }
        // The plateau is measured against the highest weight present, so a curve that peaks at 0.7
        // still gets enter and exit times. For example, at length 2 the keys
        // (0,0),(0.5,1),(1.5,1),(2,0) give enter 0.5 and exit 0.5.
        val plateau = authored.filter { abs(it.weight - maximum) <= FULL_WEIGHT_EPSILON }
        val enter = plateau.first().time.coerceIn(0.0, length)
        val exit = (length - plateau.last().time).coerceIn(0.0, length)
        return copy(
            enterTime = if (enter <= EPSILON) 0.0 else enter,
            exitTime = if (exit <= EPSILON) 0.0 else exit,
            keys = resolvedKeys
        )
    }

    /** Preserve a trim/extension instead of reinterpreting the curve from scratch. */
    fun withRetimedTimeline(
        previousAnimationLength: Double,
        animationLength: Double
    ): ActionBlendConfig {
        val previousLength = previousAnimationLength.takeIf(Double::isFinite)?.coerceAtLeast(0.0) ?: 0.0
        val nextLength = animationLength.takeIf(Double::isFinite)?.coerceAtLeast(0.0) ?: 0.0
        // This compares the sanitized lengths, so a NaN previous length and a 0 new length count
        // as no change.
        if (abs(previousLength - nextLength) <= EPSILON) return this
        // Bone curves retime themselves for the same clock change.
        val retimedBoneCurves = boneCurves.map {
            it.withRetimedTimeline(previousLength, nextLength)
        }
        val ownConfig = copy(boneCurves = retimedBoneCurves)
        // Without keys the curve is regenerated from enterTime and exitTime at whatever length it
        // is later resolved with, so only the bone curves needed retiming.
        if (keys.isEmpty()) return ownConfig
        if (!enabled) {
            // The disabled branch keeps the authored body and only rewrites the end. The end
            // weight holds what the curve showed at the cut point when shortening, or its last
            // weight when extending.
            val previousKeys = resolvedKeys(previousLength)
            val unchangedEndWeight = if (nextLength < previousLength) {
                // When shortening, keep the weight the curve had at the new end.
                sample(nextLength, previousLength)
            } else {
                previousKeys.lastOrNull()?.weight ?: 1.0
            }
            // A zero-length timeline keeps a single key carrying that end weight.
            if (nextLength <= EPSILON) {
                return ownConfig.copy(keys = listOf(ActionBlendCurveKey(0.0, unchangedEndWeight)))
            }
            // Extending keeps every key, including the old end key at the previous length.
            // Shortening drops keys at or past the new end, and the endpoint key below replaces
            // them. For example, keys (0,0.5),(1,0.8) going from 1 to 2 become
            // (0,0.5),(1,0.8),(2,0.8).
            val retainedKeys = if (nextLength > previousLength) {
                previousKeys
            } else {
                previousKeys.filter { it.time < nextLength - EPSILON }
            }
            val endpointCorrection = ActionBlendCurveKey(nextLength, unchangedEndWeight)
            // Resolving again at the new length removes any duplicate time and pads a start key if
            // one is needed.
            return ownConfig.copy(keys = retainedKeys + endpointCorrection).let {
                it.copy(keys = it.resolvedKeys(nextLength))
            }
        }
        // Clearing the keys makes the curve fall back to the generated shape built from the
        // unchanged enter and exit times.
        if (previousLength <= EPSILON || nextLength <= EPSILON) {
            return ownConfig.copy(keys = emptyList())
        }

        val requestedExit = exitTime
            .takeIf { it.isFinite() }
            ?.coerceAtLeast(0.0) ?: 0.0
        // The same requested exit duration is capped to each length separately, so a long exit
        // cannot start before time 0 on the shorter timeline.
        val previousExitDuration = requestedExit.coerceAtMost(previousLength)
        val nextExitDuration = requestedExit.coerceAtMost(nextLength)
        val previousExitStart = saveExitStart(previousLength, previousExitDuration)
        val nextExitStart = saveExitStart(nextLength, nextExitDuration)
        // A zero exit makes this span one ULP wide, because saveExitStart places the start at
        // Math.nextDown of the length.
        val previousExitSpan = previousLength - previousExitStart
        val nextExitSpan = (nextLength - nextExitStart).coerceAtLeast(0.0)
        val previousKeys = resolvedKeys(previousLength)

        // If the stored keys equal the curve generated from enter/exit times for
        // the previous length, regenerate that curve for the new length instead
        // of retiming the keys.
        val previousAuto = ownConfig.copy(keys = emptyList())
        val nextAuto = previousAuto.resolvedKeys(nextLength)
        // Keys that still equal the generated curve within tolerance are regenerated at the new
        // length. This keeps the ramps at their requested durations instead of stretching them.
        if (curvesMatch(previousKeys, previousAuto.resolvedKeys(previousLength))) {
            return ownConfig.copy(keys = nextAuto)
        }

        // With previous length 4, next length 2 and exit 1, the exit starts are 3 and 1. Keys
        // before 1 stay, keys in [1,3) are dropped, and keys in [3,4] map onto [1,2]. Extending
        // from 2 to 4 instead moves (1,1) to 3 and (2,0) to 4.
        val retimedKeys = buildList {
            // Keys before both exit starts are kept as they are; keys in the
            // previous exit span are mapped proportionally into the new one.
            addAll(previousKeys.filter { it.time < previousExitStart - EPSILON && it.time < nextExitStart - EPSILON })
            addAll(
                previousKeys.filter { it.time >= previousExitStart - EPSILON }.map { key ->
                    val sourceProgress = when {
                        // With an exit span of about one ULP a ratio is not usable, so a key at
                        // the old end maps to the new end and any other key maps to the new exit
                        // start.
                        previousExitSpan <= EPSILON -> if (key.time >= previousLength) 1.0 else 0.0
                        else -> ((key.time - previousExitStart) / previousExitSpan).coerceIn(0.0, 1.0)
                    }
                    key.copy(time = nextExitStart + nextExitSpan * sourceProgress)
                }
            )
        }
        // The retimed keys are resolved and enterTime and exitTime are re-derived from them, so a
        // retimed exit ramp updates exitTime.
        return ownConfig.withSyncedCurveKeys(nextLength, retimedKeys)
    }

    /**
     * Re-time authored weight points across a changed animation clock.
     */
    fun withRetimedKeyTimes(
        previousAnimationLength: Double,
        animationLength: Double,
        mapTime: (Double) -> Double
    ): ActionBlendConfig {
        val previousLength = previousAnimationLength.takeIf(Double::isFinite)?.coerceAtLeast(0.0) ?: 0.0
        val nextLength = animationLength.takeIf(Double::isFinite)?.coerceAtLeast(0.0) ?: 0.0
        val retimedBoneCurves = boneCurves.map { curve ->
            curve.withRetimedKeyTimes(previousLength, nextLength, mapTime)
        }
        // Bone curves are removed before the own curve is processed, so the key-less path through
        // withRetimedTimeline cannot retime them a second time with the length-based rule instead
        // of mapTime.
        val ownConfig = copy(boneCurves = emptyList())
        val retimedOwn = if (keys.isEmpty()) {
            // Without keys, only the length changes.
            ownConfig.withRetimedTimeline(previousLength, nextLength)
        } else {
            ownConfig.withSyncedCurveKeys(
                nextLength,
                keys.map { key ->
                    val mapped = mapTime(key.time)
                    // A mapped time that is not finite falls back to the key's old time. Either
                    // value is clamped into the new timeline.
                    key.copy(
                        time = if (mapped.isFinite()) mapped.coerceIn(0.0, nextLength) else key.time.coerceIn(0.0, nextLength)
                    )
                }
            )
        }
        // The bone curves retimed with mapTime are put back onto the result.
        return retimedOwn.copy(boneCurves = retimedBoneCurves)
    }

    /**
     * Reconcile the curve with a changed animation length. Keys authored past
     * the length, and a stale generated exit tail, are retimed onto the new
     * length; other curves are left unchanged.
     */
    fun withReconciledTimelineLength(animationLength: Double): ActionBlendConfig {
        val length = animationLength.takeIf(Double::isFinite)?.coerceAtLeast(0.0) ?: 0.0
        // Bone curves reconcile themselves first.
        val ownConfig = copy(
            boneCurves = boneCurves.map { it.withReconciledTimelineLength(length) }
        )
        // This is the latest finite key time. When no finite time exists, including when keys is
        // empty, there is nothing of the own curve to reconcile.
        val authored = keys.asSequence()
            .map(ActionBlendCurveKey::time)
            .filter(Double::isFinite)
            .maxOrNull() ?: return ownConfig
        // A zero-length timeline leaves the keys as stored.
        if (keys.isEmpty() || length <= EPSILON) return ownConfig

        // Keys authored past the new length are retimed onto it.
        if (authored > length + REGENERATED_KEY_EPSILON) {
            // The latest authored time is treated as the old length, so keys past the end are
            // compressed onto the new length by the same rules as withRetimedTimeline.
            return retimeOwnCurve(ownConfig, length, authored)
        }
        if (!enabled) {
            // A disabled curve that already ends at the length is only normalized. Otherwise it is
            // shortened or extended, holding its end weight.
            return if (abs(authored - length) <= EPSILON) {
                ownConfig.copy(keys = resolvedKeys(length))
            } else {
                retimeOwnCurve(ownConfig, length, authored)
            }
        }

        // The remaining checks look for a generated exit ramp left behind at an old length. They
        // leave any curve unchanged unless its shape fits that case exactly.
        val resolved = resolvedKeys(length)
        val body = resolved.filter { it.time < length - EPSILON }
        val maximum = body.maxOfOrNull { it.weight } ?: return ownConfig
        if (maximum <= FULL_WEIGHT_EPSILON) return ownConfig
        // The current exit start is the last key at the plateau weight before the end.
        val currentExitStart = body.lastOrNull { abs(it.weight - maximum) <= FULL_WEIGHT_EPSILON }
            ?.time ?: return ownConfig
        val exitDuration = exitTime
            .takeIf(Double::isFinite)
            ?.coerceIn(0.0, length) ?: 0.0
        // This matches the exit start that saveExitStart computes for the current exitTime and
        // length.
        val correctExitStart = if (exitDuration <= EPSILON) {
            Math.nextDown(length).coerceAtLeast(0.0)
        } else {
            (length - exitDuration).coerceAtLeast(0.0)
        }
        // An exit that already starts where exitTime says it should needs no change.
        if (abs(currentExitStart - correctExitStart) <= REGENERATED_KEY_EPSILON) {
            return ownConfig
        }

        // The first zero-weight key after the plateau marks where an earlier, shorter timeline
        // ended.
        val staleZero = body.firstOrNull { key ->
            key.time > currentExitStart + EPSILON && key.weight <= FULL_WEIGHT_EPSILON
        } ?: return ownConfig
        // The plateau must end exactly where an exit of this duration would start for that earlier
        // end. For example, keys (0,0),(0.5,1),(1.5,1),(2,0) with exit 0.5 at new length 3 give a
        // stale end of 2 and an exit start of 1.5, which match.
        val staleExitStart = saveExitStart(staleZero.time, exitDuration.coerceAtMost(staleZero.time))
        if (abs(currentExitStart - staleExitStart) > REGENERATED_KEY_EPSILON) return ownConfig
        // Any visible weight after the stale zero means the curve continues on purpose, so it is
        // kept.
        val hasLaterVisibleKey = body.any { key ->
            key.time > staleZero.time + EPSILON && key.weight > FULL_WEIGHT_EPSILON
        }
        if (hasLaterVisibleKey) return ownConfig
        // In the example above, retiming from 2 to 3 regenerates (0,0),(0.5,1),(2.5,1),(3,0).
        return retimeOwnCurve(ownConfig, length, staleZero.time)
    }

    /**
     * A zero exit starts one ULP before the end instead of at the end, so the exit ramp keeps a
     * nonzero span.
     */
    private fun saveExitStart(previousAnimationLength: Double, exitDuration: Double): Double {
        return if (exitDuration <= EPSILON) {
            Math.nextDown(previousAnimationLength).coerceAtLeast(0.0)
        } else {
            (previousAnimationLength - exitDuration).coerceAtLeast(0.0)
        }
    }

    /**
     * Bone curves are removed for the call and then restored from ownConfig, because the callers
     * have already reconciled them.
     */
    private fun retimeOwnCurve(
        ownConfig: ActionBlendConfig,
        animationLength: Double,
        previousAnimationLength: Double
    ): ActionBlendConfig = ownConfig
        .copy(boneCurves = emptyList())
        .withRetimedTimeline(previousAnimationLength, animationLength)
        .copy(boneCurves = ownConfig.boneCurves)

    /**
     * Times are compared with REGENERATED_KEY_EPSILON and weights with FULL_WEIGHT_EPSILON. Lists
     * of different sizes never match.
     */
    private fun curvesMatch(
        first: List<ActionBlendCurveKey>,
        second: List<ActionBlendCurveKey>
    ): Boolean = first.size == second.size && first.indices.all { index ->
        abs(first[index].time - second[index].time) <= REGENERATED_KEY_EPSILON &&
            abs(first[index].weight - second[index].weight) <= FULL_WEIGHT_EPSILON
    }

    /**
     * Every branch below returns at least one key, and the times come out in ascending order.
     */
    fun resolvedKeys(animationLength: Double): List<ActionBlendCurveKey> {
        val length = animationLength.takeIf(Double::isFinite)?.coerceAtLeast(0.0) ?: 0.0
        if (keys.isNotEmpty()) {
            // Disabled keys are clamped, sorted and de-duplicated like enabled ones, but the curve
            // keeps its last weight up to the end instead of dropping to 0.
            if (!enabled) {
                val authored = keys
                    .asSequence()
                    .filter { it.time.isFinite() && it.weight.isFinite() }
                    .map { key ->
                        ActionBlendCurveKey(key.time.coerceIn(0.0, length), key.weight.coerceIn(0.0, 1.0))
                    }
                    .sortedBy(ActionBlendCurveKey::time)
                    .fold(mutableListOf<ActionBlendCurveKey>()) { result, key ->
                        if (result.lastOrNull()?.time == key.time) result[result.lastIndex] = key else result.add(key)
                        result
                    }
                // With no length, only the last authored weight survives, or full weight if no key
                // is finite.
                if (length <= 0.0) {
                    return listOf(ActionBlendCurveKey(0.0, authored.lastOrNull()?.weight ?: 1.0))
                }
                // When no key has a finite time and weight, the curve is held flat at full weight.
                if (authored.isEmpty()) {
                    return listOf(ActionBlendCurveKey(0.0, 1.0), ActionBlendCurveKey(length, 1.0))
                }
                return buildList {
                    // Keys are added at time 0 and at the length when needed, each carrying the
                    // nearest authored weight. This holds the weight flat over parts of the
                    // timeline without keys.
                    if (authored.first().time > EPSILON) add(ActionBlendCurveKey(0.0, authored.first().weight))
                    addAll(authored)
                    if (last().time < length - EPSILON) add(ActionBlendCurveKey(length, last().weight))
                }
            }

            // An enabled curve with no length resolves to a single zero-weight key.
            if (length <= 0.0) return listOf(ActionBlendCurveKey(0.0, 0.0))
            val authored = keys
                .asSequence()
                .filter { it.time.isFinite() && it.weight.isFinite() }
                .map { key ->
                    ActionBlendCurveKey(
                        key.time.coerceIn(0.0, length),
                        key.weight.coerceIn(0.0, 1.0)
                    )
                }
                .sortedBy(ActionBlendCurveKey::time)
                .fold(mutableListOf<ActionBlendCurveKey>()) { result, key ->
                    // Of keys with equal times, the last one wins.
                    if (result.lastOrNull()?.time == key.time) {
                        result[result.lastIndex] = key
                    } else {
                        result += key
                    }
                    result
                }
            // An enabled curve always finishes at weight 0 exactly at the length.
            val terminal = ActionBlendCurveKey(length, 0.0)
            return when {
                authored.isEmpty() -> listOf(terminal)
                authored.last().time < length -> authored + terminal
                // A final zero-weight key at the end is replaced by the terminal, so the terminal
                // is never duplicated.
                authored.last().weight == 0.0 -> authored.dropLast(1) + terminal
                else -> {
                    // A nonzero final key at the end is moved one ULP earlier so
                    // the curve still ends with a zero-weight terminal key.
                    val exitStart = Math.nextDown(length).coerceAtLeast(0.0)
                    authored
                        .dropLast(1)
                        .filter { it.time < exitStart }
                        .plus(authored.last().copy(time = exitStart))
                        .plus(terminal)
                }
            }
        }
        if (!enabled) {
            // A disabled curve without keys plays at full weight for the whole length.
            return if (length <= 0.0) listOf(ActionBlendCurveKey(0.0, 1.0))
            else listOf(ActionBlendCurveKey(0.0, 1.0), ActionBlendCurveKey(length, 1.0))
        }
        if (length <= 0.0) return listOf(ActionBlendCurveKey(0.0, 0.0))

        // Both durations are clamped into [0, length], and a non-finite value counts as 0.
        val enter = enterTime.takeIf { it.isFinite() }?.coerceIn(0.0, length) ?: 0.0
        val exit = exitTime.takeIf { it.isFinite() }?.coerceIn(0.0, length) ?: 0.0
        val exitStart = length - exit
        val result = mutableListOf<ActionBlendCurveKey>()
        // With no enter ramp the curve starts at full weight.
        result += ActionBlendCurveKey(0.0, if (enter <= 0.0) 1.0 else 0.0)
        // The ramps overlap when the enter ends after the exit begins. For length 1, enter 0.8 and
        // exit 0.6, they meet at 1*0.8/1.4 ≈ 0.571 with weight 0.571/0.8 ≈ 0.714, and full weight
        // is never reached.
        if (enter > exitStart) {
            // Overlapping enter and exit ramps meet at a point proportional to
            // their durations.
            val total = enter + exit
            val crossingTime = if (total > 0.0) length * enter / total else 0.0
            val crossingWeight = if (enter > 0.0) crossingTime / enter else 1.0
            result += ActionBlendCurveKey(crossingTime, crossingWeight.coerceIn(0.0, 1.0))
        } else {
            if (enter > 0.0) result += ActionBlendCurveKey(enter, 1.0)
            result += ActionBlendCurveKey(exitStart, 1.0)
        }
        // Clamping keeps enter at or below length, so the crossing branch only runs when exit is
        // above 0.
        if (exit <= 0.0) {
            // A zero exit still needs a nonzero span; make it one double ULP.
            val exitStart = Math.nextDown(length).coerceAtLeast(0.0)
            result.removeAll { it.time >= exitStart }
            result += ActionBlendCurveKey(exitStart, 1.0)
        }
        result += ActionBlendCurveKey(length, 0.0)
        // Keys landing on the same time collapse into the last of them.
        return result
            .sortedBy(ActionBlendCurveKey::time)
            .fold(mutableListOf<ActionBlendCurveKey>()) { curve, key ->
                if (curve.lastOrNull()?.time == key.time) curve[curve.lastIndex] = key
                else curve += key
                curve
            }
    }

    /**
     * Time is not clamped to the curve's range. A query before the first key or after the last one
     * returns that key's weight.
     */
    fun sample(time: Double, animationLength: Double): Double {
        val curve = resolvedKeys(animationLength)
        if (curve.isEmpty()) return 0.0
        val clamped = time.takeIf(Double::isFinite) ?: 0.0
        if (clamped <= curve.first().time) return curve.first().weight
        if (clamped >= curve.last().time) return curve.last().weight
        // The search stops at the first key at or after the query time. Coercing the index to at
        // least 1 keeps a previous key available.
        val later = curve.indexOfFirst { it.time >= clamped }.coerceAtLeast(1)
        val before = curve[later - 1]
        val after = curve[later]
        if (clamped == after.time) return after.weight
        val duration = after.time - before.time
        // Keys that share a time jump straight to the later weight.
        if (duration <= 0.0) return after.weight
        val progress = ((clamped - before.time) / duration).coerceIn(0.0, 1.0)
        val eased = when (interpolation) {
            ActionBlendInterpolation.LINEAR -> progress
            // Smoothstep gives 0.15625 at a progress of 0.25, easing from 0 to 1 with zero slope
            // at both keys.
            ActionBlendInterpolation.SMOOTH -> progress * progress * (3.0 - 2.0 * progress)
            // Step holds the earlier key's weight until the next key is reached.
            ActionBlendInterpolation.STEP -> 0.0
        }
        // The blend is clamped to [0,1] in case of rounding at the ends.
        return (before.weight + (after.weight - before.weight) * eased).coerceIn(0.0, 1.0)
    }

    companion object {
        /**
         * Time tolerance for lengths that are nearly zero or nearly equal, and for key times that
         * count as the same point.
         */
        private const val EPSILON = 1e-9

        /**
         * Time tolerance used when comparing keys against generated ones.
         */
        private const val REGENERATED_KEY_EPSILON = 1e-5

        /**
         * Weight tolerance for deciding that a key is at the plateau maximum or is effectively
         * zero.
         */
        private const val FULL_WEIGHT_EPSILON = 1e-6
    }
}
