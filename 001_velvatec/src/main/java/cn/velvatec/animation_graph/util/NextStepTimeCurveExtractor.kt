/*
 * Samples one foot bone's global position and rotation across an animation clip at a fixed rate.
 * It marks each sample as planted or not, using speed thresholds with hysteresis, and turns those
 * flags into the seconds left until the foot next plants. extract drives the steps in order:
 * buildSampleTimes, then sampleGlobalTransformAt for each time, then computeLockStates, then
 * computeNextStepTimeSeconds. One globalCache map is shared across all samples but is cleared
 * before each solve.
 */
package cn.velvatec.animation_graph.util

import cn.velvatec.animation.asset.AnimationClip
import cn.velvatec.animation.asset.AnimationLoop
import cn.velvatec.animation.ik.space.IkSpaceSolver
import cn.velvatec.animation.playback.data.AnimationPlaybackKeyData
import cn.velvatec.animation.sampling.AnimationKeyframeSampler
import cn.velvatec.animation.sampling.AnimationKeyframeValueResolver
import cn.velvatec.animation.sampling.AnimationNumericKeyframeValueResolver
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.model.origin.ModelOrigin
import cn.velvatec.model.origin.ModelOriginBone
import cn.velvatec.tools.util.math.toEuler
import cn.velvatec.tools.util.math.toVec3
import net.minecraft.world.phys.Vec3
import org.joml.Matrix4f
import org.joml.Quaterniond
import org.joml.Vector3f
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

object NextStepTimeCurveExtractor {

    /**
     * lockSpeed and unlockSpeed compare against world-position change per second. The angular
     * limits are in degrees and are converted to radians later. assumeLoop only applies when the
     * clip's loop mode is neither TRUE nor ONCE.
     */
    data class Config(
        val sampleRate: Float = 60f,
        val lockSpeed: Float = 0.06f,
        val unlockSpeed: Float = 0.12f,
        val lockAngularSpeedDeg: Float = 18f,
        val unlockAngularSpeedDeg: Float = 36f,
        val stableFramesRequired: Int = 2,
        val assumeLoop: Boolean = true,
    )

    /**
     * secondsRemaining is 0 while the foot is locked, and also when no later plant exists in a
     * non-looping clip.
     */
    data class Sample(
        val timeSec: Float,
        val secondsRemaining: Float,
    )

    fun extract(
        animation: AnimationClip,
        model: ModelOrigin,
        footBoneName: String,
        config: Config = Config(),
    ): List<Sample> {
        val length = animation.animationLength
        /**
         * A non-positive length returns before sampleRate is checked, so a bad rate goes
         * unreported for an empty clip.
         */
        if (length <= 0f) {
            return emptyList()
        }
        require(config.sampleRate > 0f) { "sampleRate must be > 0" }

        val times = buildSampleTimes(length, config.sampleRate)
        if (times.isEmpty()) {
            return emptyList()
        }

        val globals = ArrayList<Vec3>(times.size)
        val rotations = ArrayList<Quaterniond>(times.size)
        /**
         * The bone lookup happens after the times are built, and a missing bone throws rather than
         * returning empty.
         */
        val targetBone = model.getBone(footBoneName)
            ?: throw IllegalArgumentException("Model has no bone '$footBoneName'")
        val globalCache = LinkedHashMap<String, Matrix4f>()

        for (t in times) {
            val global = sampleGlobalTransformAt(animation, model, targetBone, t, globalCache)
            globals.add(global.position)
            rotations.add(eulerRadToQuaternion(global.rotation))
        }

        val locked = computeLockStates(times, globals, rotations, config)
        val computedLoop = when (animation.loop) {
            AnimationLoop.TRUE -> true
            AnimationLoop.ONCE -> false
            else -> config.assumeLoop
        }
        val nextStep = computeNextStepTimeSeconds(
            times = times,
            locked = locked,
            animLength = length,
            loop = computedLoop,
        )

        return times.indices.map { i ->
            Sample(
                timeSec = times[i],
                secondsRemaining = nextStep[i],
            )
        }
    }

    internal fun buildSampleTimes(animLength: Float, sampleRate: Float): FloatArray {
        // For example, length 0.5 at rate 3 gives ceil(1.5)=2 frames, so the times are 0, 0.333
        // and min(0.5, 0.667)=0.5. The last time is clamped so it never passes the clip length.
        val frameCount = ceil(animLength * sampleRate).toInt()
        if (frameCount <= 0) {
            return floatArrayOf(0f)
        }
        val arr = FloatArray(frameCount + 1)
        for (i in 0..frameCount) {
            arr[i] = min(animLength, i / sampleRate)
        }

        // Compact in place, dropping times that are not strictly increasing
        var uniqueCount = 1
        for (i in 1 until arr.size) {
            // Kept times must exceed the last kept time by more than 1e-6, so clamped duplicates
            // near the end are dropped.
            if (arr[i] > arr[uniqueCount - 1] + 1e-6f) {
                arr[uniqueCount] = arr[i]
                uniqueCount++
            }
        }
        return arr.copyOf(uniqueCount)
    }

    internal fun computeNextStepTimeSeconds(
        times: FloatArray,
        locked: BooleanArray,
        animLength: Float,
        loop: Boolean,
    ): FloatArray {
        require(times.size == locked.size) { "times and locked must have same length" }
        if (times.isEmpty()) {
            return FloatArray(0)
        }

        // Indices where the foot goes from unlocked to locked
        val plantTimes = IntArray(times.size)
        var plantCount = 0
        for (i in times.indices) {
            // At index 0 prev equals cur, so index 0 is never recorded here; the block below
            // handles that case.
            val prev = if (i == 0) locked[0] else locked[i - 1]
            val cur = locked[i]
            if (!prev && cur) {
                plantTimes[plantCount++] = i
            }
        }

        // A foot that starts locked counts as planted at index 0
        if (locked[0] && (plantCount == 0 || plantTimes[0] != 0)) {
            for (k in plantCount downTo 1) {
                plantTimes[k] = plantTimes[k - 1]
            }
            plantTimes[0] = 0
            plantCount++
        }

        val out = FloatArray(times.size)
        // If the foot never plants, every entry stays 0.
        if (plantCount == 0) {
            return out
        }

        var ptr = 0
        for (i in times.indices) {
            if (locked[i]) {
                out[i] = 0f
                continue
            }

            // ptr only moves forward and stops at the first plant strictly after i, so the whole
            // pass is linear.
            while (ptr < plantCount && plantTimes[ptr] <= i) {
                ptr++
            }

            if (ptr < plantCount) {
                // For example, at 60 Hz, i=10 (0.1667s) with the next plant at index 30 (0.5s)
                // gives 0.333.
                out[i] = max(0f, times[plantTimes[ptr]] - times[i])
            } else if (loop) {
                val firstPlant = times[plantTimes[0]]
                // Past the last plant, the count wraps to the first plant of the next cycle. With
                // length 1.0, first plant 0.2 and time 0.9, the result is 0.3.
                out[i] = max(0f, animLength - times[i] + firstPlant)
            } else {
                out[i] = 0f
            }
        }
        return out
    }

    private fun computeLockStates(
        times: FloatArray,
        globals: List<Vec3>,
        rotations: List<Quaterniond>,
        config: Config,
    ): BooleanArray {
        val locked = BooleanArray(times.size)
        if (times.size == 1) {
            // A single sample has no neighbour to measure speed against, so it is treated as
            // planted.
            locked[0] = true
            return locked
        }

        val angularLockThresholdRad = Math.toRadians(config.lockAngularSpeedDeg.toDouble()).toFloat()
        val angularUnlockThresholdRad = Math.toRadians(config.unlockAngularSpeedDeg.toDouble()).toFloat()

        var current = false
        var candidate: Boolean? = null
        var candidateStreak = 0

        for (i in times.indices) {
            // Sample 0 uses the forward difference to sample 1, so samples 0 and 1 get the same
            // speed.
            val dt = if (i == 0) {
                times[1] - times[0]
            } else {
                times[i] - times[i - 1]
            }
            // This stops division by zero when two times coincide.
            val safeDt = max(1e-6f, dt)

            val speed = if (i == 0) {
                (globals[1].subtract(globals[0]).length() / safeDt).toFloat()
            } else {
                (globals[i].subtract(globals[i - 1]).length() / safeDt).toFloat()
            }

            val angularSpeed = if (i == 0) {
                quaternionAngle(rotations[0], rotations[1]) / safeDt
            } else {
                quaternionAngle(rotations[i - 1], rotations[i]) / safeDt
            }

            // Hysteresis: separate thresholds for staying locked and for becoming locked
            val desired = if (current) {
                // Once locked, the foot stays locked until a threshold is exceeded. With the
                // defaults, a speed between 0.06 and 0.12 keeps whichever state is current.
                !(speed > config.unlockSpeed || angularSpeed > angularUnlockThresholdRad)
            } else {
                speed < config.lockSpeed && angularSpeed < angularLockThresholdRad
            }

            // A change of state needs stableFramesRequired consecutive samples that agree, and
            // values below 1 act as 1. The samples before the switch still record the old state.
            // Because the state starts unlocked, the default of 2 leaves locked[0] false even for
            // a foot that is still from the start.
            if (desired == current) {
                candidate = null
                candidateStreak = 0
            } else {
                if (candidate == desired) {
                    candidateStreak++
                } else {
                    candidate = desired
                    candidateStreak = 1
                }

                if (candidateStreak >= max(1, config.stableFramesRequired)) {
                    current = desired
                    candidate = null
                    candidateStreak = 0
                }
            }

            locked[i] = current
        }
        return locked
    }

    private fun sampleGlobalTransformAt(
        animation: AnimationClip,
        model: ModelOrigin,
        targetBone: ModelOriginBone,
        time: Float,
        globalCache: MutableMap<String, Matrix4f>,
    ): AnimationPlaybackKeyData {
        // Only the target bone and its ancestors get entries, collected from the bone up to the
        // root. A bone with no animation gets a default AnimationPlaybackKeyData.
        val localTransforms = linkedMapOf<String, AnimationPlaybackKeyData>()

        var cursor: ModelOriginBone? = targetBone
        while (cursor != null) {
            val boneAnimation = animation.bones[cursor.name]
            val data = if (boneAnimation == null) {
                AnimationPlaybackKeyData()
            } else {
                val rawPos = AnimationKeyframeSampler.sample(
                    boneAnimation.position,
                    time,
                    offlineResolver,
                    Vector3f(),
                )
                val rawRot = AnimationKeyframeSampler.sample(
                    boneAnimation.rotation,
                    time,
                    offlineResolver,
                    Vector3f(),
                )
                // Scale samples default to 1, while position and rotation default to zero vectors.
                val rawScale = AnimationKeyframeSampler.sample(
                    boneAnimation.scale,
                    time,
                    offlineResolver,
                    Vector3f(1f),
                )
                // Position and rotation go through the sampler's transforms, but scale is used
                // raw.
                val pos = AnimationKeyframeSampler.applyPositionTransform(rawPos)
                val rot = AnimationKeyframeSampler.applyRotationTransform(rawRot)
                AnimationPlaybackKeyData(
                    pos.toVec3(),
                    rot.toVec3(),
                    Vec3(rawScale.x.toDouble(), rawScale.y.toDouble(), rawScale.z.toDouble()),
                )
            }
            localTransforms[cursor.name] = data
            cursor = cursor.parent
        }

        val pose = PoseData(boneTransforms = localTransforms)
        // The pose is different for every sample time, so entries from earlier samples must not be
        // reused.
        globalCache.clear()
        val global = IkSpaceSolver.computeGlobalTransform(pose, targetBone.name, model, globalCache)
            ?: return AnimationPlaybackKeyData()

        return AnimationPlaybackKeyData(
            global.pivotPosition,
            toEuler(global.rotation).toVec3(),
            global.scale,
        )
    }

    private fun eulerRadToQuaternion(eulerRad: Vec3): Quaterniond {
        // Builds the quaternion with rotateZYX, passing the z, y and x angles of the Euler vector.
        return Quaterniond().rotateZYX(eulerRad.z, eulerRad.y, eulerRad.x)
    }

    private fun quaternionAngle(a: Quaterniond, b: Quaterniond): Float {
        // Taking the absolute dot product treats q and -q as the same rotation. For example,
        // identity against a 90° turn gives dot 0.707, and 2·acos(0.707) is π/2. The clamp guards
        // against rounding pushing the dot above 1.
        val dot = abs(a.w * b.w + a.x * b.x + a.y * b.y + a.z * b.z)
        val clamped = min(1.0, max(-1.0, dot))
        return (2.0 * acos(clamped)).toFloat()
    }

    /**
     * All three channels are sampled through this single numeric resolver.
     */
    private val offlineResolver: AnimationKeyframeValueResolver = AnimationNumericKeyframeValueResolver
}
