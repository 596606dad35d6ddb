/*
 * Runs a dev-only client UI scenario that checks workspace type names and tag texts follow the
 * game language. The first step recreates two local packs whose pack.json files give
 * animation_blueprint different display names. It then opens the workspace screen, expands each
 * pack in turn and checks every board section label against its translated built-in name. Finally
 * it opens the animation editor on the first pack and checks the tag-rule, tag-picker and empty
 * tag-search texts. Steps run in the order they are queued on the builder. The steps share one
 * workspace Owner and the pressX/pressY pair.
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
import cn.velvatec.ui.workspace.DbeWorkspaceTreeRow
import cn.velvatec.ui.workspace.DbeWorkspaceTypedShellScreen
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.UIScenario
import net.minecraft.network.chat.Component
import java.nio.file.Files

/** 用本地 pack 的真实 UI 校验：冲突的旧类型标签不影响类型显示，内置类型与标签文本跟随 Minecraft 语言。 */
@LDLRegisterClient(
    registry = "ldlib2:ui_scenario",
    name = "pack_type_localization",
    group = "spark",
    environment = RegistrationEnvironment.DEV_ONLY
)
class PackTypeLocalizationScenario : UIScenario {

    /**
     * The whole scenario needs a loaded world and gets 120 000 ms.
     */
    override fun configure(options: ScenarioOptions) {
        options.requiresWorld(true).scenarioTimeoutMs(120_000L)
    }

    override fun define(s: ScenarioBuilder) {
        // Order matters: only index 0 gets the action asset and the "动画蓝图" label, and the editor
        // later opens on packs[0].
        val packs = listOf("000_locale_a", "000_locale_b")
        // The screen opened below and every reflective row read use this same Owner instance.
        val workspace = DbeWorkspaceTypedShellScreen.Owner()
        val boards = listOf("npc", "state_tree", "animation_blueprint", "resources", "actions")
        // The press step stores the point and its release step reuses it, so mouseUp lands where
        // mouseDown did.
        var pressX = 0f
        var pressY = 0f
        fun click(id: String) {
            s.step("press $id") { c ->
                val bounds = c.el("#$id").bounds()
                // A zero-sized element fails the step instead of being clicked at a meaningless
                // point.
                check(bounds.width() > 0f && bounds.height() > 0f)
                pressX = bounds.centerX(); pressY = bounds.centerY()
                c.input().mouseDown(pressX, pressY, 0)
            }.step("release $id") { c -> c.input().mouseUp(pressX, pressY, 0) }
        }
        fun clickPackDisclosure(pack: String) {
            s.step("press $pack disclosure") { c ->
                val index = packTreeRows(workspace).indexOfFirst { it.id == "pack:$pack" }
                check(index >= 0)
                val bounds = c.el("#dbe-workspace-pack-$index-disclosure").bounds()
                pressX = bounds.centerX(); pressY = bounds.centerY()
                c.input().mouseDown(pressX, pressY, 0)
            }.step("release $pack disclosure") { c -> c.input().mouseUp(pressX, pressY, 0) }
        }

        s.timeoutMs(30_000L)
            .step("prepare two packs with conflicting legacy type labels") { _ ->
                packs.forEachIndexed { index, id ->
                    LocalPackAccess.discover(id)?.let { LocalPackAccess.deletePack(id).getOrThrow() }
                    LocalPackAccess.createPack(id).getOrThrow()
                    if (index == 0) {
                        val storage = ActionAssetStorage(id)
                        // The draft must report ok before it is committed, and the commit must
                        // report ok too.
                        check(storage.writeDraft("first", ActionAsset(id = "first", model = ActionModelBinding("dbe:default", "entity"))).getOrThrow().ok)
                        check(storage.commit("first").ok)
                    }
                    Files.writeString(LocalPackRoots.packRoot(id).resolve("pack.json"), """{"id":"$id","displayName":"$id","boards":{
                    "animation_blueprint":{"displayName":"${if (index == 0) "动画蓝图" else "动画图"}"},
                    "actions":{"displayName":"动作"},"skills":{"displayName":"技能"}}}""")
                }
                // The loader reads all packs; only the two fixtures are kept, and both must be
                // present.
                val loaded = DbeWorkspacePackLoader.read().filter { it.id() in packs }
                check(loaded.size == 2)
                // Both packs must list the same board names even though their pack.json
                // animation_blueprint labels differ.
                check(loaded[0].boards().map { it.displayName() } == loaded[1].boards().map { it.displayName() })
            }
            .openScreen("open actual workspace") { DbeWorkspaceTypedShellScreen(null, workspace) }
            .awaitModularUI()
            .waitUntil("packs ready") { !workspace.isPackLoading }
            .step("first fixture visible") { c ->
                val index = packTreeRows(workspace).indexOfFirst { it.id == "pack:${packs[0]}" }
                check(index >= 0 && c.el("#dbe-workspace-pack-$index-label").text().startsWith(packs[0]))
            }
        clickPackDisclosure(packs[0])
        s.waitUntil("first pack expanded") { workspace.isPackNodeExpandedForTest(packs[0]) }
            .step("first pack uses localized built in types") { c ->
                boards.forEach { type ->
                    val index = packTreeRows(workspace).indexOfFirst { it.id == "section:${packs[0]}:$type" }
                    check(index >= 0)
                    // The "resources" section uses the "models" key, e.g.
                    // screen.dbe_npc.workspace.board.models, while "npc" maps to ...board.npc.
                    val key = type.takeIf { it != "resources" } ?: "models"
                    // Only the prefix is compared, so text after the type name does not affect the
                    // check.
                    check(c.el("#dbe-workspace-pack-$index-label").text()
                        .startsWith(Component.translatable("screen.dbe_npc.workspace.board.$key").string))
                }
            }
            .screenshot("first_pack_types")
        // Pressing the same disclosure again toggles the first pack closed before the second is
        // expanded.
        clickPackDisclosure(packs[0])
        s.waitUntil("first pack collapsed") { !workspace.isPackNodeExpandedForTest(packs[0]) }
        clickPackDisclosure(packs[1])
        s.waitUntil("second pack expanded") { workspace.isPackNodeExpandedForTest(packs[1]) }
            .step("second pack uses identical type names") { c ->
                boards.forEach { type ->
                    val index = packTreeRows(workspace).indexOfFirst { it.id == "section:${packs[1]}:$type" }
                    check(index >= 0)
                    val key = type.takeIf { it != "resources" } ?: "models"
                    check(c.el("#dbe-workspace-pack-$index-label").text()
                        .startsWith(Component.translatable("screen.dbe_npc.workspace.board.$key").string))
                }
            }
            .screenshot("second_pack_types")
            .openScreen("open skill tag rules") { AnimationEditorScreen(null, initialModelIndex = ModelIndex.parse("[entity]dbe:default")!!, packId = packs[0]).createTypedTimelineShell() }
            .awaitModularUI()
        // This row is the "first" action committed to packs[0] in the setup step.
        click("animation-editor-action-first")
        click("animation-editor-inspector-action-tag-rules-toggle")
        // With no tag chosen yet, the identity button must show exactly the select_title
        // translation.
        s.step("empty tag choice translated") { c ->
                check(c.el("#animation-editor-inspector-action-tag-identity").text() ==
                    Component.translatable("screen.dbe_npc.animation_editor.tag.select_title").string)
            }
            .screenshot("localized_tag_rules")
        click("animation-editor-inspector-action-tag-identity")
        // Clicking the identity button must open the picker, and cancel closes it before the tags
        // tab is opened.
        s.checkExists("#gameplay-tag-picker").screenshot("localized_tag_picker")
        click("gameplay-tag-picker-cancel")
        click("skill-tab-tags")
        // A query that matches no tag makes the tree show its empty-help text.
        s.typeInto("#tag-search", "no_matching_tag_localization")
            .step("empty tag tree translated") { c ->
                check(c.el("#tag-tree-empty").text() ==
                    Component.translatable("screen.dbe_npc.skill_editor.tags.empty_help").string)
            }
            .screenshot("localized_empty_tags")
    }

    @Suppress("UNCHECKED_CAST")
    private fun packTreeRows(workspace: DbeWorkspaceTypedShellScreen.Owner): List<DbeWorkspaceTreeRow> {
        // Each call rebuilds the row list from the Owner's current state through its private
        // buildPackTree method.
        val method = workspace.javaClass.getDeclaredMethod("buildPackTree")
        method.isAccessible = true
        return method.invoke(workspace) as List<DbeWorkspaceTreeRow>
    }
}
