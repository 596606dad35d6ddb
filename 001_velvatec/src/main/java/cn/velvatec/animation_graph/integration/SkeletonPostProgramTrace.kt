package cn.velvatec.animation_graph.integration

/** Trace of the skeleton after the post-graph programs ran. */
class SkeletonPostProgramTrace
