package cn.velvatec.animation_graph.data

import net.minecraft.world.phys.Vec3

/** A place the feet or body could go, with the surface there and the score it got. */
data class CandidateData(
    val target: Vec3,
    val surface: SurfaceHitData? = null,
    val score: Float = 0.0f,
    val reason: String = "",
    val walkable: Boolean = true,
    val clearance: Boolean = true,
    val heightDelta: Double = 0.0,
    /** Identifies the candidate across frames; equal places give equal signatures. */
    val signature: String = "",
    val metadata: Map<String, Any?> = emptyMap()
)
