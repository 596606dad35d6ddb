/*
 * Holds an optional pole target bone and angle, plus joint constraints keyed by string.
 */
package cn.velvatec.animation.ik.runtime

import cn.velvatec.animation.ik.solver.IkJointConstraint

data class IkComponentConfig(
    val poleTargetBoneName: String? = null,
    val poleAngleDegrees: Float? = null,
    val jointConstraints: Map<String, IkJointConstraint> = emptyMap()
)
