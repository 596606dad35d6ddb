/*
 * Gives the wrapped yaw from the lagging leg facing to the body.
 */
package cn.velvatec.animation_graph.input

import net.minecraft.util.Mth

fun resolveLegDirectionLagBoneYawDeg(legFacingYawDeg: Float, bodyYawDeg: Float): Float {
    return Mth.wrapDegrees(bodyYawDeg - legFacingYawDeg)
}
