/*
 * Sorts transitions highest priority first by comparing b against a; given priorities 3 and 7, 7
 * comes first.
 */
package cn.velvatec.state_tree.authoring

/**
 * 按优先级从高到低排列转换。
 */
class StateTreeScxmlAuthoringMapperLowerTransitionComparator : Comparator<StateTreeEditorTransition> {
    override fun compare(
        a: StateTreeEditorTransition,
        b: StateTreeEditorTransition,
    ): Int {
        return compareValues(b.priority, a.priority)
    }
}
