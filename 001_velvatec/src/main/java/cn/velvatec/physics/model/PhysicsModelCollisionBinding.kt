package cn.velvatec.physics.model

import cn.velvatec.animation.AnimationAnimatable
import cn.velvatec.model.ModelIndex
import cn.velvatec.physics.PhysicsHost

/**
 * Association between one animation object and its physical bone bodies.
 *
 * @property generation Generation of the [animatable] this binding belongs to.
 * @property animatable Owner whose skeleton drives the bodies.
 * @property owner Physics host the bodies belong to.
 * @property modelIndex Model metadata used for the bodies.
 * @property bodies Generated bodies paired with source bone names.
 */
data class PhysicsModelCollisionBinding(
    val generation: Long,
    val animatable: AnimationAnimatable<*>,
    val owner: PhysicsHost,
    val modelIndex: ModelIndex,
    val bodies: List<PhysicsModelCollisionBody>
)
