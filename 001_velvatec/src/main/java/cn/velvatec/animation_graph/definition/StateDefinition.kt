package cn.velvatec.animation_graph.definition

import net.minecraft.resources.ResourceLocation

/**
 * One state of a state machine. Its pose comes from its own graph [poseGraphId], or else from the
 * machine node's input port [posePortName]. A conduit has no pose; it only routes transitions.
 */
data class StateDefinition(
    val id: String,
    val poseGraphId: ResourceLocation? = null,
    val posePortName: String = "",
    val isConduit: Boolean = false,
    val subStateMachineId: String? = null,
    /** Tag of the state's clip, used to read its remaining time. */
    val animTag: String? = null,
    val onEnterEvents: List<StateEventDefinition> = emptyList(),
    val onExitEvents: List<StateEventDefinition> = emptyList(),
    val playRate: Float? = null,
    val alwaysResetOnEntry: Boolean = false,
    /** For a conduit: the rule that must hold before any transition through it is taken. */
    val entryRule: TransitionRule? = null,
    val isResult: Boolean? = null
)
