package cn.velvatec.physics.query

/**
 * An immutable rotation in x, y, z, w order, the same order as jme's Quaternion.
 */
data class PhysicsQueryQuaternion(val x: Float, val y: Float, val z: Float, val w: Float)
