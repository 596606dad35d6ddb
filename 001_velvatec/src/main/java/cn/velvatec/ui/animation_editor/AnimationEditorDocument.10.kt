package cn.velvatec.ui.animation_editor

import cn.velvatec.action.asset.ActionBlendCurveKey
import cn.velvatec.animation.asset.AnimationClip
import cn.velvatec.effect.particle.api.NormalizedScalarCurve
import kotlin.math.abs

class AnimationEditorDocument {
    private lateinit var currentAnimation: AnimationClip

    private var selectedCurveName: String? = null

    private var scrubTime = 0f
    // Key times closer than one 60 fps frame (0.016666668) count as the same key.
    fun moveSelectedCurveKey(fromTime: Float, toTime: Float, value: Float? = null): Boolean {
        selectedParticleGlowCurve()?.let { ref ->
            val keyTimes = particleGlowCurveKeyTimes(ref)
            val time = nearestCurveKeyTime(keyTimes, clampTime(fromTime)) ?: return false
            // The stored key is looked up again by its mapped timeline time, because the stored
            // curve keeps normalized times and the nearest display time may not match one exactly.
            val storedKey = ref.curve.keys().minByOrNull { abs(particleGlowTime(ref.node, it.time()) - time) }
                ?.takeIf { abs(particleGlowTime(ref.node, it.time()) - time) <= 0.016666668f }
                ?: return false
            val targetTime = particleGlowSnappedTime(ref.node, toTime)
            // When the glow intensity is at or near zero the requested value is ignored and the
            // stored value is kept, since a display value cannot be mapped back to a stored one.
            val scalar = value
                ?.takeUnless { particleGlowCurveIntensity(ref) <= 0.0001f }
                ?.let { particleGlowStoredValue(ref, it) ?: return false }
                ?: storedKey.value()
            // A move that changes neither time by more than one frame nor value by more than
            // 0.0001 is reported as no edit.
            if (abs(time - targetTime) <= 0.016666668f && abs(storedKey.value() - scalar) <= 0.0001f) return false
            // The moved key and any key already within one frame of the target are dropped, so the
            // target time holds exactly one key.
            val keys = ref.curve.keys().filterNot { key ->
                key == storedKey ||
                    abs(particleGlowTime(ref.node, key.time()) - targetTime) <= 0.016666668f
            }.toMutableList()
            keys.add(NormalizedScalarCurve.Key(particleGlowNormalizedTime(ref.node, targetTime), scalar))
            if (!updateParticleGlowCurve(ref, NormalizedScalarCurve(ref.curve.interpolation(), keys))) return false
            scrubTo(targetTime)
            return true
        }
        selectedActionWeightCurve()?.let { config ->
            val keys = config.resolvedKeys(timelineLength)
            val time = nearestCurveKeyTime(keys.map { it.time.toFloat() }, clampTime(fromTime)) ?: return false
            val key = keys.firstOrNull { abs(it.time.toFloat() - time) <= 0.016666668f } ?: return false
            // A key at the end of the timeline stays pinned there with weight 0, whatever time or
            // value is requested.
            val boundary = abs(time - timelineLength) <= 0.016666668f
            val targetTime = if (boundary) timelineLength else snapTimelineTime(toTime, true)
            val scalar = when {
                boundary -> 0f
                else -> (value ?: key.weight.toFloat()).takeIf { it.isFinite() }?.coerceIn(0f, 1f) ?: return false
            }
            if (
                abs(time - targetTime) <= 0.016666668f &&
                abs(key.weight.toFloat() - scalar) <= 0.0001f
            ) return false
            val updatedKeys = keys.filterNot {
                abs(it.time.toFloat() - time) <= 0.016666668f ||
                    abs(it.time.toFloat() - targetTime) <= 0.016666668f
            } + ActionBlendCurveKey(targetTime.toDouble(), scalar.toDouble())
            updateSelectedActionWeightCurve(config.withSyncedCurveKeys(timelineLength, updatedKeys.sortedBy { it.time.toFloat() }))
            scrubTo(targetTime)
            markDirty()
            return true
        }
        // Neither a particle glow curve nor an action weight curve is selected, so the edit goes
        // to the named bone curve, whose values are held in the bone's scale keys.
        val curveName = selectedCurveName ?: return false
        val key = curveKey(curveName)
        val bone = currentAnimation.bones[key] ?: return false
        val time = nearestCurveKeyTime(bone, clampTime(fromTime)) ?: return false
        val targetTime = snapTimelineTime(toTime, true)
        val oldValue = bone.curveScalarAt(time) ?: return false
        val scalar = value ?: oldValue
        if (!scalar.isFinite()) return false
        val valueChanged = abs(oldValue - scalar) > 0.0001f
        val timeChanged = abs(time - targetTime) > 0.016666668f
        if (!valueChanged && !timeChanged) return false

        // The key is cleared from rotation and position too, at both the old and the new time, so
        // no channel keeps a key where the scalar key used to be.
        val rotation = removeCurveKeyAt(removeCurveKeyAt(bone.rotation, time), targetTime)
        val position = removeCurveKeyAt(removeCurveKeyAt(bone.position, time), targetTime)
        val scale = removeCurveKeyAt(removeCurveKeyAt(bone.scale, time), targetTime)
        // Any scale key still near the target is removed before the new one is written, which
        // keeps the keys one per time.
        nearestCurveKeyTime(scale.keys, targetTime)?.let { scale.remove(it) }
        scale[targetTime] = curveKeyFrame(scalar)
        replaceCurveBone(key, bone.copy(rotation = rotation, position = position, scale = sortedKeyFrames(scale)))
        scrubTo(targetTime)
        markDirty()
        return true
    }

    fun selectedCurveClipboardKeys(): List<AnimationEditorCurveClipboardKey> {
        val bone = selectedCurveBone() ?: return emptyList()
        return curveKeyTimes(bone).mapNotNull { time ->
            bone.curveScalarAt(time)?.let { value ->
                AnimationEditorCurveClipboardKey(time, value)
            }
        }
    }

    fun pasteCurveKeysDisabledReason(
        keys: List<AnimationEditorCurveClipboardKey>,
        time: Float = scrubTime
    ): String? {
        if (selectedCurveName == null) return aeText("paste.curve.select_first")
        if (selectedCurveBone() == null) return aeText("paste.curve.unavailable")
        if (!time.isFinite()) return aeText("paste.time_invalid")
        // Clipboard keys with a non-finite time or value are ignored; the earliest remaining key
        // lines up with the paste time.
        val finiteKeys = keys.filter { it.time.isFinite() && it.value.isFinite() }.sortedBy { it.time }
        if (finiteKeys.isEmpty()) {
            return aeText("paste.curve.empty_clipboard")
        }
        val end = currentAnimation.animationLength.coerceAtLeast(0f)
        val first = time
        val source = finiteKeys.first().time
        // For example, keys at 1.0 and 1.5 pasted at 2.0 land at 2.0 and 2.5, and both must fall
        // within 0..animationLength or nothing is pasted.
        val allKeysPastable = finiteKeys.all { key ->
            val targetTime = first + (key.time - source)
            targetTime.isFinite() && targetTime >= 0f && targetTime <= end
        }
        if (!allKeysPastable) return aeText("paste.curve.outside_length")
        return null
    }

    fun pasteCurveKeysAt(keys: List<AnimationEditorCurveClipboardKey>, time: Float = scrubTime): Int {
        // The same checks as the disabled reason run first, so a paste is applied in full or not
        // at all.
        if (pasteCurveKeysDisabledReason(keys, time) != null) return 0
        val curveName = selectedCurveName ?: return 0
        val key = curveKey(curveName)
        val bone = currentAnimation.bones[key] ?: return 0
        val sourceKeys = keys.filter { it.time.isFinite() && it.value.isFinite() }.sortedBy { it.time }
        val baseTime = time
        val sourceStart = sourceKeys.first().time
        val targetKeys = linkedMapOf<Float, Float>()
        sourceKeys.forEach { item ->
            val targetTime = snapTimelineTime(baseTime + (item.time - sourceStart), true)
            // Keys that snap onto the same frame collapse into one entry, with the later source
            // key's value winning, and the returned count reflects that.
            targetKeys[targetTime] = item.value
        }
        val scale = LinkedHashMap(bone.scale)
        targetKeys.forEach { (targetTime, value) ->
            nearestCurveKeyTime(scale.keys, targetTime)?.let { scale.remove(it) }
            scale[targetTime] = curveKeyFrame(value)
        }
        replaceCurveBone(key, bone.copy(scale = sortedKeyFrames(scale)))
        markDirty()
        return targetKeys.size
    }

    fun stopEditingSelectedCurves(): Boolean {
        selectedCurveName ?: return false
        clearCurveSelection()
        return true
    }

}
