package cn.velvatec.ui.blueprint

import net.minecraft.network.chat.Component

/**
 * States what a state machine editor view needs from whatever drives it: a title, an optional
 * canvas host, toolbar actions, a dirty check, close paths that take a completion callback, and
 * key handling.
 */
interface SparkStateMachineEditorOwner {
    val title: Component
    val canvasHost: SparkAuthoringCanvasHost?

    fun refresh(view: SparkStateMachineEditorView)
    fun resetView()
    fun autoLayout()
    fun undo()
    fun redo()
    fun save()
    fun isDirty(): Boolean
    fun saveAndClose(onFinish: () -> Unit)
    fun discardAndClose(onFinish: () -> Unit)
    fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean
}
