/*
 * Sorts transitions highest priority first. Equal priorities compare as zero, so the sort decides
 * their order.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.definition.TransitionDefinition

/**
 * 按优先级从高到低排序转换规则。
 */
internal class TransitionPriorityComparator : Comparator<TransitionDefinition> {
    override fun compare(a: TransitionDefinition, b: TransitionDefinition): Int {
        // The operands are reversed: with a=5 and b=2, 2.compareTo(5) is negative, so 5 sorts
        // first.
        return b.priority.compareTo(a.priority)
    }
}
