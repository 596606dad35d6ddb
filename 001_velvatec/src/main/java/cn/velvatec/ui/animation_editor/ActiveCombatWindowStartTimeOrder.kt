/*
 * Orders notify nodes by a wrapped comparator first, and breaks only its ties by ascending start
 * time.
 */
package cn.velvatec.ui.animation_editor

private class ActiveCombatWindowStartTimeOrder(
    private val previous: Comparator<AnimationEditorNotifyNode>,
) : Comparator<AnimationEditorNotifyNode> {
    /**
     * A nonzero result from previous is returned unchanged.
     */
    override fun compare(a: AnimationEditorNotifyNode, b: AnimationEditorNotifyNode): Int =
        previous.compare(a, b).takeIf { it != 0 }
            ?: compareValues(a.startTime, b.startTime)
}
