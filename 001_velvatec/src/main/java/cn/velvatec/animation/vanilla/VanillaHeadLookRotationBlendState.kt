/*
 * Blends a view rotation toward an animation rotation by a weight that is smoothed between ticks.
 * update stores each tick's sanitized weight and moves the last one into the previous slot. sample
 * interpolates between those two stored weights by partial tick. Both pass the weight to resolve,
 * which blends the two rotations as quaternions and converts the result back to the Euler angles
 * nearest a reference. After reset, the next update seeds both slots again.
 */
package cn.velvatec.animation.vanilla

import net.minecraft.world.phys.Vec3

internal class VanillaHeadLookRotationBlendState {
	private var initialized = false
	private var previousAnimationWeight = 0.0f
	private var currentAnimationWeight = 0.0f

	fun update(
		viewRotation: Vec3,
		animationRotation: Vec3,
		animationWeight: Float,
		referenceRotation: Vec3,
	): Vec3 {
		val weight = VanillaHeadLookRotationBlend.sanitizeWeight(animationWeight)
		// The first update sets both weights to the same value, so sampling does not ramp up from
		// zero.
		if (!initialized) {
			initialized = true
			previousAnimationWeight = weight
			currentAnimationWeight = weight
		} else {
			previousAnimationWeight = currentAnimationWeight
			currentAnimationWeight = weight
		}
		return resolve(viewRotation, animationRotation, weight, referenceRotation)
	}

	fun sample(
		viewRotation: Vec3,
		animationRotation: Vec3,
		animationWeight: Float,
		referenceRotation: Vec3,
		partialTick: Float,
	): Vec3 {
		val weight =
			if (!initialized) {
				// Before any update there is no stored history, so the passed weight is used
				// directly. Once initialized, this argument is ignored.
				VanillaHeadLookRotationBlend.sanitizeWeight(animationWeight)
			} else {
				// A non-finite partialTick falls back to the current weight. For example, previous
				// 0.2, current 0.6 and partialTick 0.5 give 0.4.
				val alpha = if (partialTick.isFinite()) partialTick.coerceIn(0.0f, 1.0f) else 1.0f
				previousAnimationWeight +
					(currentAnimationWeight - previousAnimationWeight) * alpha
			}
		return resolve(viewRotation, animationRotation, weight, referenceRotation)
	}

	fun reset() {
		initialized = false
		previousAnimationWeight = 0.0f
		currentAnimationWeight = 0.0f
	}

	private fun resolve(
		viewRotation: Vec3,
		animationRotation: Vec3,
		animationWeight: Float,
		referenceRotation: Vec3,
	): Vec3 {
		val blended =
			VanillaHeadLookRotationBlend.blendQuaternion(
				viewRotation = viewRotation,
				animationRotation = animationRotation,
				animationWeight = animationWeight,
			)
		return VanillaHeadLookRotationBlend.closestEquivalentEuler(
			orientation = blended,
			referenceRotation = referenceRotation,
		)
	}
}
