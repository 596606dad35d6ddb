/*
 * Opens the animation editor for a model and passes server save results back to whichever editor
 * is showing. The open path parses the model index and checks that the pack is loaded, returning
 * false before any screen changes if either fails. It then picks a player model and builds an
 * AnimationEditorScreen wrapped in its typed timeline shell. It can also open a skill in that
 * shell. applySaveResult finds the editor behind the current screen and always echoes the result
 * to chat.
 */
package cn.velvatec.ui.animation_editor

import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.model.ModelIndex
import cn.velvatec.npc.network.editor.animation.S2CAnimationEditorSaveResultPayload
import cn.velvatec.tools.storage.pack.LocalPackAccess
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
        val model = ModelIndex.parse(modelIndex.trim()) ?: return false
        // With restoreSelection set, a remembered model from SkillEditorSelection replaces the
        // parsed one, and SkillEditorSelection.pack replaces packId.
        val remembered = if (restoreSelection) SkillEditorSelection.rememberedModel() else null
        val effectivePackId = if (remembered != null) SkillEditorSelection.pack else packId
        if (!LocalPackAccess.isLoaded(effectivePackId)) return false
        val packModels = LocalResourcePackRuntimeBridge.modelsInPack(effectivePackId)
        val minecraft = Minecraft.getInstance()
        // When called from inside a shell, the new editor reuses that shell's navigation parent so
        // closing it skips the shell being replaced.
        val parent = (minecraft.screen as? AnimationEditorShellScreen)?.navigationParentForEditor() ?: minecraft.screen
        // Animation-only or unknown models fall back to the animated player model.
        val requestedModel = remembered
            ?: if (model.type != "animation" && (ModelDefaultHumanoid.isDefault(model)
                || ModelDefaultHumanoid.isGenericHumanoid(model) || model in packModels)
            ) model else ModelDefaultHumanoid.animatedPlayerIndex
        val playerModel = ModelDefaultHumanoid.playerModelForPack(requestedModel, effectivePackId)
        // Blank or whitespace-only animation and action names become null after trimming.
        val editor = AnimationEditorScreen(parent, playerModel, animationName?.trim()?.takeIf { it.isNotBlank() }, effectivePackId, actionId?.trim()?.takeIf { it.isNotBlank() })
        minecraft.setScreen(editor.createTypedTimelineShell())
        // The skill is opened on the shell just installed by setScreen, using the packId argument.
        if (skillId != null) {
            (minecraft.screen as? AnimationEditorShellScreen)?.openSkill(packId, skillId)
        }
        return true
    }

    fun translatedMessage(payload: S2CAnimationEditorSaveResultPayload): Component {
        return Component.translatable(payload.messageKey, *payload.messageArgs.toTypedArray())
    }

    /**
     * Works whether the current screen is the legacy editor or the shell. With neither, only the
     * chat message is sent.
     */
    fun applySaveResult(payload: S2CAnimationEditorSaveResultPayload) {
        val minecraft = Minecraft.getInstance()
        val screen = minecraft.screen
        val editor = when (screen) {
            is AnimationEditorScreen -> screen
            is AnimationEditorShellScreen -> screen.editorOwner()
            else -> null
        }
        editor?.applySaveResult(payload)
        minecraft.player?.sendSystemMessage(translatedMessage(payload))
    }
}
