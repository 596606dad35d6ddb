package cn.velvatec.ui.animation_editor.playback

import java.util.UUID

/*
 * Curve bones of a clip that drive what a notify spawns. Like every curve they are bones named
 * "_curve.<curve name>": "_curve.particle_system.<notify guid>" carries the speed of the notify's
 * particle system, "_curve.material_param.<notify guid>.<parameter>" one material parameter.
 */

const val PARTICLE_SYSTEM_BONE_PREFIX: String = "_curve.particle_system."

const val MATERIAL_PARAMETER_BONE_PREFIX: String = "_curve.material_param."

private const val CURVE_BONE_PREFIX: String = "_curve."

/** The notify a particle system bone belongs to, or null when the id is not one. */
fun notifyGuidForParticleScopeBone(boneId: String): UUID? = scopeNotifyGuid(boneId, PARTICLE_SYSTEM_BONE_PREFIX)

/** The notify a material parameter bone belongs to, or null when the id is not one. */
fun notifyGuidForMaterialScopeBone(boneId: String): UUID? = scopeNotifyGuid(boneId, MATERIAL_PARAMETER_BONE_PREFIX)

/** The speed curve's name of a particle system bone, or null when the id is not one. */
fun particleSpeedCurveNameForSystemBone(boneId: String): String? =
    boneId.takeIf { notifyGuidForParticleScopeBone(it) != null }?.removePrefix(CURVE_BONE_PREFIX)

/** The curve name of a material parameter bone: the bone id less the curve prefix. */
fun materialParamCurveNameForBone(boneId: String): String = boneId.removePrefix(CURVE_BONE_PREFIX)

private fun scopeNotifyGuid(boneId: String, prefix: String): UUID? {
    if (!boneId.startsWith(prefix)) return null
    val guid = boneId.removePrefix(prefix).substringBefore('.')
    // A malformed guid gives null instead of throwing.
    return runCatching { UUID.fromString(guid) }.getOrNull()
}
