/*
 * Opens the animation editor from client code and routes server save results back to it. open
 * turns a model index, a pack and an optional remembered skill-editor selection into one preview
 * model, then shows the editor's timeline shell and can open a skill in it. applySaveResult passes
 * a payload to whichever editor is showing and echoes its message to the player.
 */
package cn.velvatec.ui.animation_editor

import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.model.ModelIndex
import cn.velvatec.npc.network.editor.animation.S2CAnimationEditorSaveResultPayload
import cn.velvatec.tools.storage.resource.LocalResourcePackRuntimeBridge
import cn.velvatec.ui.skill_editor.SkillEditorSelection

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
        skillId: String? = null,
        restoreSelection: Boolean = false,
    ): Boolean {
        // Returns false without touching the screen when the trimmed index does not parse; every
        // later step relies on the parsed index.
        val parsed = ModelIndex.parse(modelIndex.trim()) ?: return false
        val remembered = if (restoreSelection) SkillEditorSelection.rememberedModel() else null
        // The remembered pack replaces packId only when a model was actually remembered, so
        // restoreSelection with nothing remembered keeps the caller's pack.
        val targetPack = remembered?.let { SkillEditorSelection.pack } ?: packId
        val packModels = LocalResourcePackRuntimeBridge.modelsInPack(targetPack)
        val mc = Minecraft.getInstance()
        val currentScreen = mc.screen
        // Animation-only models can't be previewed directly, so fall back to the animated player model.
        val requested = remembered
            ?: parsed.takeIf { it.type != "animation" && (ModelDefaultHumanoid.isDefault(it) || ModelDefaultHumanoid.isGenericHumanoid(it) || it in packModels) }
            ?: ModelDefaultHumanoid.animatedPlayerIndex
        val targetModel = ModelDefaultHumanoid.playerModelForPack(requested, targetPack)
        val editor = AnimationEditorScreen(currentScreen, targetModel, animationName?.trim()?.takeIf { it.isNotBlank() }, targetPack, actionId?.trim()?.takeIf { it.isNotBlank() })
        // The shell must become the current screen before openSkill, because the skill is opened
        // through mc.screen and not through the local editor.
        mc.setScreen(editor.createTypedTimelineShell())
        if (skillId != null) {
            (mc.screen as? AnimationEditorShellScreen)?.openSkill(targetPack, skillId)
        }
        return true
    }

    /**
     * The payload's arguments are spread into the translatable component's varargs, in the order
     * the message key expects them.
     */
    fun translatedMessage(payload: S2CAnimationEditorSaveResultPayload): Component =
        Component.translatable(payload.messageKey, *payload.messageArgs.toTypedArray())

    fun applySaveResult(payload: S2CAnimationEditorSaveResultPayload) {
        val mc = Minecraft.getInstance()
        val screen = mc.screen
        // The payload reaches the editor whether it is shown directly or wrapped in the shell; if
        // neither is open, only the chat message below is shown.
        val editor = when (screen) {
            is AnimationEditorScreen -> screen
            is AnimationEditorShellScreen -> screen.editorOwner()
            else -> null
        }
        editor?.applySaveResult(payload)
        mc.player?.sendSystemMessage(translatedMessage(payload))
    }
}
