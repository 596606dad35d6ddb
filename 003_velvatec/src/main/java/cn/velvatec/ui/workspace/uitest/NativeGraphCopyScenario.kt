/*
 * Drives the workspace client through one full round trip on a throwaway animation graph in the
 * "default" pack. The trip writes a fixture graph, copies and pastes it with Ctrl+V, opens the
 * staged copy, appends a character to its display name, saves, reopens, pastes a second copy,
 * binds it to the player, and opens the skill editor. `define` only registers steps on the
 * `ScenarioBuilder`, and they run later in registration order. The local variables are shared by
 * the step lambdas, so a value set in one step is read by a later one. The teardown undoes the
 * fixture and pack loading based on what setup recorded.
 */
package cn.velvatec.ui.workspace.uitest

import cn.velvatec.action.asset.ActionModelBinding
import cn.velvatec.action.storage.ActionAssetStorage
import cn.velvatec.animation.AnimationEntityAnimatable
import cn.velvatec.animation_graph.serialization.ForMcAnimationGraphAuthoringCodec
import cn.velvatec.animation_graph.serialization.SparkAnimationGraphSidecarConfig
import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.npc.network.editor.player.S2CPlayerWorkspaceSnapshotPayload
import cn.velvatec.npc.player.PlayerModelBindingService
import cn.velvatec.tools.storage.animation_graph.AnimationGraphFileStore
import cn.velvatec.tools.storage.pack.LocalPackAccess
import cn.velvatec.ui.animation_editor.AnimationEditorShellScreen
import cn.velvatec.ui.workspace.DbeWorkspaceTypedShellScreen
import com.google.gson.JsonObject
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.TestContext
import com.lowdragmc.lowdraglib2.uitest.UIScenario
import net.minecraft.resources.ResourceLocation
import org.lwjgl.glfw.GLFW

/**
 * Isolates the real copy, immediate-open, metadata-edit, save, reopen, and
 * bind loop inside the Default pack.
 * This DEV_ONLY seam validates the same clipboard, editor, name field,
 * and save-dialog path that an administrator sees in the client.
 */
@LDLRegisterClient(name = "native_graph_copy", registry = "ldlib2:ui_scenario", group = "spark", environment = RegistrationEnvironment.DEV_ONLY)
class NativeGraphCopyScenario : UIScenario {
    /**
     * Sets a 120 s limit for the whole scenario; the slow publication and server steps each set
     * their own 30 s limit through `timeoutMs`.
     */
    override fun configure(options: ScenarioOptions) {
        options
            .guiScale(4)
            .requiresWorld(true)
            .scenarioTimeoutMs(120_000L)
    }

    override fun define(s: ScenarioBuilder) {
        // Worked example: `source` is `dbe_npc:animation_graphs/zz_native_copy_probe`, `copy` adds
        // `_copy`, and `binding` adds `_copy` again. These match the node names that each paste is
        // expected to produce, which the waits below check.
        val root = "zz_native_copy_probe"
        val source = ResourceLocation.parse("dbe_npc:animation_graphs/$root")
        val copy = ResourceLocation.parse("${source}_copy")
        val binding = ResourceLocation.parse("${copy}_copy")
        // The same owner instance is given to the workspace screen and queried by every check, so
        // its pack and clipboard state is what the assertions see.
        val owner = DbeWorkspaceTypedShellScreen.Owner()
        // Assigned only when the workspace screen is built; the later `== parent` checks compare
        // by identity to detect a return to that exact screen.
        lateinit var parent: DbeWorkspaceTypedShellScreen
        // Stays null until setup runs, and the teardown uses null to skip cleanup. False means
        // setup loaded the pack, so the teardown unloads it again.
        var previousDefaultLoaded: Boolean? = null
        var saveStarted = 0L
        var revisionBeforeSave = 0L
        // The press and the release are separate steps, so the press point is kept here for the
        // release step to reuse.
        var pendingX = 0f
        var pendingY = 0f

        // Reads the sidebar UI through reflection on the current screen's own declared field. It
        // throws if there is no screen or if that screen's class lacks the field, which is why the
        // waits wrap it in `runCatching`.
        fun UIScenario.defineSidebar(ctx: TestContext): ModularUI {
            val screen = requireNotNull(ctx.mc().screen)
            return screen.javaClass.getDeclaredField("dbeNpc\$sparkAnimationSidebarUi").run {
                isAccessible = true
                get(screen) as ModularUI
            }
        }

        // Deletes all three graph ids inside one official transaction on the default pack. It runs
        // before the fixture is written, to clear leftovers from an earlier run, and again in the
        // teardown.
        fun UIScenario.defineCleanup() {
            AnimationGraphFileStore.withPack("default") {
                AnimationGraphFileStore.withOfficialTransaction {
                    listOf(source, copy, binding).forEach(AnimationGraphFileStore::delete)
                }
            }
        }

        // Returns the owner's private `playerSnapshot` field, or null when that field holds no
        // snapshot payload.
        fun UIScenario.defineSnapshot(): S2CPlayerWorkspaceSnapshotPayload? = owner.javaClass
            .getDeclaredField("playerSnapshot").run {
                isAccessible = true
                get(owner) as? S2CPlayerWorkspaceSnapshotPayload
            }

        // Registers a mouse-down step and a mouse-up step at the centre of the element. For
        // example, position 10 and width 40 give x = 30. The target comes from the sidebar UI, or
        // from the whole screen when `sidebar` is false. The check fails the step if the target is
        // hidden, inactive or has zero size.
        fun press(id: String, sidebar: Boolean = true) {
            s.step("press $id") { ctx ->
                val target: UIElement = if (sidebar) defineSidebar(ctx).select("#$id").findFirst().orElseThrow() as UIElement else ctx.el("#$id").element()
                check(target.isVisible && target.isActive && target.sizeWidth > 0f && target.sizeHeight > 0f)
                pendingX = target.positionX + target.sizeWidth / 2
                pendingY = target.positionY + target.sizeHeight / 2
                ctx.input().mouseDown(pendingX, pendingY, 0)
            }.step("release $id") { ctx -> ctx.input().mouseUp(pendingX, pendingY, 0) }
        }

        // Closes any screen even when setup never ran; the file cleanup runs only once setup has
        // recorded the pack state.
        s.teardown("remove isolated copy fixture") { ctx ->
            if (previousDefaultLoaded != null) {
                defineCleanup()
                if (previousDefaultLoaded == false) LocalPackAccess.unloadPack("default").getOrThrow()
            }
            ctx.mc().setScreen(null)
        }
        s.timeoutMs(30_000L).server("prepare native graph") { ctx ->
            val player = ctx.player()
            // Grants operator status and saves and restores the animated humanoid model index, so
            // the player starts on the model that the fixture and the later binding checks expect.
            player.server.playerList.op(player.gameProfile)
            PlayerModelBindingService.saveModelIndex(player, ModelDefaultHumanoid.animatedPlayerIndex)
            PlayerModelBindingService.restoreSavedModel(player)
        }.openScreen("open workspace") {
            // The pack state is recorded before loading, so the teardown can restore it.
            previousDefaultLoaded = LocalPackAccess.isLoaded("default")
            if (previousDefaultLoaded == false) LocalPackAccess.loadPack("default").getOrThrow()
            defineCleanup()
            // The same metadata feeds both the runtime template and the sidecar config, so the two
            // carry the same model index and role.
            val metadata = JsonObject().apply {
                addProperty("model_index", ModelDefaultHumanoid.animatedPlayerIndex.toString())
                addProperty("graph_role", "animation")
            }
            AnimationGraphFileStore.withPack("default") {
                val name = "spark_anim_dbe_npc_animation_graphs_$root"
                val runtime = ForMcAnimationGraphAuthoringCodec.createTemplate(
                    source,
                    ModelDefaultHumanoid.animatedPlayerIndex.location,
                    metadata,
                )
                val config = SparkAnimationGraphSidecarConfig.empty(metadata).apply {
                    addProperty("display_name", root)
                }
                // Writes the source fixture directly to the store, so it is published before the
                // workspace opens.
                AnimationGraphFileStore.write(
                    AnimationGraphFileStore.AnimationGraphSource(
                        source,
                        name,
                        "animation",
                        ModelDefaultHumanoid.animatedPlayerIndex.toString(),
                        "dbe:vanilla_player",
                        runtime,
                        config,
                    ),
                )
            }
            // Builds the workspace and keeps it as `parent` for the later identity comparisons.
            DbeWorkspaceTypedShellScreen(null, owner).also { parent = it }
        }.awaitModularUI().waitUntil("catalog loaded") { !owner.isPackLoading }.step("select source fixture") {
            // Expands the pack, then selects the section and then the fixture node, in that order.
            owner.selectPackNode("toggle:default")
            owner.selectPackNode("section:default:animation_blueprint")
            owner.selectPackNode("node:default/animation_blueprint/$root")
        }
        s.workspaceAssetAction({ owner }, "copy_graph")
        s.step("select destination and paste using keyboard") { ctx ->
            check(owner.hasWorkspaceClipboardForTest())
            owner.selectPackNode("section:default:animation_blueprint")
            // The toggle is used only when the section is collapsed, so an already expanded
            // section is left as it is.
            if (!owner.isPackNodeExpandedForTest("default/animation_blueprint")) {
                owner.selectPackNode("toggle:default/animation_blueprint")
            }
            // Ctrl+V is sent as left control down, then V with the control modifier, then the
            // releases in reverse order.
            ctx.input().keyDown(GLFW.GLFW_KEY_LEFT_CONTROL, 0)
            ctx.input().keyDown(GLFW.GLFW_KEY_V, GLFW.GLFW_MOD_CONTROL)
            ctx.input().keyUp(GLFW.GLFW_KEY_V, GLFW.GLFW_MOD_CONTROL)
            ctx.input().keyUp(GLFW.GLFW_KEY_LEFT_CONTROL, 0)
        }.waitUntil("copy appears before publication") {
            !owner.isPackLoading && owner.isPackNodePresentForTest("node:default/animation_blueprint/${root}_copy")
        }.step("select staged copy") {
            // The pasted copy is visible in the tree but not yet in the store; this asserts that
            // it is still only staged.
            check(!AnimationGraphFileStore.exists(copy))
            owner.selectPackNode("node:default/animation_blueprint/${root}_copy")
        }
        s.workspaceAssetAction({ owner }, "open_graph")
        // Opening the staged copy is expected to publish it first.
        s.timeoutMs(30_000L).waitUntil("staged copy published for opening") {
            AnimationGraphFileStore.exists(copy)
        }.timeoutMs(30_000L).waitUntil("copy opens immediately with native model") { ctx ->
            val current = ctx.mc().screen
            // The editor counts as open once the screen has changed and its sidebar shows the
            // model choice; reflection errors during the switch count as not yet.
            current != parent && runCatching {
                defineSidebar(ctx).select("#spark-asset-model-choice").findFirst().isPresent
            }.getOrDefault(false)
        }.screenshot("copied_graph_opened").also { press("spark-asset-field-display-name") }.step("edit name with keyboard") { ctx ->
            ctx.input().keyDown(GLFW.GLFW_KEY_END, 0)
            ctx.input().keyUp(GLFW.GLFW_KEY_END, 0)
            // The End key moves the caret to the end of the text, so the 'X' is appended to the
            // display name; the later checks look for that trailing "X".
            ctx.input().charTyped('X', 0)
            // Escape with an unsaved edit is expected to bring up the save prompt that the next
            // wait looks for.
            ctx.input().keyDown(GLFW.GLFW_KEY_ESCAPE, 0)
            ctx.input().keyUp(GLFW.GLFW_KEY_ESCAPE, 0)
        }.waitUntil("save dialog visible") { ctx ->
            defineSidebar(ctx).select("#spark-animation-unsaved-save").findFirst().isPresent
        }.step("record save start") {
            // The revision is taken just before Save is pressed, so the check below can require
            // exactly one publication.
            revisionBeforeSave = LocalPackAccess.contentRevision("default")
            saveStarted = System.nanoTime()
        }
        press("spark-animation-unsaved-save")
        s.waitUntil("save returns to workspace") { ctx ->
            ctx.mc().screen == parent && !owner.isPackLoading
        }.step("verify persisted copy and single publication") {
            val saved = requireNotNull(AnimationGraphFileStore.read(copy))
            check(saved.modelIndex == ModelDefaultHumanoid.animatedPlayerIndex.toString())
            check(saved.config.get("display_name").asString.endsWith("X"))
            // Exactly one revision step, for example 7 before the save and 8 after it.
            check(LocalPackAccess.contentRevision("default") == revisionBeforeSave + 1L)
            // Nanoseconds divided by 1,000,000 give whole milliseconds.
            println("[NativeGraphCopy] saveRoundTripMs=${(System.nanoTime() - saveStarted) / 1_000_000L}")
        }.screenshot("copied_graph_saved")
        s.workspaceAssetAction({ owner }, "open_graph")
        s.waitUntil("reopen shows saved name") { ctx ->
            ctx.mc().screen != parent && runCatching {
                defineSidebar(ctx).select("#spark-asset-field-display-name").findFirst()
                    .map { field -> (field as? TextField)?.getText()?.endsWith("X") == true }
                    .orElse(false)
            }.getOrDefault(false)
        }.screenshot("copied_graph_reopened").step("return without further changes") { ctx ->
            ctx.input().keyDown(GLFW.GLFW_KEY_ESCAPE, 0)
            ctx.input().keyUp(GLFW.GLFW_KEY_ESCAPE, 0)
        }.waitUntil("workspace restored") { ctx ->
            ctx.mc().screen == parent
        }.also { it.workspaceAssetAction({ owner }, "copy_graph") }.step("paste another copy for immediate binding") { ctx ->
            owner.selectPackNode("section:default:animation_blueprint")
            // This paste duplicates the copy selected before the copy action, so the new node is
            // named `_copy_copy`, matching `binding`.
            if (!owner.isPackNodeExpandedForTest("default/animation_blueprint")) {
                owner.selectPackNode("toggle:default/animation_blueprint")
            }
            ctx.input().keyDown(GLFW.GLFW_KEY_LEFT_CONTROL, 0)
            ctx.input().keyDown(GLFW.GLFW_KEY_V, GLFW.GLFW_MOD_CONTROL)
            ctx.input().keyUp(GLFW.GLFW_KEY_V, GLFW.GLFW_MOD_CONTROL)
            ctx.input().keyUp(GLFW.GLFW_KEY_LEFT_CONTROL, 0)
        }.waitUntil("binding copy appears") {
            !owner.isPackLoading && owner.isPackNodePresentForTest("node:default/animation_blueprint/${root}_copy_copy")
        }.step("select unpublished binding copy") {
            // The bind below is tried while this copy is still unpublished.
            check(!AnimationGraphFileStore.exists(binding))
            owner.selectPackNode("node:default/animation_blueprint/${root}_copy_copy")
        }.waitUntil("binding arrow enabled for unpublished copy") {
            val snapshot = defineSnapshot()
            // Waits until the server snapshot reports the animated model and the owner enables
            // transfer for the selected node.
            snapshot?.currentModelIndex == ModelDefaultHumanoid.animatedPlayerIndex.toString() && owner.bindingTransferAvailable(true)
        }.click("#dbe-workspace-binding-add").timeoutMs(30_000L).waitUntil("copy published and bound to player") {
            // Binding is expected to publish the copy and make it the player's current graph.
            defineSnapshot()?.currentAnimationGraphId == binding.toString()
        }.step("verify bound copy content") {
            val saved = requireNotNull(AnimationGraphFileStore.read(binding))
            check(saved.modelIndex == ModelDefaultHumanoid.animatedPlayerIndex.toString())
            check(saved.config.get("display_name").asString.isNotBlank())
        }.screenshot("copied_graph_bound").click("#dbe-player-binding-model").click("#dbe-player-native-model")
            .waitUntil("native model mounted for skill editing") { ctx ->
                val model = (ctx.requirePlayer() as AnimationEntityAnimatable<*>).modelController.model
                // Passes once the player's model controller holds the animated humanoid index.
                model?.index == ModelDefaultHumanoid.animatedPlayerIndex
            }
        // The tab is in the workspace screen, not in the sidebar, hence `sidebar = false`.
        press("dbe-workspace-tab-animation_editor", sidebar = false)
        s.waitUntil("native skill editor opened") { ctx ->
            ctx.mc().screen is AnimationEditorShellScreen
        }.click("#skill-tab-skills").step("native authoring uses built in bones and sees legacy skills") {
            val storage = ActionAssetStorage("default")
            val legacy = storage.listDisplayNames(ActionModelBinding("dbe:default", "entity"))
            val native = storage.listDisplayNames(ActionModelBinding("dbe:vanilla_player", "entity"))
            // Requires the "default" and "vanilla_player" bindings to list the same display names,
            // and at least one name.
            check(legacy.isNotEmpty() && legacy == native)
        }.screenshot("native_skill_editor")
    }
}
