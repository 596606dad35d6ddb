package cn.velvatec.animation_graph.definition

import net.minecraft.resources.ResourceLocation

/** A transition from one state to another, taken when its [rule] holds; higher [priority] wins. */
data class TransitionDefinition(
    val id: String,
    val fromStateId: String,
    val toStateId: String,
    val priority: Int = 0,
    val rule: TransitionRule = TransitionRule.Always,
    val blendMode: TransitionBlendMode = TransitionBlendMode.LINEAR,
    /** Blend time in seconds. */
    val duration: Float = 0.2f,
    val logicType: TransitionLogicType = TransitionLogicType.STANDARD,
    val rootMotionSource: TransitionRootMotionSource = TransitionRootMotionSource.BLEND,
    val customAlphaParam: String? = null,
    val blendProfileId: String? = null,
    val customTransitionGraphId: ResourceLocation? = null,
    val customPoseGraphId: ResourceLocation? = null,
    val switchMode: StateTransitionSwitchMode = StateTransitionSwitchMode.NATURAL,
    val switchAtTime: Float? = null
)
