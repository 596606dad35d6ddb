package cn.velvatec.animation_graph.integration

/** Tracker of the real animation time of a graph state (compensates slowdown teleports). */
class StateTimeTracker
