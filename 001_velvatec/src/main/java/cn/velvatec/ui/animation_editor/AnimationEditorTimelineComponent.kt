/*
 * Declares the contract that the animation editor timeline needs from the screen that owns it. The
 * class itself holds nothing; its controllers reach all editor state and services through Host.
 * That includes the document and its tab, the modifier-key flags, the inline rename targets,
 * status and focus handling, menus, tooltips, curve-key commands, and the helpers for measuring
 * and drawing text.
 */
package cn.velvatec.ui.animation_editor

import net.minecraft.client.gui.GuiGraphics
import java.util.UUID

/** The timeline of the animation editor; its controllers reach the editor through [Host]. */
internal class AnimationEditorTimelineComponent {
    /**
     * What the timeline's controllers may reach in the editor that owns them: the document and its
     * tab, the modifier keys, inline rename state, status, focus, menus, tooltips, curve commands
     * and the text and drawing helpers.
     */
    interface Host {
        val document: AnimationEditorDocument
        val documentTab: DocumentTab
        /**
         * The track index and the node GUID are nullable, so callers have to handle the case where
         * no rename target is set.
         */
        val inlineTrackRenameIndex: Int?
        val inlineNodeRenameGuid: UUID?
        val controlDown: Boolean
        /**
         * The modifier flags are read as properties, so controllers see the key state at the
         * moment they query it.
         */
        val shiftDown: Boolean
        val altDown: Boolean

        fun documentContentRect(rect: Rect): Rect
        fun openContextMenu(menu: ContextMenu)
        fun addButton(rect: Rect, tooltip: String, action: () -> Unit)
        /**
         * The button and the selector take the same arguments, including the click action, and
         * both return an Int.
         */
        fun tinyButton(
            graphics: GuiGraphics,
            x: Int,
            y: Int,
            text: String,
            mouseX: Int,
            mouseY: Int,
            enabled: Boolean,
            tooltip: String,
            action: () -> Unit,
        ): Int
        fun tinySelector(
            graphics: GuiGraphics,
            x: Int,
            y: Int,
            text: String,
            mouseX: Int,
            mouseY: Int,
            enabled: Boolean,
            tooltip: String,
            action: () -> Unit,
        ): Int
        /**
         * An action window drag starts from a node GUID, a display name and the pointer position
         * in Double coordinates.
         */
        fun beginActionWindowDrag(nodeGuid: UUID, displayName: String, mouseX: Double, mouseY: Double)
        fun cancelNotificationDrag()
        fun showTimelineDocumentTab()
        fun showSelectionDetails()
        fun openSelectionDetails()
        fun openNotifySubGraph(nodeGuid: UUID): Boolean
        fun showStatus(message: String)
        fun clearFieldFocus()
        fun clearFieldSelectionKey()
        fun startInlineRenameForSelection(): Boolean
        /**
         * Callers that leave out useSelectedCurve get true.
         */
        fun openCurveContext(x: Int, y: Int, useSelectedCurve: Boolean = true)
        fun setHoverTooltip(value: String)
        fun offerHoverTooltip(value: String)
        fun setCurveKeyFromUi()
        fun deleteCurveKeyFromUi()
        fun createCurveFromUi()
        fun formatFloat(value: Float): String
        /**
         * The scaled text helpers take a scale factor. The plain UI variants have no scale.
         */
        fun drawScaledString(graphics: GuiGraphics, text: String, x: Int, y: Int, color: Int, scale: Float, shadow: Boolean)
        fun drawUiString(graphics: GuiGraphics, text: String, x: Int, y: Int, color: Int, shadow: Boolean)
        fun fitScaledText(value: String, maxWidth: Int, scale: Float): String
        fun fitText(value: String, maxWidth: Int): String
        fun scaledTextWidth(text: String, scale: Float): Int
        fun scaledLineHeight(scale: Float): Int
        fun border(graphics: GuiGraphics, rect: Rect, color: Int)
        fun setTooltip(value: String)
    }
}
