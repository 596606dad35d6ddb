/*
 * Pairs a named Caliko FABRIK 3D chain with optional per-component settings.
 */
package cn.velvatec.animation.ik.runtime

import au.edu.federation.caliko.FabrikChain3D

data class IkComponent(
    val name: String,
    val chain: FabrikChain3D,
    val config: IkComponentConfig? = null
)
