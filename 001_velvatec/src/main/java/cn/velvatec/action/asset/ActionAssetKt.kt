/*
 * Holds shared numeric limits: tolerances for comparing blend-curve weights and times, and the
 * allowed range of animation speed multipliers.
 */
@file:JvmName("ActionAssetKt")

package cn.velvatec.action.asset

private const val ACTION_BLEND_CURVE_WEIGHT_EPSILON = 0.000001

private const val ACTION_BLEND_CURVE_TIME_EPSILON = 0.000000001

private const val ACTION_BLEND_CURVE_RECONCILE_EPSILON = 0.00001

/**
 * Speeds span 0.1 to 10.0, a hundredfold range.
 */
const val MIN_ACTION_ANIMATION_SPEED: Double = 0.1

const val MAX_ACTION_ANIMATION_SPEED: Double = 10.0
