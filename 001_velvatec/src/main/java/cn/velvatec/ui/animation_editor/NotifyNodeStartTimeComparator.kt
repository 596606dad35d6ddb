/*
 * Orders notify nodes by ascending start time; nodes with equal start times compare as zero.
 */
package cn.velvatec.ui.animation_editor

private class NotifyNodeStartTimeComparator : Comparator<AnimationEditorNotifyNode> {
    override fun compare(a: AnimationEditorNotifyNode, b: AnimationEditorNotifyNode): Int {
        return compareValues(a.startTime, b.startTime)
    }
}
