package cn.velvatec.animation_graph.debug

/**
 * Marks a debug hook that also wants to observe the pre-pose evaluation pass. Other hooks are
 * detached from the graph while that pass runs, so only the final evaluation reaches them.
 */
interface PrePoseObservableDebugHook : DebugHook
