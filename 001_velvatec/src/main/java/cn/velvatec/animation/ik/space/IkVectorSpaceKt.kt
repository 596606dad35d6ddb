/*
 * Keeps IkVectorSpace usable here as a deprecated internal alias of SpaceConversion.IkVectorSpace.
 */
package cn.velvatec.animation.ik.space

import cn.velvatec.tools.util.math.SpaceConversion

@Deprecated(
    "Use SpaceConversion.IkVectorSpace instead",
    ReplaceWith("SpaceConversion.IkVectorSpace", "cn.velvatec.tools.util.math.SpaceConversion")
)
internal typealias IkVectorSpace = SpaceConversion.IkVectorSpace
