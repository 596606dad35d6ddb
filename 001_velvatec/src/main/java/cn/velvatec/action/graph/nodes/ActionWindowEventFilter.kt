package cn.velvatec.action.graph.nodes

import cn.velvatec.action.runtime.playback.ActionWindowEvent

/**
 * Predicate that accepts only ActionWindowEvent instances and rejects null and every other type.
 */
object ActionWindowEventFilter : (Any?) -> Boolean {
    override fun invoke(value: Any?): Boolean = value is ActionWindowEvent
}
