/*
 * Drives a dev-only UI scenario end to end: the server writes an animation graph fixture into the
 * "default" pack, then the client opens the workspace screen, copies and pastes the graph with the
 * keyboard, opens the staged copy, renames it, saves it and checks both the stored file and the
 * pack revision. It then pastes a second copy, binds it to the player before it is published,
 * mounts the native model and opens the animation editor. Steps run in the order they are defined,
 * and each one relies on the screen left by the step before it. The steps share the closure
 * variables below, and the sidebar UI is reached through reflection.
 */
package cn.velvatec.ui.workspace.uitest

import cn.velvatec.action.asset.ActionModelBinding
import cn.velvatec.action.storage.ActionAssetStorage
import cn.velvatec.animation.AnimationEntityAnimatable
import cn.velvatec.animation_graph.serialization.ForMcAnimationGraphAuthoringCodec
import cn.velvatec.animation_graph.serialization.SparkAnimationGraphSidecarConfig
import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.npc.network.editor.player.S2CPlayerWorkspaceSnapshotPayload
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
import java.nio.file.Path
import net.minecraft.client.gui.screens.Screen
import net.minecraft.resources.ResourceLocation

@LDLRegisterClient(
    registry = "ldlib2:ui_scenario",
    name = "native_graph_copy",
    group = "spark",
    environment = RegistrationEnvironment.DEV_ONLY,
)
class NativeGraphCopyScenario : UIScenario {
    override fun configure(options: ScenarioOptions) {
        // The 120 s limit covers the whole scenario, while the server preparation at 69 and the
        // binding wait at 181 each set a 30 s step timeout.
        options.requiresWorld(true).scenarioTimeoutMs(120_000)
    }

    override fun define(s: ScenarioBuilder) {
        // Example: root "zz_native_copy_probe" gives id
        // dbe_npc:animation_graphs/zz_native_copy_probe, copied adds "_copy", and boundCopy adds
        // "_copy" again. These match the pack node names the two pastes are expected to produce at
        // 111 and 172.
        val root = "zz_native_copy_probe"
        val id = ResourceLocation.parse("dbe_npc:animation_graphs/$root")
        val copied = ResourceLocation.parse("${id}_copy")
        val boundCopy = ResourceLocation.parse("${copied}_copy")
        // The same owner is handed to the screen and used by the steps to select pack nodes and
        // query the workspace state.
        val owner = DbeWorkspaceTypedShellScreen.Owner()
        // Assigned inside the openScreen factory; later waits compare the current screen to it to
        // tell the workspace apart from the editor.
        lateinit var parent: DbeWorkspaceTypedShellScreen
        // saveStart and revision are written by the "record save start" step and read by the
        // verify step that follows the save.
        var saveStart = 0L
        var revision = 0L
        // pressX and pressY carry the click point from a press step to its separate release step.
        var pressX = 0f
        var pressY = 0f

        // Presses and releases the element's centre with the mouse, looked up in the sidebar UI or the current screen.
        fun press(id: String, inSidebar: Boolean = true) {
            s.step("press $id") {
                // Sidebar lookups go through the reflected sidebar ModularUI, other lookups go
                // through the current screen, and orElseThrow fails the step when the id is
                // missing.
                val target = if (inSidebar) defineSidebar(it).select("#$id").findFirst().orElseThrow() as UIElement else it.el("#$id").element()
                // Pressing a hidden, inactive or zero-sized element would send the mouse events to
                // a point that hits nothing.
                check(target.isVisible && target.isActive && target.sizeWidth > 0 && target.sizeHeight > 0)
                // Centre example: positionX 100 and width 40 give pressX 120.
                pressX = target.positionX + target.sizeWidth / 2
                pressY = target.positionY + target.sizeHeight / 2
                it.input().mouseDown(pressX, pressY, 0)
            }
                .step("release $id") { it.input().mouseUp(pressX, pressY, 0) }
        }

        // Registered as the teardown; it deletes the fixture and both copies and then closes
        // whatever screen is open.
        s.teardown("remove isolated copy fixture") {
            defineCleanup(id, copied, boundCopy)
            it.mc().setScreen(null)
        }

        s.timeoutMs(30_000).server("prepare native graph") {
            // Fixture files are deleted and rewritten, so only run from the skill-client working directory.
            check(Path.of("").toAbsolutePath().toString().contains("skill-client"))
            it.player().server.playerList.op(it.player().gameProfile)
            // Removing leftovers first keeps the pasted names at "_copy" and "_copy_copy", and
            // lets the not-yet-stored checks at 114 and 175 hold.
            defineCleanup(id, copied, boundCopy)
            // The same metadata object feeds both the authoring template and the sidecar config,
            // so the model index and graph role agree.
            val metadata = JsonObject().apply {
                addProperty("model_index", ModelDefaultHumanoid.getAnimatedPlayerIndex().toString())
                addProperty("graph_role", "animation")
            }
            AnimationGraphFileStore.withPack("default") {
                AnimationGraphFileStore.write(
                    AnimationGraphFileStore.AnimationGraphSource(
                        id,
                        "spark_anim_dbe_npc_animation_graphs_$root",
                        "animation",
                        ModelDefaultHumanoid.getAnimatedPlayerIndex().toString(),
                        "dbe:vanilla_player",
                        ForMcAnimationGraphAuthoringCodec.createTemplate(id, ModelDefaultHumanoid.getAnimatedPlayerIndex().location, metadata),
                        SparkAnimationGraphSidecarConfig.empty(metadata).apply { addProperty("display_name", root) },
                    ),
                )
            }
        }
            .openScreen("open workspace") { DbeWorkspaceTypedShellScreen(null, owner).also { parent = it } }
            .awaitModularUI()
            .waitUntil("catalog loaded") { !owner.isPackLoading() }
            .step("select source fixture") {
                // Toggle, section, then node: these three selections pick the source graph in the
                // pack tree.
                owner.selectPackNode("toggle:default")
                owner.selectPackNode("section:default:animation_blueprint")
                owner.selectPackNode("node:default/animation_blueprint/$root")
            }
            .awaitElement("#dbe-player-action-copy_graph").click("#dbe-player-action-copy_graph")
            .step("select destination and paste using keyboard") {
                // The copy_graph click must have filled the workspace clipboard, or the paste
                // below has nothing to insert.
                check(owner.hasWorkspaceClipboardForTest())
                // Selecting the blueprint section sets where the paste goes.
                owner.selectPackNode("section:default:animation_blueprint")
                owner.selectPackNode("toggle:default/animation_blueprint")
                // Ctrl is held while V is pressed with the control modifier, and both are released
                // in reverse order, like a real Ctrl+V.
                it.input().keyDown(org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_CONTROL, 0)
                it.input().keyDown(org.lwjgl.glfw.GLFW.GLFW_KEY_V, org.lwjgl.glfw.GLFW.GLFW_MOD_CONTROL)
                it.input().keyUp(org.lwjgl.glfw.GLFW.GLFW_KEY_V, org.lwjgl.glfw.GLFW.GLFW_MOD_CONTROL)
                it.input().keyUp(org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_CONTROL, 0)
            }
            .waitUntil("copy appears before publication") {
                // The copy only counts once loading has finished and its node is in the tree.
                !owner.isPackLoading() && owner.isPackNodePresentForTest("node:default/animation_blueprint/${root}_copy")
            }
            .step("select staged copy") {
                // The copy is shown in the tree but is not yet in the file store, so it is still
                // only staged.
                check(!AnimationGraphFileStore.exists(copied))
                owner.selectPackNode("node:default/animation_blueprint/${root}_copy")
            }
            .awaitElement("#dbe-player-action-open_graph")

        // false makes the lookup use the workspace screen itself.
        press("dbe-player-action-open_graph", false)
        s.waitUntil("copy opens immediately with native model") {
            // defineSidebar throws while the screen is changing or has no sidebar field, so
            // runCatching turns that into false and the wait keeps polling.
            it.mc().screen != parent && runCatching { defineSidebar(it).select("#spark-asset-model-choice").findFirst().isPresent }.getOrDefault(false)
        }
            .screenshot("copied_graph_opened")

        press("spark-asset-field-display-name")
        s.step("edit name with keyboard") {
            // End moves the caret to the end so that 'X' is appended, and Escape then leaves the
            // editor with unsaved changes, which brings up the save dialog.
            it.input().keyDown(org.lwjgl.glfw.GLFW.GLFW_KEY_END, 0)
            it.input().keyUp(org.lwjgl.glfw.GLFW.GLFW_KEY_END, 0)
            it.input().charTyped('X', 0)
            it.input().keyDown(org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE, 0)
            it.input().keyUp(org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE, 0)
        }
            .waitUntil("save dialog visible") { defineSidebar(it).select("#spark-animation-unsaved-save").findFirst().isPresent }
            .step("record save start") {
                // The revision is taken just before Save is pressed, so the verify step can
                // require exactly one bump.
                revision = LocalPackAccess.contentRevision("default")
                saveStart = System.nanoTime()
            }
        press("spark-animation-unsaved-save")
        s.waitUntil("save returns to workspace") { it.mc().screen == parent && !owner.isPackLoading() }
            .step("verify persisted copy and single publication") {
                val source = requireNotNull(AnimationGraphFileStore.read(copied))
                check(source.modelIndex == ModelDefaultHumanoid.getAnimatedPlayerIndex().toString())
                // The stored display name must end with the 'X' typed above.
                check(source.config.get("display_name").asString.endsWith("X"))
                // Exactly one publication is allowed for the save, for example revision 7 must
                // become 8.
                check(LocalPackAccess.contentRevision("default") == revision + 1)
                // Nanoseconds are divided by 1_000_000 to give milliseconds.
                println("[NativeGraphCopy] saveRoundTripMs=${(System.nanoTime() - saveStart) / 1_000_000}")
            }
            .screenshot("copied_graph_saved")

        press("dbe-player-action-open_graph", false)
        s.waitUntil("reopen shows saved name") {
            // A missing field or one that is not a TextField yields false, so the wait keeps
            // polling.
            it.mc().screen != parent && runCatching {
                (defineSidebar(it).select("#spark-asset-field-display-name").findFirst().orElse(null) as? TextField)
                    ?.text?.endsWith("X") ?: false
            }.getOrDefault(false)
        }
            .screenshot("copied_graph_reopened")
            .step("return without further changes") {
                // Nothing was changed after reopening, so this Escape is expected to return
                // straight to the workspace, as the next wait checks.
                it.input().keyDown(org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE, 0)
                it.input().keyUp(org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE, 0)
            }
            .waitUntil("workspace restored") { it.mc().screen == parent }
            .click("#dbe-player-action-copy_graph")
            .step("paste another copy for immediate binding") {
                owner.selectPackNode("section:default:animation_blueprint")
                owner.selectPackNode("toggle:default/animation_blueprint")
                it.input().keyDown(org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_CONTROL, 0)
                it.input().keyDown(org.lwjgl.glfw.GLFW.GLFW_KEY_V, org.lwjgl.glfw.GLFW.GLFW_MOD_CONTROL)
                it.input().keyUp(org.lwjgl.glfw.GLFW.GLFW_KEY_V, org.lwjgl.glfw.GLFW.GLFW_MOD_CONTROL)
                it.input().keyUp(org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_CONTROL, 0)
            }
            .waitUntil("binding copy appears") {
                // The expected "_copy_copy" name shows that the clipboard now holds the first
                // copy.
                !owner.isPackLoading() && owner.isPackNodePresentForTest("node:default/animation_blueprint/${root}_copy_copy")
            }
            .step("select unpublished binding copy") {
                // The second copy must still be unpublished when it is selected for binding.
                check(!AnimationGraphFileStore.exists(boundCopy))
                owner.selectPackNode("node:default/animation_blueprint/${root}_copy_copy")
            }
            .waitUntil("binding arrow enabled for unpublished copy") { owner.bindingTransferAvailable(true) }

        press("dbe-workspace-binding-add", false)
        // Binding is what publishes the second copy. The wait ends only when the player snapshot
        // names boundCopy as the current animation graph.
        s.timeoutMs(30_000).waitUntil("copy published and bound to player") {
            // The owner's snapshot is private, so it is read reflectively.
            (owner.javaClass.getDeclaredField("playerSnapshot").apply { isAccessible = true }.get(owner) as? S2CPlayerWorkspaceSnapshotPayload)?.currentAnimationGraphId == boundCopy.toString()
        }
            .step("verify bound copy content") {
                // After publication, the stored file must carry the native model index and a
                // non-blank display name.
                val source = requireNotNull(AnimationGraphFileStore.read(boundCopy))
                check(source.modelIndex == ModelDefaultHumanoid.getAnimatedPlayerIndex().toString())
                check(source.config.get("display_name").asString.isNotBlank())
            }
            .screenshot("copied_graph_bound")
            .click("#dbe-player-binding-model")
            .click("#dbe-player-native-model")
            .waitUntil("native model mounted for skill editing") {
                (it.requirePlayer() as AnimationEntityAnimatable<*>).modelController.model?.index == ModelDefaultHumanoid.getAnimatedPlayerIndex()
            }

        // false makes the lookup use the workspace screen for the editor tab.
        press("dbe-workspace-tab-animation_editor", false)
        s.waitUntil("native skill editor opened") { it.mc().screen is AnimationEditorShellScreen }
            .step("native authoring uses built in bones and sees legacy skills") {
                // editorOwner() must be non-null here; !! fails the step otherwise.
                val editor = (it.mc().screen as AnimationEditorShellScreen).editorOwner()!!
                check(editor.document.modelIndex == ModelDefaultHumanoid.getAnimatedPlayerIndex())
                val storage = ActionAssetStorage("default")
                // Action names listed for the "dbe:default" binding must be non-empty and equal to
                // those listed for "dbe:vanilla_player".
                val action = storage.listDisplayNames(ActionModelBinding("dbe:default", "entity"))
                val skill = storage.listDisplayNames(ActionModelBinding("dbe:vanilla_player", "entity"))
                check(action.isNotEmpty() && action == skill)
            }
            .screenshot("native_skill_editor")
    }

    /**
     * Runs once before the fixture is written and again in teardown, each time inside the
     * "default" pack scope and one official transaction.
     */
    private fun defineCleanup(id: ResourceLocation, copied: ResourceLocation, boundCopy: ResourceLocation) = AnimationGraphFileStore.withPack("default") {
        AnimationGraphFileStore.withOfficialTransaction {
            // All three ids are deleted whether or not a run reached the step that creates them.
            for (location in arrayOf(id, copied, boundCopy)) {
                AnimationGraphFileStore.delete(location)
            }
        }
    }

    /**
     * Reads a private field by its literal name from the current screen. requireNotNull throws
     * when no screen is open, and getDeclaredField throws when the screen class lacks the field.
     */
    private fun defineSidebar(context: TestContext): ModularUI {
        val screen: Screen = requireNotNull(context.mc().screen)
        val field = screen.javaClass.getDeclaredField("dbeNpc\$sparkAnimationSidebarUi")
        field.isAccessible = true
        return field.get(screen) as ModularUI
    }
}
