package cn.velvatec.ui.animation_editor

/**
 * Orders notify nodes by startTime ascending; non-node elements throw ClassCastException.
 */
private class NotifyNodeStartTimeComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as AnimationEditorNotifyNode).startTime, (b as AnimationEditorNotifyNode).startTime)
}
