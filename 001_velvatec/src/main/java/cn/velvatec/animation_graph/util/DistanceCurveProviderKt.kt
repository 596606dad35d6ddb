/*
 * Chooses the bone a distance curve is measured from. Names other than root are only mapped
 * through the model; root starts a search.
 */
@file:JvmName("DistanceCurveProviderKt")

package cn.velvatec.animation_graph.util

import cn.velvatec.animation.asset.AnimationClip
import cn.velvatec.model.origin.ModelOrigin

internal fun resolveDistanceCurveRootBoneName(
    modelOrigin: ModelOrigin,
    animation: AnimationClip,
    rootBoneName: String
): String {
    if (rootBoneName != "root") {
        return modelOrigin.findBoneName(rootBoneName) ?: rootBoneName
    }

    val motionRoot = modelOrigin.findBoneName("motion_root")
    val rotationRoot = modelOrigin.findBoneName("rotation_root")
    // Order for root: motion_root if the model also has rotation_root and the clip animates it,
    // then rootMotion, then the model's root, then a case-insensitive clip bone such as Root.
    if (motionRoot != null && rotationRoot != null && motionRoot in animation.bones) {
        return motionRoot
    }

    val rootMotion = modelOrigin.findBoneName("rootMotion")
    if (rootMotion != null && rootMotion in animation.bones) {
        return rootMotion
    }

    return modelOrigin.findBoneName(rootBoneName)
        ?: animation.bones.keys.firstOrNull { it.equals(rootBoneName, ignoreCase = true) }
        ?: rootBoneName
}
