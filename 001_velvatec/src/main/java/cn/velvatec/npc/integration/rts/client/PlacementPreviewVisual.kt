/*
 * Holds one preview frame as a value: its stage, its target position and its scale.
 */
package cn.velvatec.npc.integration.rts.client

import net.minecraft.world.phys.Vec3

data class PlacementPreviewVisual(
    val kind: PlacementPreviewKind,
    val target: Vec3?,
    val scale: Float
)
