/*
 * Client-side entry point that opens the animation editor and passes server save results back to
 * it. `open` parses the model index, trims the optional names, and replaces the current screen
 * with the editor's timeline shell, handing the previous screen to the editor. `applySaveResult`
 * finds the editor whether it is shown directly or inside its shell, and gives it the payload. It
 * then sends the translated message to the player.
 */
package cn.velvatec.ui.animation_editor

import cn.velvatec.model.ModelIndex
import cn.velvatec.npc.network.editor.animation.S2CAnimationEditorSaveResultPayload
import net.minecraft.client.Minecraft
import net.minecraft.network.chat.Component

object AnimationEditorClientDriver {
    @JvmStatic
    @JvmOverloads
    fun open(
        modelIndex: String,
        animationName: String? = null,
        packId: String = "default",
        actionId: String? = null,
    ): Boolean {
        // If the index cannot be parsed, this returns false before any screen is changed.
        val index = ModelIndex.parse(modelIndex.trim()) ?: return false
        val screen = Minecraft.getInstance()
        val currentScreen = screen.screen
        // Names that are blank after trimming become null. The action id on the next line gets the
        // same treatment.
        val name = animationName?.trim()?.takeIf { it.isNotBlank() }
        val action = actionId?.trim()?.takeIf { it.isNotBlank() }
        val editorScreen = AnimationEditorScreen(currentScreen, index, name, packId, action)
        screen.setScreen(editorScreen.createTypedTimelineShell())
        return true
    }

    fun translatedMessage(payload: S2CAnimationEditorSaveResultPayload): Component {
        return Component.translatable(payload.messageKey, *payload.messageArgs.toTypedArray())
    }

    fun applySaveResult(payload: S2CAnimationEditorSaveResultPayload) {
        val minecraft = Minecraft.getInstance()
        val owner = when (val screen = minecraft.screen) {
            is AnimationEditorScreen -> screen
            is AnimationEditorShellScreen -> screen.editorOwner()
            else -> null
        }
        // When neither editor screen is showing, there is no owner and nothing is updated.
        owner?.applySaveResult(payload)
        // This still runs when no editor is open, as long as a player exists, so the outcome is
        // always reported.
        minecraft.player?.sendSystemMessage(translatedMessage(payload))
    }
}
