/*
 * Contract the blend-space editor uses to read its title, context and canvas host, and to hand off
 * edits, applying, saving on exit and key input.
 */
package cn.velvatec.ui.blueprint

import net.minecraft.network.chat.Component

interface SparkBlendSpaceEditorOwner {
    val title: Component
    val context: Component
    val canvasHost: SparkAuthoringCanvasHost?

    fun refresh(view: SparkBlendSpaceEditorView)

    fun addBlendSpace()

    fun deleteBlendSpace()

    fun apply()

    fun applyAndReturn(onFinish: () -> Unit, onFailed: () -> Unit)

    fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean
}
