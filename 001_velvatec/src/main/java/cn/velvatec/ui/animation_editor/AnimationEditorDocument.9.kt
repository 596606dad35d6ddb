package cn.velvatec.ui.animation_editor

import cn.velvatec.action.asset.ActionBlendCurveKey
import cn.velvatec.animation.asset.AnimationClip
import cn.velvatec.effect.particle.api.NormalizedScalarCurve
import kotlin.math.abs

// This part reads and edits the keys of the selected curve, whether it is a particle glow,
// action weight or bone curve.
// Members used here, declared in other parts of the class:
//   val timelineLength: Float
//   fun isActionWeightCurveSelected(): Boolean
//   fun selectedCurveKeyTimes(): List<Float>
//   fun snapTimelineTime(time: Float, snap: Boolean, fallback: Float? = ...): Float
//   private fun curveKeyTimes(curve: AnimationBone): List<Float>
//   private fun selectedCurveBone(): AnimationBone?
//   private fun replaceCurveBone(key: String, curve: AnimationBone)
//   private fun nearestCurveKeyTime(curve: AnimationBone, time: Float): Float?
//   private fun nearestCurveKeyTime(times: Collection<Float>, time: Float): Float?
//   private fun AnimationBone.curveScalarAt(time: Float): Float?
//   private fun curveKeyFrame(value: Float): AnimationKeyframe
//   private fun removeCurveKeyAt(source: LinkedHashMap<Float, AnimationKeyframe>, time: Float): LinkedHashMap<Float, AnimationKeyframe>
//   private fun curveKey(name: String): String
//   private fun particleGlowCurveByName(name: String): AnimationEditorParticleGlowCurveRef?
//   private fun selectedParticleGlowCurve(): AnimationEditorParticleGlowCurveRef?
//   private fun particleGlowCurveKeyTimes(ref: AnimationEditorParticleGlowCurveRef): List<Float>
//   private fun particleGlowDisplayValue(ref: AnimationEditorParticleGlowCurveRef, storedValue: Float): Float
//   private fun particleGlowStoredValue(ref: AnimationEditorParticleGlowCurveRef, displayValue: Float): Float?
//   private fun particleGlowTime(node: AnimationEditorNotifyNode, normalizedTime: Float): Float
//   private fun particleGlowNormalizedTime(node: AnimationEditorNotifyNode, timelineTime: Float): Float
//   private fun particleGlowSnappedTime(node: AnimationEditorNotifyNode, timelineTime: Float): Float
//   private fun updateParticleGlowCurve(ref: AnimationEditorParticleGlowCurveRef, curve: NormalizedScalarCurve): Boolean
//   private fun actionWeightCurveByName(name: String): ActionBlendConfig?
//   private fun selectedActionWeightCurve(): ActionBlendConfig?
//   private fun updateSelectedActionWeightCurve(config: ActionBlendConfig): Boolean
//   private fun markDirty()
//   private fun clampTime(value: Float): Float
//   sortedKeyFrames (by name only)
class AnimationEditorDocument {

    private var currentAnimation: AnimationClip = AnimationClip()

    private var selectedCurveName: String? = null

    private var scrubTime: Float = 0f


    /**
     * Samples are in timeline seconds and display values for every curve kind; particle glow keys
     * are converted from normalized time and stored value.
     */
    fun curveKeySamples(name: String): List<AnimationEditorCurveSample> {
        particleGlowCurveByName(name)?.let { ref ->
            return ref.curve.keys().map { key ->
                AnimationEditorCurveSample(particleGlowTime(ref.node, key.time()), particleGlowDisplayValue(ref, key.value()))
            }
        }
        actionWeightCurveByName(name)?.let { curve ->
            return curve.resolvedKeys(timelineLength).map {
                AnimationEditorCurveSample(it.time.toFloat(), it.weight.toFloat())
            }
        }
        val curve = currentAnimation.bones[curveKey(name)] ?: return emptyList()
        // Key times with no readable scalar are skipped rather than returned as empty samples.
        return curveKeyTimes(curve).mapNotNull { time ->
            curve.curveScalarAt(time)?.let { value ->
                AnimationEditorCurveSample(time, value)
            }
        }
    }

    /**
     * Particle glow and action weight curves are sampled at the exact time, while bone curves
     * return a key's value, so a bone curve reads as steps between keys.
     */
    fun selectedCurveKeyValue(time: Float = scrubTime): Float? {
        selectedParticleGlowCurve()?.let { ref ->
            return particleGlowDisplayValue(ref, ref.curve.sample(particleGlowNormalizedTime(ref.node, time)))
        }
        // A negative timeline length is raised to zero before sampling.
        selectedActionWeightCurve()?.let { curve ->
            return curve.sample(clampTime(time), timelineLength.coerceAtLeast(0f)).toFloat()
        }
        val curve = selectedCurveBone() ?: return null
        val safeTime = clampTime(time)
        // A key near the time is read first; otherwise the last key at or before the time, and
        // before the first key, the first key's value.
        nearestCurveKeyTime(curve, safeTime)?.let { keyTime ->
            curve.curveScalarAt(keyTime)?.let { return it }
        }
        val times = curveKeyTimes(curve)
        times.lastOrNull { it <= safeTime }?.let { keyTime ->
            curve.curveScalarAt(keyTime)?.let { return it }
        }
        return times.firstOrNull()?.let { curve.curveScalarAt(it) }
    }

    fun hasSelectedCurveKeyAt(time: Float = scrubTime): Boolean {
        selectedParticleGlowCurve()?.let { ref ->
            return nearestCurveKeyTime(particleGlowCurveKeyTimes(ref), clampTime(time)) != null
        }
        if (isActionWeightCurveSelected()) {
            return nearestCurveKeyTime(selectedCurveKeyTimes(), clampTime(time)) != null
        }
        val curve = selectedCurveBone() ?: return false
        return nearestCurveKeyTime(curve, clampTime(time)) != null
    }

    fun setSelectedCurveKeyAt(time: Float = scrubTime, value: Float? = null): Boolean {
        selectedParticleGlowCurve()?.let { ref ->
            val keyTime = particleGlowSnappedTime(ref.node, time)
            val normalizedTime = particleGlowNormalizedTime(ref.node, keyTime)
            // A value that cannot be mapped back to a stored value fails the whole edit; without a
            // value, the curve keeps its current sampled value at this time.
            val storedValue = value?.let { particleGlowStoredValue(ref, it) ?: return false }
                ?: ref.curve.sample(normalizedTime)
            val existingKey = ref.curve.keys().minByOrNull { key ->
                abs(particleGlowTime(ref.node, key.time()) - keyTime)
            }?.takeIf { abs(particleGlowTime(ref.node, it.time()) - keyTime) <= TIMELINE_SNAP_SECONDS }
            // A particle glow curve holds at most 16 keys; replacing a key near this time is still
            // allowed at the limit, but adding a new one is refused.
            if (existingKey == null && ref.curve.keys().size >= 16) return false
            // Every key within one snap step (1/60 s) of the new time is dropped, not only the
            // nearest, so two keys never sit in the same frame.
            val nextKeys = ref.curve.keys()
                .filterNot { key ->
                    key == existingKey ||
                        abs(particleGlowTime(ref.node, key.time()) - keyTime) <= TIMELINE_SNAP_SECONDS
                } +
                NormalizedScalarCurve.Key(normalizedTime, storedValue)
            return updateParticleGlowCurve(ref, NormalizedScalarCurve(ref.curve.interpolation(), nextKeys))
        }
        selectedActionWeightCurve()?.let { curve ->
            val keyTime = snapTimelineTime(time, true)
            val keyValue = (value ?: selectedCurveKeyValue(keyTime) ?: 0f)
                .takeIf { abs(it) <= Float.MAX_VALUE } ?: return false
            val nextKeys = curve.resolvedKeys(timelineLength)
                .filterNot { abs(it.time.toFloat() - keyTime) <= TIMELINE_SNAP_SECONDS }
                .plus(ActionBlendCurveKey(keyTime.toDouble(), keyValue.coerceIn(0f, 1f).toDouble()))
                .sortedBy { it.time }
            updateSelectedActionWeightCurve(curve.withSyncedCurveKeys(timelineLength.toDouble(), nextKeys))
            markDirty()
            return true
        }

        val name = selectedCurveName ?: return false
        val key = curveKey(name)
        val curve = currentAnimation.bones[key] ?: return false
        val keyTime = snapTimelineTime(time, true)
        val keyValue = value ?: selectedCurveKeyValue(keyTime) ?: 0f
        // Rejects infinite and NaN values.
        if (!(abs(keyValue) <= Float.MAX_VALUE)) return false
        val scale = LinkedHashMap(curve.scale)
        // Only the scale channel is written, and the key nearest to the snapped time is replaced
        // rather than a second key being added beside it.
        nearestCurveKeyTime(curve.scale.keys, keyTime)?.let { nearestTime ->
            scale.remove(nearestTime)
        }
        scale[keyTime] = curveKeyFrame(keyValue)
        replaceCurveBone(key, curve.copy(scale = sortedKeyFrames(scale)))
        markDirty()
        return true
    }

    fun deleteSelectedCurveKeyAt(time: Float = scrubTime): Boolean {
        selectedParticleGlowCurve()?.let { ref ->
            val keyTime = nearestCurveKeyTime(particleGlowCurveKeyTimes(ref), clampTime(time)) ?: return false
            // The glow key is found again by its timeline time, because the nearest time came from
            // the converted key times and not from the keys themselves.
            val key = ref.curve.keys().minByOrNull { entry ->
                abs(particleGlowTime(ref.node, entry.time()) - keyTime)
            } ?: return false
            return updateParticleGlowCurve(ref, NormalizedScalarCurve(ref.curve.interpolation(), ref.curve.keys().filterNot { it == key }))
        }
        selectedActionWeightCurve()?.let { curve ->
            val keys = curve.resolvedKeys(timelineLength)
            // An action weight curve needs at least one key, so the last remaining key is never
            // removed.
            if (keys.size <= 1) return false
            val keyTime = nearestCurveKeyTime(keys.map { it.time.toFloat() }, clampTime(time))
                ?: return false
            // The key at the end of the timeline is never deleted, so the action weight curve
            // always keeps its closing key.
            if (abs(keyTime - timelineLength) <= TIMELINE_SNAP_SECONDS) return false
            val nextKeys = keys.filterNot { abs(it.time.toFloat() - keyTime) <= TIMELINE_SNAP_SECONDS }
            updateSelectedActionWeightCurve(curve.withSyncedCurveKeys(timelineLength.toDouble(), nextKeys))
            markDirty()
            return true
        }

        val name = selectedCurveName ?: return false
        val key = curveKey(name)
        val curve = currentAnimation.bones[key] ?: return false
        val keyTime = nearestCurveKeyTime(curve, clampTime(time)) ?: return false
        // Deleting removes the key from rotation, position and scale alike, so no channel keeps a
        // key at this time.
        replaceCurveBone(
            key,
            curve.copy(
                rotation = removeCurveKeyAt(curve.rotation, keyTime),
                position = removeCurveKeyAt(curve.position, keyTime),
                scale = removeCurveKeyAt(curve.scale, keyTime),
            ),
        )
        markDirty()
        return true
    }

    companion object {

        /**
         * One frame at 60 fps; keys closer together than this count as the same key.
         */
        private const val TIMELINE_SNAP_SECONDS = 1f / 60f
    }
}
