/*
 * Per-bone collision shapes compiled for one model, plus source counts and whether limits dropped
 * any cubes.
 */
package cn.velvatec.physics.model

import cn.velvatec.model.ModelIndex

data class PhysicsModelCollisionSpec(
    val modelIndex: ModelIndex,
    val bones: List<PhysicsModelBoneCollisionSpec>,
    val totalCubeCount: Int,
    val sourceBoneCount: Int,
    val sourceCubeCount: Int,
    val truncated: Boolean
)
