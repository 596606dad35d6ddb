/*
 * Runs a development-only UI scenario that checks that workspace pack type labels and tag editor
 * text come out localized. Two fresh packs are created with clashing board titles in pack.json,
 * and then the workspace shell is opened on them. The scenario checks that each pack's type rows
 * show the translated built-in names. It then opens the animation editor on the first pack's
 * action to check the localized tag rules, the tag picker and the empty tag search text. Steps run
 * in the order they are added to the builder, and the x and y refs carry coordinates from each
 * press step to its matching release step.
 */
package cn.velvatec.ui.workspace.uitest

import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.asset.ActionModelBinding
import cn.velvatec.action.storage.ActionAssetStorage
import cn.velvatec.model.ModelIndex
import cn.velvatec.tools.editor.workspace.DbeWorkspacePackLoader
import cn.velvatec.tools.storage.pack.LocalPackAccess
import cn.velvatec.tools.storage.pack.LocalPackRoots
import cn.velvatec.ui.animation_editor.AnimationEditorScreen
import cn.velvatec.ui.workspace.DbeWorkspaceTypedShellScreen

import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.UIScenario

import java.nio.file.Files
import java.nio.file.Path

import kotlin.jvm.internal.Ref

import net.minecraft.network.chat.Component

@LDLRegisterClient(
    registry = "ldlib2:ui_scenario",
    name = "pack_type_localization",
    group = "spark",
    environment = RegistrationEnvironment.DEV_ONLY,
)
class PackTypeLocalizationScenario : UIScenario {
    /**
     * The scenario needs a loaded world and fails if it has not finished within 120 seconds.
     */
    override fun configure(options: ScenarioOptions) { options.requiresWorld(true).scenarioTimeoutMs(120_000L) }

    override fun define(s: ScenarioBuilder) {
        val packs = listOf("000_locale_a", "000_locale_b")
        val owner = DbeWorkspaceTypedShellScreen.Owner()
        // The order of this list must match the order of the type rows, because each entry's index
        // is used to build the label id it is checked against.
        val types = listOf("npc", "state_tree", "animation_blueprint", "resources", "actions", "notifications", "tags", "input_mapping", "others", "skills", "attributes")
        val x = Ref.FloatRef()
        val y = Ref.FloatRef()
        // Left-clicks the centre of the element as separate press and release steps.
        fun press(id: String) {
            s.step("press $id") { context ->
                val bounds = context.el("#$id").bounds()
                check(bounds.width() > 0 && bounds.height() > 0)
                // The coordinates are kept in the shared refs so that the release step, which runs
                // separately, lets go at the same point where the press happened.
                x.element = bounds.centerX(); y.element = bounds.centerY()
                context.input().mouseDown(x.element, y.element, 0)
            }.step("release $id") { context -> context.input().mouseUp(x.element, y.element, 0) }
        }

        s.step("prepare two packs with conflicting legacy type labels") { context ->
            check(Path.of("").toAbsolutePath().toString().contains("skill-client"))
            check(context.mc().languageManager.selected == "en_us")
            for ((index, pack) in packs.withIndex()) {
                // Any existing pack with this name is deleted first, so every run starts from an
                // empty pack.
                if (LocalPackAccess.discover(pack) != null) LocalPackAccess.deletePack(pack).getOrThrow()
                LocalPackAccess.createPack(pack).getOrThrow()
                // Only the first pack gets the committed action "first", which the animation
                // editor steps later open through the animation-editor-action-first element.
                if (index == 0) {
                    val storage = ActionAssetStorage(pack)
                    val saved = storage.writeDraft("first", ActionAsset(name = "first", model = ActionModelBinding("dbe:default", "entity"))).getOrThrow()
                    check(saved.ok)
                    check(storage.commit("first").ok)
                }
                val localizedTitles = listOf("动画蓝图", "动画图")
                // The two packs write different animation_blueprint titles while sharing the same
                // actions and skills titles.
                Files.writeString(LocalPackRoots.packRoot(pack).resolve("pack.json"), """{"id":"$pack","displayName":"$pack","boards":{
                    "animation_blueprint":{"displayName":"${localizedTitles[index]}"},
                    "actions":{"displayName":"动作"},"skills":{"displayName":"技能"}}}""")
            }
            val persisted = DbeWorkspacePackLoader.read().filter { it.id() in packs }
            check(persisted.size == 2)
            // This passes only if the loader reports the same board display names for both packs,
            // even though the titles written to pack.json differ.
            check(persisted[0].boards().map { it.displayName() } == persisted[1].boards().map { it.displayName() })
        }.openScreen("open actual workspace") { DbeWorkspaceTypedShellScreen(null, owner) }
            .awaitModularUI().waitUntil("packs ready") { !owner.isPackLoading }
            .step("first fixture visible") { context -> check(context.el("#dbe-workspace-pack-0-label").text().startsWith(packs[0])) }

        s.step("first pack uses localized built in types") { context ->
            types.forEachIndexed { index, type ->
                val expected = Component.translatable("screen.dbe_npc.workspace.board.$type").string
                // Labels are matched by prefix, so the first pack's type rows are expected at ids
                // 1 to 11, directly after the pack label at id 0.
                check(context.el("#dbe-workspace-pack-${index + 1}-label").text().startsWith(expected))
            }
        }.screenshot("first_pack_types")
        press("dbe-workspace-pack-0-disclosure")
        press("dbe-workspace-pack-1-disclosure")
        s.step("second pack uses identical type names") { context ->
            types.forEachIndexed { index, type ->
                val expected = Component.translatable("screen.dbe_npc.workspace.board.$type").string
                // After the two disclosure presses, the same type names are expected one id
                // further on, at 2 to 12.
                check(context.el("#dbe-workspace-pack-${index + 2}-label").text().startsWith(expected))
            }
        }.screenshot("second_pack_types").openScreen("open skill tag rules") {
            // The non-null assertion throws if the model index string fails to parse.
            AnimationEditorScreen(null, ModelIndex.parse("[entity]dbe:default")!!, packName = packs[0]).createTypedTimelineShell()
        }.awaitModularUI()
        press("animation-editor-action-first")
        press("animation-editor-inspector-action-tag-rules-toggle")
        s.step("empty tag choice translated") { context -> check(context.el("#animation-editor-inspector-action-tag-identity").text() == "Select Tag") }.screenshot("localized_tag_rules")
        press("animation-editor-inspector-action-tag-identity")
        s.checkExists("#gameplay-tag-picker").screenshot("localized_tag_picker")
        press("gameplay-tag-picker-cancel")
        press("skill-tab-tags")
        // The search term is chosen so that no tag matches it, which makes the tree show its
        // empty-state label.
        s.typeInto("#tag-search", "no_matching_tag_localization").step("empty tag tree translated") { context -> check(context.el("#tag-tree-empty").text() == "No matching tags.") }.screenshot("localized_empty_tags")
    }
}
