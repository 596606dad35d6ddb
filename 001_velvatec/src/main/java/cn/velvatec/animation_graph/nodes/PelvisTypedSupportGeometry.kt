/*
 * Holds support geometry reduced to grounded contacts and normals keyed by normalized effector id.
 * It also keeps the stability text and whether the pelvis may move vertically.
 */
package cn.velvatec.animation_graph.nodes

import net.minecraft.world.phys.Vec3

internal data class PelvisTypedSupportGeometry(
    val groundedEffectorIds: Set<String>,
    val contactByEffectorId: Map<String, Vec3>,
    val normalByEffectorId: Map<String, Vec3>,
    val stabilityState: String,
    val stabilityReason: String,
    val allowsPelvisVerticalOffset: Boolean
)
