/*
 * Implements the owner contract by forwarding each member to a lambda given at construction, so a
 * caller can build an owner from closures without subclassing. Title, context and canvas host are
 * fixed values. The onFinish and onFailed pair passed to applyAndReturn is forwarded unchanged,
 * which leaves the supplied action to decide when, and whether, either callback runs.
 */
package cn.velvatec.ui.blueprint

import net.minecraft.network.chat.Component

internal class SparkBlendSpaceEditorOwnerAdapter(
    override val title: Component,
    override val context: Component,
    override val canvasHost: SparkAuthoringCanvasHost?,
    private val refreshAction: (SparkBlendSpaceEditorView) -> Unit,
    private val addBlendSpaceAction: () -> Unit,
    private val deleteBlendSpaceAction: () -> Unit,
    private val applyAction: () -> Unit,
    private val applyAndReturnAction: (() -> Unit, () -> Unit) -> Unit,
    private val keyPressedAction: (Int, Int, Int) -> Boolean,
) : SparkBlendSpaceEditorOwner {
    override fun refresh(view: SparkBlendSpaceEditorView) = refreshAction(view)

    override fun addBlendSpace() = addBlendSpaceAction()

    override fun deleteBlendSpace() = deleteBlendSpaceAction()

    override fun apply() = applyAction()

    override fun applyAndReturn(onFinish: () -> Unit, onFailed: () -> Unit) {
        applyAndReturnAction(onFinish, onFailed)
    }

    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean =
        keyPressedAction(keyCode, scanCode, modifiers)
}
