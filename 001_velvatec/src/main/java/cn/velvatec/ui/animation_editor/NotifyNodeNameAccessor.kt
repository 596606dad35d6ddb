/*
 * Gets and sets a notify node's name directly, with no check on the value.
 */
package cn.velvatec.ui.animation_editor

private object NotifyNodeNameAccessor {
    fun get(node: AnimationEditorNotifyNode): String = node.name
    fun set(node: AnimationEditorNotifyNode, value: String) {
        node.name = value
    }
}
