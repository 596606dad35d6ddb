package cn.velvatec.ui.blueprint

import net.minecraft.network.chat.Component

/**
 * Meets the editor owner contract by forwarding each member to a value given at construction, so
 * an owner can be built from lambdas instead of a dedicated class. It keeps no state of its own,
 * and every result comes straight from the supplied function.
 */
class SparkStateMachineEditorOwnerAdapter(
    override val title: Component,
    override val canvasHost: SparkAuthoringCanvasHost?,
    private val refreshAction: (SparkStateMachineEditorView) -> Unit,
    private val resetViewAction: () -> Unit,
    private val autoLayoutAction: () -> Unit,
    private val undoAction: () -> Unit,
    private val redoAction: () -> Unit,
    private val saveAction: () -> Unit,
    private val dirtyState: () -> Boolean,
    private val saveAndCloseAction: (() -> Unit) -> Unit,
    private val discardAndCloseAction: (() -> Unit) -> Unit,
    private val keyPressedAction: (Int, Int, Int) -> Boolean
) : SparkStateMachineEditorOwner {
    override fun refresh(view: SparkStateMachineEditorView) = refreshAction(view)

    override fun resetView() = resetViewAction()

    override fun autoLayout() = autoLayoutAction()

    override fun undo() = undoAction()

    override fun redo() = redoAction()

    override fun save() = saveAction()

    override fun isDirty(): Boolean = dirtyState()

    /**
     * onFinish is passed on unchanged. The supplied action decides whether and when it runs.
     */
    override fun saveAndClose(onFinish: () -> Unit) = saveAndCloseAction(onFinish)

    override fun discardAndClose(onFinish: () -> Unit) = discardAndCloseAction(onFinish)

    /**
     * The Boolean result is whatever the supplied lambda returns for the three key arguments.
     */
    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean =
        keyPressedAction(keyCode, scanCode, modifiers)
}
