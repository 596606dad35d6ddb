/*
 * Reads a notify node's action-section flag through a plain getter.
 */
package cn.velvatec.ui.animation_editor

private object ActionSectionFlagAccessor {
    fun get(node: AnimationEditorNotifyNode): Boolean = node.isActionSection
}
