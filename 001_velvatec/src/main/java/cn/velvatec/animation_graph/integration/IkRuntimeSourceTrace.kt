package cn.velvatec.animation_graph.integration

/** Trace of where the IK runtime took its inputs from. */
class IkRuntimeSourceTrace
