package cn.velvatec.animation_graph.debug

/** Something the graph debugger reports to its listeners. */
interface DebugEvent
