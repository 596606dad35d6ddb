/*
 * Orders notify nodes by ascending track index alone, leaving equal indices tied.
 */
package cn.velvatec.ui.animation_editor

private class ActiveCombatWindowTrackOrder : Comparator<AnimationEditorNotifyNode> {
    override fun compare(a: AnimationEditorNotifyNode, b: AnimationEditorNotifyNode): Int =
        compareValues(a.trackIndex, b.trackIndex)
}
