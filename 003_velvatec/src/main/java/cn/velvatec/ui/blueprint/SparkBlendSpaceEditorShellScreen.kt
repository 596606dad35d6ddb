/*
 * Hosts the blend-space editor in a Minecraft screen, built the same way as the state machine
 * shell. The window factory creates a SparkBlendSpaceEditor, and Esc and the inventory key do not
 * close the ModularUI. The host is attached after base init and detached before base removal. Key
 * handling adds an editor priority step ahead of the base screen.
 */
package cn.velvatec.ui.blueprint

import cn.velvatec.ui.documentation.PlayerGuide
import com.lowdragmc.lowdraglib2.editor.ui.EditorWindow
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI
import com.lowdragmc.lowdraglib2.gui.ui.UI
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

class SparkBlendSpaceEditorShellScreen private constructor(
  private val parent: Screen?,
  private val editorWindow: EditorWindow,
) : ModularUIScreen(
  ModularUI(
    UI.of(
      editorWindow,
      MODERN_LSS,
      SPARK_AUTHORING_LSS,
      SPARK_DIALOG_LSS,
    )
  )
    .shouldCloseOnEsc(false)
    .shouldCloseOnKeyInventory(false),
  Component.empty(),
) {
  /**
   * The cast relies on the factory in the public constructor having created this editor type.
   */
  private val editor = editorWindow.currentEditor as SparkBlendSpaceEditor

  constructor(parent: Screen?, owner: SparkBlendSpaceEditorOwner) : this(
    parent,
    EditorWindow.open(SparkBlendSpaceEditor.WINDOW_ID) { SparkBlendSpaceEditor(owner) },
  )

  override fun init() {
    super.init()
    editor.attachHost()
  }

  /**
   * Keys go to the guide, then editor priority keys, then the base screen, then the editor's
   * general handler; the first to return true stops the chain.
   */
  override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
    if (PlayerGuide.handleKey(this, keyCode)) return true
    // Priority keys reach the editor before the ModularUI widgets can consume them.
    if (editor.handlePriorityKey(keyCode)) return true
    if (super.keyPressed(keyCode, scanCode, modifiers)) return true
    return editor.keyPressed(keyCode, scanCode, modifiers)
  }

  override fun isPauseScreen(): Boolean = false

  override fun onClose() {
    // Closing only swaps back to the parent screen, which may be null.
    minecraft?.setScreen(parent)
  }

  override fun removed() {
    editor.detachHost()
    super.removed()
  }
}
