/*
 * Drives a scripted UI scenario against the workspace shell screen. A server step first builds two
 * fresh packs: a state-tree package, an NPC preset and an animation graph go into the first.
 * Client steps then click, right-click, type and press keys through the pack tree to rename,
 * unload, undo, mount, create, copy and paste assets. The helper methods only append named steps
 * and waits to the ScenarioBuilder, and their lambdas run later in queue order, reading the shared
 * owner field and the pointer fields that defineRow sets. Checks combine element bounds, the tree
 * rows read reflectively from the owner, and the files, names and revisions stored in each pack.
 */
package cn.velvatec.ui.workspace.uitest

import cn.velvatec.animation_graph.serialization.ForMcAnimationGraphAuthoringCodec
import cn.velvatec.animation_graph.serialization.SparkAnimationGraphSidecarConfig
import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.npc.player.PlayerModelBindingService
import cn.velvatec.state_tree.authoring.StateTreeAuthoringService
import cn.velvatec.tools.editor.workspace.DbePlayerWorkspaceTypedSession
import cn.velvatec.tools.editor.workspace.DbeWorkspacePackLoader
import cn.velvatec.tools.storage.animation_graph.AnimationGraphFileStore
import cn.velvatec.tools.storage.core.base.LocalStorageBoard
import cn.velvatec.tools.storage.core.board.LocalAssetMoveConflictChoice
import cn.velvatec.tools.storage.npc.NpcTemplateStorage
import cn.velvatec.tools.storage.pack.LocalPackAccess
import cn.velvatec.tools.storage.pack.LocalPackAssetIdentity
import cn.velvatec.tools.storage.pack.LocalPackAssetTransfer
import cn.velvatec.tools.storage.pack.LocalPackRoots
import cn.velvatec.tools.storage.state_tree.StateTreeStorageService
import cn.velvatec.ui.workspace.DbeWorkspaceTreeRow
import cn.velvatec.ui.workspace.DbeWorkspaceTypedShellScreen

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lowdragmc.lowdraglib2.editor.settings.AppearanceSettings
import com.lowdragmc.lowdraglib2.editor.ui.Editor
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.TestContext
import com.lowdragmc.lowdraglib2.uitest.UIScenario
import com.mojang.blaze3d.platform.InputConstants

import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.FileTime

import kotlin.math.abs

import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.NbtIo
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation

/** Regression for F8 hierarchy refresh and atomic rename publication. */
@LDLRegisterClient(
    name = "workspace_asset_rename",
    registry = "ldlib2:ui_scenario",
    group = "spark",
    environment = RegistrationEnvironment.DEV_ONLY,
)
/**
 * Holds the state of one scenario run. Every lambda reads the owner property at the moment it
 * runs, not when it was queued, so reassigning owner before reopening the screen redirects all
 * later steps to the new owner.
 */
class WorkspaceAssetRenameScenario : UIScenario {
    /**
     * Assigned in define before any step runs and replaced inside the reopen lambda. Every tree
     * lookup, expansion query and reflective read goes through whichever owner is current when a
     * step executes.
     */
    private lateinit var owner: DbeWorkspaceTypedShellScreen.Owner
    /**
     * Centre of the last row clicked by defineRow. contextMenuOnly uses it as the expected anchor
     * of the context menu, clamped to the root content box.
     */
    private var pointerX = 0F
    private var pointerY = 0F

    override fun configure(options: ScenarioOptions) {
        // GUI scale 4 is asserted again after the first refresh. The world is required because the
        // first step uses the server player. The 150-second budget must cover the whole run,
        // including several 30-second waits.
        options.guiScale(4).requiresWorld(true).scenarioTimeoutMs(150_000L)
    }

    override fun define(s: ScenarioBuilder) {
        // Tree row ids are built from these names: "pack:<pack>" for a pack,
        // "section:<pack>:<board>" for a board, and "node:<pack>/<board>/<path>" for an asset.
        // Expansion state uses the same path without the prefix.
        val pack = "000_workspace_rename"
        val otherPack = "001_workspace_context_other"
        owner = DbeWorkspaceTypedShellScreen.Owner()
        // Later checks derive the renamed and copied graph locations with replaceAfterLast('/',
        // ...), which swaps only the text after the last slash of this string.
        val graphId =
            LocalPackAssetIdentity
                .graphId(pack, ResourceLocation.parse("dbe_npc:animation_graphs/graph"))
                .toString()
        // Assigned inside the server lambda, so it is only readable after that step has run.
        // Reading it earlier throws, because it is a lateinit local.
        lateinit var treeId: String

        // Closes any screen first and then deletes each pack only if discover finds it. getOrThrow
        // turns a failed deletion into a teardown failure instead of silently leaving files
        // behind.
        s.teardown("remove isolated workspace assets") {
            it.mc().setScreen(null)
            if (LocalPackAccess.discover(pack) != null) LocalPackAccess.deletePack(pack).getOrThrow()
            if (LocalPackAccess.discover(otherPack) != null) LocalPackAccess.deletePack(otherPack).getOrThrow()
        }

        s
            .server("prepare isolated workspace assets") {
                // Grants operator status to the test player and binds the animated humanoid model
                // with no graph binding. Restoring the saved model then puts the player in a known
                // model state before the workspace opens.
                it.player().server.playerList.op(it.player().gameProfile)
                PlayerModelBindingService.saveModelIndex(it.player(), ModelDefaultHumanoid.animatedPlayerIndex)
                PlayerModelBindingService.saveAnimationGraphBinding(it.player(), null, null)
                PlayerModelBindingService.restoreSavedModel(it.player())
                // Deleting before creating removes anything left by an earlier run, so every id
                // and revision below starts from a new empty pack.
                if (LocalPackAccess.discover(pack) != null) LocalPackAccess.deletePack(pack).getOrThrow()
                LocalPackAccess.createPack(pack).getOrThrow()
                if (LocalPackAccess.discover(otherPack) != null) LocalPackAccess.deletePack(otherPack).getOrThrow()
                LocalPackAccess.createPack(otherPack).getOrThrow()
                // withPack scopes the authoring calls to this pack. single requires exactly one
                // tree in package "group" and throws if the new package holds none or several.
                // That tree id is rewritten later to check the rename.
                StateTreeStorageService.withPack(pack) {
                    StateTreeAuthoringService.createPackage("group", "Group")
                    treeId =
                        StateTreeAuthoringService
                            .listStateTrees()
                            .single { tree -> tree.packageId == "group" }
                            .id
                }
                // Writes an NPC preset by hand under files/npc/guard. It shows up as row
                // "node:<pack>/npc/guard" and is later renamed to sentinel_npc.
                val preset = LocalPackRoots.packRoot(pack).resolve("files/npc/guard")
                Files.createDirectories(preset)
                Files.writeString(
                    preset.resolve("preset.json"),
                    """{"id":"guard","displayName":"Guard"}""",
                )
                // The entity file is a gzip-compressed NBT compound holding only a CustomName. use
                // closes the stream after toByteArray has taken the bytes.
                Files.write(
                    preset.resolve("entity.nbt"),
                    ByteArrayOutputStream().use { output ->
                        val entity = CompoundTag()
                        entity.putString("CustomName", "Guard")
                        NbtIo.writeCompressed(entity, output)
                        output.toByteArray()
                    },
                )
                AnimationGraphFileStore.withPack(pack) {
                    val graph = ResourceLocation.parse(graphId)
                    val model = ModelDefaultHumanoid.animatedPlayerIndex
                    val userData =
                        JsonObject().apply {
                            addProperty("model_index", model.toString())
                            addProperty("graph_role", "animation")
                        }
                    // The template and the sidecar share the same userData, so model index and
                    // role match between them. The sidecar additionally carries the display name
                    // "Graph".
                    val detail = ForMcAnimationGraphAuthoringCodec.createTemplate(graph, model.location, userData)
                    val editor =
                        SparkAnimationGraphSidecarConfig.empty(userData).apply {
                            addProperty("display_name", "Graph")
                        }
                    // Stores the graph under the pack-scoped location with the player model as its
                    // model index. This gives the animation blueprint board exactly one asset for
                    // the later singleOrNull checks.
                    AnimationGraphFileStore.write(
                        AnimationGraphFileStore.AnimationGraphSource(
                            graph,
                            "spark_anim_dbe_npc_animation_graphs_graph",
                            "animation",
                            model.toString(),
                            "dbe:vanilla_player",
                            detail,
                            editor,
                        ),
                    )
                }
            }.openScreen("open F8 rename workspace") { createScreen() }
            .awaitModularUI()
            .waitUntil("catalog ready") { !owner.isPackLoading }
            .step("sidebar keeps its original fourteen percent width") {
                val sidebarWidth =
                    it
                        .el("#dbe-workspace-navigation-view")
                        .bounds()
                        .width()
                // Compares the sidebar width with the scaled window width. For example, at 480
                // scaled pixels the width must lie strictly between 57.6 and 76.8, which is 0.12
                // to 0.16 of the window.
                check(abs(sidebarWidth / it.mc().window.guiScaledWidth - 0.14F) < 0.02F)
            }
            .also { row -> defineRow(row, "pack:$pack", disclosure = true) }
            .waitUntil("pack expanded") { owner.isPackNodeExpandedForTest(pack) }
            .let { row ->
                val tree = "section:$pack:state_tree"
                // A plain click on the section content row must select it but leave it collapsed.
                // Expanding needs the disclosure click queued right after the check.
                defineRow(row, tree)
                row
                    .step("single click selects type without expanding") {
                        check(packTreeRows().single { candidate -> candidate.id == tree }.selected)
                        check(!owner.isPackNodeExpandedForTest("$pack/state_tree"))
                    }.also { expanded -> defineRow(expanded, tree, disclosure = true) }
                    .waitUntil("arrow expands without changing selection") {
                        // After the disclosure click, the section must be expanded and still
                        // selected; the arrow must not move the selection elsewhere.
                        owner.isPackNodeExpandedForTest("$pack/state_tree") &&
                            packTreeRows().single { candidate -> candidate.id == tree }.selected
                    }
            }.also { row ->
                val group = "node:$pack/state_tree/group"
                // Clicks the group row twice, once before and once after the check. Only the
                // second click expands the node, which the wait confirms before taking the
                // screenshot.
                defineRow(row, group)
                row
                    .step("group single click selects without expanding") {
                        check(packTreeRows().single { candidate -> candidate.id == group }.selected)
                        check(!owner.isPackNodeExpandedForTest("$pack/state_tree/group"))
                    }.also { selected -> defineRow(selected, group) }
                    .waitUntil("group double click expands") { owner.isPackNodeExpandedForTest("$pack/state_tree/group") }
                    .screenshot("workspace_rename_tree_selection")
            }.also { row ->
                contextMenuOnly(row, "pack:$pack")
                // Each call right-clicks one row and verifies that the click only selects it and
                // opens the menu, leaving the active editor state untouched, then closes the menu
                // with Escape.
                contextMenuOnly(row, "section:$pack:state_tree")
                contextMenuOnly(row, "node:$pack/state_tree/group")
                contextMenuOnly(row, "node:$pack/state_tree/group/main")
                contextMenuOnly(row, "section:$pack:animation_blueprint")
                contextMenuOnly(row, "section:$pack:npc")
            }.also { row ->
                defineRow(row, "pack:$pack")
                // Selects the pack with a left click so the toolbar unload button targets it. The
                // button opens a confirmation modal rather than acting at once.
                clickDialogButton(row, "#dbe-workspace-pack-unload")
            }.awaitElement(".__confirm-button__")
            .also { modal -> pressKey(modal, InputConstants.KEY_ESCAPE) }
            .step("ESC closes only confirmation") {
                // Escape must dismiss only the modal: the workspace screen stays open and the pack
                // is still loaded on disk.
                check(it.mc().screen is DbeWorkspaceTypedShellScreen)
                check(LocalPackAccess.isLoaded(pack))
            }.also { row -> clickDialogButton(row, "#dbe-workspace-pack-unload") }
            .awaitElement(".__confirm-button__")
            .also { modal -> pressKey(modal, InputConstants.KEY_NUMPADENTER) }
            .waitUntil("numpad Enter stages unload without closing F8") {
                // Numpad Enter confirms the unload. The pack stays loaded on disk while its row
                // detail switches to the unloaded label, so the unload exists only as a draft
                // change.
                it.mc().screen is DbeWorkspaceTypedShellScreen &&
                    LocalPackAccess.isLoaded(pack) &&
                    packTreeRows().single { row -> row.id == "pack:$pack" }.detail.string ==
                    Component.translatable("screen.dbe_npc.workspace.pack.unloaded").string
            }.step("undo staged unload") {
                // Modifier value 2 is the GLFW control bit, so this is Ctrl+Z, which must undo the
                // staged unload in the draft.
                it.input().keyDown(InputConstants.KEY_Z, 2)
                it.input().keyUp(InputConstants.KEY_Z, 2)
            }.waitUntil("pack restored in F8 draft") {
                packTreeRows().single { row -> row.id == "pack:$pack" }.detail.string ==
                    Component.translatable("screen.dbe_npc.workspace.pack.loaded").string
            }.also { row -> contextMenuOnly(row, "pack:$otherPack") }
            .also { row -> clickDialogButton(row, "#dbe-workspace-pack-unload") }
            .awaitElement(".__confirm-button__")
            .also { modal -> pressKey(modal, InputConstants.KEY_RETURN) }
            .waitUntil("toolbar unload targets the right-clicked pack only") {
                // otherPack was only right-clicked, yet the toolbar unload must act on it alone.
                // The first pack has to keep its loaded label.
                packTreeRows().single { row -> row.id == "pack:$otherPack" }.detail.string ==
                    Component.translatable("screen.dbe_npc.workspace.pack.unloaded").string &&
                    packTreeRows().single { row -> row.id == "pack:$pack" }.detail.string ==
                    Component.translatable("screen.dbe_npc.workspace.pack.loaded").string
            }.step("undo other pack unload") {
                it.input().keyDown(InputConstants.KEY_Z, 2)
                it.input().keyUp(InputConstants.KEY_Z, 2)
            }.waitUntil("other pack restored in F8 draft") {
                packTreeRows().single { row -> row.id == "pack:$otherPack" }.detail.string ==
                    Component.translatable("screen.dbe_npc.workspace.pack.loaded").string
            }.also { row -> defineRow(row, "pack:$pack") }
            .also { row -> clickDialogButton(row, "#dbe-workspace-pack-create") }
            .awaitElement("#dbe-workspace-input")
            .also { modal -> pressKey(modal, InputConstants.KEY_ESCAPE) }
            .step("ESC closes only text input") {
                // Escape on the create-pack text input must close only the input and leave the
                // workspace screen showing.
                check(it.mc().screen is DbeWorkspaceTypedShellScreen)
            }
        // Captured by the conflict dialog callback. It stays null until a choice is made, which
        // lets the Escape check tell cancel apart from any choice.
        var conflictChoice: LocalAssetMoveConflictChoice? = null
        s
            .step("show move conflict dialog") {
                // Opens a move-conflict dialog directly through the owner. Its callback stores
                // whichever choice the user confirms.
                owner.moveConflictAction(
                    Component.literal("Conflict"),
                    Component.literal("Choose"),
                    { choice -> conflictChoice = choice },
                )
            }
        // Escape must close the dialog without calling the callback at all.
        pressKey(s, InputConstants.KEY_ESCAPE)
        s.step("ESC cancels move conflict") {
            check(it.mc().screen is DbeWorkspaceTypedShellScreen && conflictChoice == null)
        }
        s
            .step("show move conflict dialog again") {
                owner.moveConflictAction(
                    Component.literal("Conflict"),
                    Component.literal("Choose"),
                    { choice -> conflictChoice = choice },
                )
            }
        // Enter must resolve the dialog with RENAME_MOVED as the default choice.
        pressKey(s, InputConstants.KEY_RETURN)
        s.step("Enter resolves move conflict") {
            check(conflictChoice == LocalAssetMoveConflictChoice.RENAME_MOVED)
        }

        // Expands down to the group package before the renames. Each expandNode waits until its
        // row is on screen and clicks the arrow only if the node is closed.
        expandNode(s, "pack:$pack", pack)
        expandNode(s, "section:$pack:state_tree", "$pack/state_tree")
        expandNode(s, "node:$pack/state_tree/group", "$pack/state_tree/group")
        // Renames the child tree first and the package second. After both renames the tree row
        // sits at node:<pack>/state_tree/sentinel/entry in the draft.
        renameRow(s, "node:$pack/state_tree/group/main", "入口", "entry")
        renameRow(s, "node:$pack/state_tree/group", "守卫组", "sentinel")
        expandNode(s, "pack:$pack", pack)
        // Renaming the package rebuilt the tree, so the pack is expanded again before the
        // animation blueprint section is opened by its arrow.
        defineRow(s, "section:$pack:animation_blueprint", disclosure = true)
        contextMenuOnly(s, "node:$pack/animation_blueprint/graph")
        renameRow(s, "node:$pack/animation_blueprint/graph", "动作图", "motion")
        expandNode(s, "pack:$pack", pack)
        defineRow(s, "section:$pack:npc", disclosure = true)
        // The first two renames keep id guard and change only the label. The third uses the
        // context menu and also changes the id, so only the last name and id should survive the
        // refresh.
        renameRow(s, "node:$pack/npc/guard", "守卫临时一", "guard")
        renameRow(s, "node:$pack/npc/guard", "守卫临时二", "guard")
        renameRow(s, "node:$pack/npc/guard", "守卫", "sentinel_npc", rightClick = true)

        // Captures the tree while all renames are still drafts and nothing has been written yet.
        s.screenshot("workspace_rename_pending")

        // Refresh must write every drafted rename to disk while the workspace stays open. The NPC
        // folder moving from guard to sentinel_npc serves as the disk-side signal.
        clickDialogButton(s, "#dbe-workspace-refresh")
        s
            .timeoutMs(30_000L)
            .waitUntil("refresh writes all assets while F8 stays open") {
                it.mc().screen is DbeWorkspaceTypedShellScreen &&
                    !owner.isPackLoading &&
                    Files.isDirectory(LocalPackRoots.packRoot(pack).resolve("files/npc/sentinel_npc")) &&
                    !Files.exists(LocalPackRoots.packRoot(pack).resolve("files/npc/guard"))
            }.also { row ->
                expandNode(row, "pack:$pack", pack)
                expandNode(row, "section:$pack:state_tree", "$pack/state_tree")
                // After the refresh rebuilds the tree, the renamed package row must exist at its
                // new id before its actions are queried.
                defineRow(row, "node:$pack/state_tree/sentinel")
            }.step("saved namespaced package resolves to its official local folder") {
                check(it.mc().options.guiScale().get() == 4)
                // The selected package must offer an enabled open_asset_folder action.
                check(owner.selectedTreeActions().any { action -> action.id == "open_asset_folder" && action.enabled })
                val folder = LocalPackAssetTransfer.officialPath(pack, LocalStorageBoard.STATE_TREE, "sentinel")
                // The resolved official path must exist as a directory and contain a namespaces
                // segment.
                check(folder != null && Files.isDirectory(folder) && folder.toString().contains("namespaces"))
                // For example, a tree id containing state_trees/group/main must now be listed with
                // state_trees/sentinel/entry. If that substring were absent, replace would return
                // the id unchanged.
                val expectedTree = treeId.replace("state_trees/group/main", "state_trees/sentinel/entry")
                check(StateTreeStorageService.withPack(pack) { expectedTree in StateTreeAuthoringService.listStateTrees().map { it.id } })
            }

        // Maps each regular file under files to its modification time. An insertion-ordered map
        // keeps the later comparison in walk order.
        val verifiedFiles = linkedMapOf<Path, FileTime>()
        expandNode(s, "node:$pack/state_tree/sentinel", "$pack/state_tree/sentinel")
        defineRow(s, "node:$pack/state_tree/sentinel/entry")

        // The workbench name field must lie inside the player selection panel.
        s
            .awaitElement("#dbe-player-name-draft")
            .waitUntil("name input is visible inside the player workbench") {
                // The name field must lie fully inside the selection panel on both axes and be at
                // least 30 pixels wide. This wait also runs again until the layout settles.
                val name = it.el("#dbe-player-name-draft").bounds()
                val selection = it.el("#dbe-player-selection").bounds()
                name.y() >= selection.y() &&
                    name.y() + name.height() <= selection.y() + selection.height() &&
                    name.x() >= selection.x() &&
                    name.x() + name.width() <= selection.x() + selection.width() &&
                    name.width() >= 30F
            }.typeInto("#dbe-player-name-draft", "")
        // An empty name is typed into the field first. The right-clicks that follow must preserve
        // the editor's draft, and the refresh must not save the blank name.
        contextMenuOnly(s, "section:$pack:animation_blueprint")
        contextMenuOnly(s, "node:$pack/state_tree/sentinel", capture = true)
        clickDialogButton(s, "#dbe-workspace-refresh")
        s
            .step("empty name stays unsaved and the official name is preserved") {
                // The field keeps the empty draft, while storage still lists a tree under the
                // display name set by the earlier rename.
                check(it.el("#dbe-player-name-draft").text().isEmpty())
                check(
                    StateTreeStorageService.withPack(pack) {
                        StateTreeAuthoringService.listStateTrees().any { tree -> tree.displayName == "入口" }
                    },
                )
            }.screenshot("workspace_refresh_name_input")
        s
            .awaitElement("#dbe-player-name-draft")
            .typeInto("#dbe-player-name-draft", "  入口已刷新  ")
        // The typed name has leading and trailing spaces. The wait below expects the stored
        // display name without them, so refresh must save it trimmed.
        clickDialogButton(s, "#dbe-workspace-refresh")
        s
            .timeoutMs(30_000L)
            .waitUntil("refresh saves active name input without a separate rename action") {
                it.mc().screen is DbeWorkspaceTypedShellScreen &&
                    !owner.isPackLoading &&
                    StateTreeStorageService.withPack(pack) {
                        StateTreeAuthoringService.listStateTrees().any { tree -> tree.displayName == "入口已刷新" }
                    }
            }.step("record saved files before unchanged refresh") {
                // Files.walk returns a stream holding open directory handles; use closes it after
                // the timestamps are recorded.
                Files.walk(LocalPackRoots.packRoot(pack).resolve("files")).use { paths ->
                    paths
                        .filter { path -> Files.isRegularFile(path) }
                        .forEach { path -> verifiedFiles[path] = Files.getLastModifiedTime(path) }
                }
            }
        // Refreshes with nothing changed.
        clickDialogButton(s, "#dbe-workspace-refresh")
        s.waitUntil("unchanged refresh completes without closing F8") {
            it.mc().screen is DbeWorkspaceTypedShellScreen && !owner.isPackLoading
        }
        s.step("unchanged refresh preserves official files") {
            // Every recorded file must keep its exact timestamp. Any rewrite of an unchanged asset
            // would fail here.
            check(verifiedFiles.all { (path, stamp) -> Files.getLastModifiedTime(path) == stamp })
        }

        expandNode(s, "section:$pack:npc", "$pack/npc")
        defineRow(s, "node:$pack/npc/sentinel_npc")
        s.awaitElement("#dbe-npc-tab-attributes")
        // Opens the attributes tab, which holds the NPC name field.
        clickDialogButton(s, "#dbe-npc-tab-attributes")
        s
            .awaitElement("#dbe-npc-basic-name")
            .waitUntil("NPC saved snapshot is ready before editing") {
                // Editing waits until the field shows the saved name and no NPC save is pending.
                // Typing before the snapshot loads could be overwritten by it.
                it.el("#dbe-npc-basic-name").text() == "守卫" &&
                    !owner.isNpcSavePendingForTest()
            }.typeInto("#dbe-npc-basic-name", "守卫刷新")
        clickDialogButton(s, "#dbe-workspace-refresh")
        s
            .timeoutMs(30_000L)
            .waitUntil("refresh awaits NPC save and commits the official template") {
                // Refresh must wait for the pending NPC save and then commit. The template
                // metadata is parsed as JSON, and its displayName must equal the edited name.
                it.mc().screen is DbeWorkspaceTypedShellScreen &&
                    !owner.isPackLoading &&
                    !owner.isNpcSavePendingForTest() &&
                    JsonParser
                        .parseString(
                            NpcTemplateStorage
                                .read("sentinel_npc", pack)
                                .metadataJson,
                        ).asJsonObject
                        .get("displayName")
                        ?.asString == "守卫刷新"
            }

        // Repeated renames of the same NPC must publish a single content revision.
        var beforeRenameRevision = 0L
        s.step("record revision before repeated NPC names") {
            // Stores the pack's content revision before two more label-only renames of the same
            // NPC.
            beforeRenameRevision = LocalPackAccess.contentRevision(pack)
        }
        renameRow(s, "node:$pack/npc/sentinel_npc", "守卫倒数第二版", "sentinel_npc")
        renameRow(s, "node:$pack/npc/sentinel_npc", "守卫终版", "sentinel_npc")
        var graphCount = 0
        var packageCount = 0
        var treeCount = 0
        // Escape leaves the workspace. Closing must commit the two pending renames without an
        // explicit refresh.
        pressKey(s, InputConstants.KEY_ESCAPE)
        s
            .timeoutMs(30_000L)
            .waitUntil("F8 leave commits all renamed assets") {
                it.mc().screen !is DbeWorkspaceTypedShellScreen &&
                    Files.isDirectory(LocalPackRoots.packRoot(pack).resolve("files/npc/sentinel_npc")) &&
                    !Files.exists(LocalPackRoots.packRoot(pack).resolve("files/npc/guard"))
            }.openScreen("reopen F8 after commit") {
                // A fresh owner is created inside the lambda, so steps after the reopen read the
                // new screen's state instead of the closed one.
                owner = DbeWorkspaceTypedShellScreen.Owner()
                createScreen()
            }.awaitModularUI()
            .waitUntil("renamed catalog ready") {
                !owner.isPackLoading && packTreeRows().any { row -> row.id == "pack:$pack" }
            }.step("repeated NPC names publish exactly once") {
                // Both renames before closing must add exactly one to the content revision, for
                // example going from 7 to 8 rather than to 9.
                check(LocalPackAccess.contentRevision(pack) == beforeRenameRevision + 1L)
            }
            ?.waitUntil("renamed assets scanned") {
                // Reads the loaded pack catalog directly. Each missing piece returns false so the
                // wait polls again rather than failing.
                val info =
                    DbeWorkspacePackLoader
                        .read()
                        .singleOrNull { candidate -> candidate.id() == pack } ?: return@waitUntil false
                val tree =
                    info
                        .boards()
                        .single { board -> board.id() == "state_tree" }
                        .assets()
                        .singleOrNull { asset -> asset.id() == "sentinel" }
                        ?: return@waitUntil false
                // singleOrNull yields null when a board holds zero assets or more than one. The
                // safe calls below then make the whole condition false.
                val graph = info.boards().single { board -> board.id() == "animation_blueprint" }.assets().singleOrNull()
                val npc = info.boards().single { board -> board.id() == "npc" }.assets().singleOrNull()
                // The package label, child tree id and label, graph id and label, and NPC id and
                // label must all match the values chosen in the renames and the name edits.
                tree.label() == "守卫组" &&
                    tree.children().any { child -> child.id() == "entry" && child.label() == "入口已刷新" } &&
                    graph?.id() == "motion" &&
                    graph.label() == "动作图" &&
                    npc?.id() == "sentinel_npc" &&
                    npc.label() == "守卫终版"
            }?.also { row ->
                expandNode(row, "pack:$pack", pack)
                expandNode(row, "section:$pack:state_tree", "$pack/state_tree")
                expandNode(row, "node:$pack/state_tree/sentinel", "$pack/state_tree/sentinel")
                expandNode(row, "section:$pack:animation_blueprint", "$pack/animation_blueprint")
                expandNode(row, "section:$pack:npc", "$pack/npc")
            }?.screenshot("workspace_rename_reopened")
            ?.step("renamed tree and graph references remain readable") {
                // Both the rewritten tree id and the renamed graph location must resolve in
                // storage, confirming that references survived the commit.
                val expected = treeId.replace("state_trees/group/main", "state_trees/sentinel/entry")
                check(StateTreeStorageService.withPack(pack) { expected in StateTreeAuthoringService.listStateTrees().map { it.id } })
                check(
                    AnimationGraphFileStore.withPack(pack) {
                        AnimationGraphFileStore.read(ResourceLocation.parse(graphId.replaceAfterLast('/', "motion"))) != null
                    },
                )
            }?.also { row -> defineRow(row, "node:$pack/state_tree/sentinel/entry") }
            ?.awaitElement("#dbe-player-binding-model")
            ?.also { row ->
                for (section in listOf("model", "state_tree", "animation_graph")) {
                    // Each binding section is opened in turn, and its layout is checked against
                    // the same constraints.
                    clickDialogButton(row, "#dbe-player-binding-$section")
                    row
                        .waitUntil("$section panels fill the available workbench") { probe ->
                            val workbench = probe.el("#dbe-player-model-workbench").bounds()
                            val status = probe.el("#dbe-player-status").bounds()
                            val selection = probe.el("#dbe-player-selection").bounds()
                            val mounted = probe.el("#dbe-player-mounted-scroller").bounds()
                            val heading = probe.el("#dbe-player-selection-heading").bounds()
                            val preview = probe.el("#dbe-player-model-preview-section").bounds()
                            probe.attach(
                                "$section layout",
                                "workbench=$workbench selection=$selection mounted=$mounted heading=$heading preview=$preview",
                            )
                            // The panels must fill the workbench down to the status bar, and the
                            // selection must be about 0.739 of the preview width, within 0.05. For
                            // example, a preview of 92 needs a selection of about 68. The preview
                            // sits 1 to 6 pixels to the right of the selection.
                            workbench.height() > 40F &&
                                abs(workbench.y() + workbench.height() - status.y()) <= 8F &&
                                abs(selection.height() - workbench.height()) <= 2F &&
                                mounted.height() >= selection.height() - 110F &&
                                heading.y() - mounted.y() - mounted.height() in 0F..5F &&
                                selection.y() + selection.height() - heading.y() <= 75F &&
                                selection.width() > 40F &&
                                preview.width() > 40F &&
                                abs(selection.width() / preview.width() - 0.7391305F) < 0.05F &&
                                preview.x() - selection.x() - selection.width() in -1F..6F &&
                                preview.x() + preview.width() <= workbench.x() + workbench.width() + 1F &&
                                abs(preview.height() - workbench.height()) <= 2F
                        }?.screenshot("workspace_panel_$section")
                }
                // Selecting the renamed graph row must make the binding transfer available for
                // mounting.
                defineRow(row, "node:$pack/animation_blueprint/motion")
            }?.waitUntil("graph can be mounted") { owner.bindingTransferAvailable(true) }
            ?.also { row -> clickDialogButton(row, "#dbe-workspace-binding-add") }
            ?.awaitElement("#dbe-player-mounted-0")
            ?.also { row -> clickDialogButton(row, "#dbe-player-mounted-0") }
            ?.typeInto("#dbe-player-name-draft", "Mounted graph")
            ?.also { row -> clickDialogButton(row, "#dbe-workspace-refresh") }
            ?.timeoutMs(30_000L)
            ?.waitUntil("mounted name saved") {
                // Besides the pack load, the asset commit must also finish, and the session's
                // saved selected name must equal the typed name.
                !owner.isPackLoading && !owner.isAssetCommitPending && playerSession().savedSelectedName() == "Mounted graph"
            }?.step("right click mounted graph") {
                // Button 1 is the right mouse button; pressing it on the mounted entry opens the
                // workspace context menu.
                it.el("#dbe-player-mounted-0").bounds().also { bounds ->
                    it.input().mouseDown(bounds.centerX(), bounds.centerY(), 1)
                    it.input().mouseUp(bounds.centerX(), bounds.centerY(), 1)
                }
            }
            ?.awaitElement("#dbe-workspace-context-menu")
            ?.also { row -> clickDialogButton(row, "#dbe-workspace-context-3") }
            ?.awaitElement("#dbe-workspace-rename-name")
            ?.typeInto("#dbe-workspace-rename-name", "Mounted renamed")
            ?.also { row -> pressKey(row, InputConstants.KEY_RETURN) }
            ?.waitUntil("mounted rename updates draft") {
                val label =
                    "Mounted renamed"
                // The rename dialog from the mounted entry must change the draft label of the
                // motion row, matched only by its id suffix.
                packTreeRows().any { row ->
                    row.id.endsWith("/motion") && row.label.string == label
                }
            }?.also { row -> clickDialogButton(row, "#dbe-workspace-refresh") }
            ?.timeoutMs(30_000L)
            ?.waitUntil("mounted rename published") { !owner.isPackLoading && !owner.isAssetCommitPending }
            ?.also { row -> clickDialogButton(row, "#dbe-player-mounted-0") }
            ?.waitUntil("mounted graph can be removed") { owner.bindingTransferAvailable(false) }
            ?.also { row -> clickDialogButton(row, "#dbe-workspace-binding-remove") }
            ?.awaitElement("#dbe-player-mounted-empty")
            ?.let { row ->
                defineRow(row, "section:$pack:animation_blueprint")
                // Counts the graph rows of this pack before pressing create, so the next wait can
                // demand exactly one more.
                row.step("record graph count before new") {
                    graphCount =
                        packTreeRows().count { item ->
                            item.id.startsWith("node:$pack/animation_blueprint/")
                        }
                }
            }?.also { row -> clickDialogButton(row, "#dbe-player-create") }
            ?.waitUntil("new button creates a graph in current pack") {
                // The create button must add exactly one graph row in the current pack.
                !owner.isPackLoading &&
                    packTreeRows().count { row -> row.id.startsWith("node:$pack/animation_blueprint/") } == graphCount + 1
            }?.also { row -> clickDialogButton(row, "#dbe-player-binding-state_tree") }
            ?.waitUntil("state tree page is ready to create a package") {
                // On the state tree section with no package selected, create must make a new
                // package.
                playerSession().activeSection == "state_tree" && playerSession().selectedPackageId() == null
            }?.let { row ->
                row.step("record package count before new") {
                    // Counts only top-level package rows, whose id has no slash after the board
                    // prefix. For example, node:<pack>/state_tree/sentinel counts, while
                    // node:<pack>/state_tree/sentinel/entry does not.
                    packageCount =
                        packTreeRows().count { item ->
                            item.id.startsWith("node:$pack/state_tree/") && !item.id.substringAfter("node:$pack/state_tree/").contains('/')
                        }
                }
            }?.also { row -> clickDialogButton(row, "#dbe-player-create") }
            ?.waitUntil("new button creates a state tree package") {
                !owner.isPackLoading &&
                    packTreeRows().count { row ->
                        row.id.startsWith("node:$pack/state_tree/") && !row.id.substringAfter("node:$pack/state_tree/").contains('/')
                    } == packageCount + 1
            }?.also { row -> defineRow(row, "node:$pack/state_tree/sentinel/entry") }
            ?.waitUntil("existing tree selects its owning package for creation") {
                // Selecting an existing tree must make its owning package the target of create.
                playerSession().activeSection == "state_tree" && playerSession().selectedPackageId() == "sentinel"
            }?.let { row ->
                row.step("record selected package children") {
                    // Counts every row under the sentinel package before create, so the next wait
                    // can demand exactly one more child.
                    treeCount =
                        packTreeRows().count { item ->
                            item.id.startsWith("node:$pack/state_tree/sentinel/")
                        }
                }
            }?.also { row -> clickDialogButton(row, "#dbe-player-create") }
            ?.waitUntil("new button creates inside selected package") {
                !owner.isPackLoading &&
                    packTreeRows().count { row -> row.id.startsWith("node:$pack/state_tree/sentinel/") } == treeCount + 1
            }?.also { row ->
                clickDialogButton(row, "#dbe-workspace-refresh")
                // The new assets are published before the copy-and-paste steps.
                row.timeoutMs(30_000L).waitUntil("new assets published before close") { !owner.isPackLoading && !owner.isAssetCommitPending }
            }?.also { row -> defineRow(row, "node:$pack/animation_blueprint/motion") }
            ?.also { it.workspaceAssetAction({ owner }, "copy_graph") }
            ?.also { row -> defineRow(row, "section:$pack:animation_blueprint") }
            ?.step("paste copied graph through keyboard") {
                // Ctrl+V with the section selected pastes the copied graph. The copy is expected
                // to appear as motion_copy.
                it.input().keyDown(InputConstants.KEY_V, 2)
                it.input().keyUp(InputConstants.KEY_V, 2)
            }?.waitUntil("copied graph is staged") {
                !owner.isPackLoading && packTreeRows().any { row -> row.id == "node:$pack/animation_blueprint/motion_copy" }
            }?.also { row -> defineRow(row, "node:$pack/animation_blueprint/motion_copy") }
            ?.also { it.workspaceAssetAction({ owner }, "open_graph") }
            ?.timeoutMs(30_000L)
            ?.waitUntil("staged graph opens after publication") {
                // The graph editor is detected by a declared field whose name ends with
                // sparkAnimationSidebarUi. The copied graph must also exist in storage, because it
                // opens only after publication.
                val screen = it.mc().screen
                screen != null &&
                    screen.javaClass.declaredFields.any { field -> field.name.endsWith("sparkAnimationSidebarUi") } &&
                    AnimationGraphFileStore.withPack(pack) {
                        AnimationGraphFileStore.exists(ResourceLocation.parse(graphId.replaceAfterLast('/', "motion_copy")))
                    }
            }?.also { row -> pressKey(row, InputConstants.KEY_ESCAPE) }
            ?.waitUntil("graph editor returns to workspace") {
                // The first Escape must return from the graph editor to the workspace, and the
                // second must close the workspace.
                it.mc().screen is DbeWorkspaceTypedShellScreen && !owner.isPackLoading
            }?.also { row -> pressKey(row, InputConstants.KEY_ESCAPE) }
            ?.waitUntil("workspace closes after compact layout operations") { it.mc().screen !is DbeWorkspaceTypedShellScreen }
    }

    /**
     * Builds the screen with the current owner and reads its private editor field by reflection.
     * The appearance screen scale is then set to 4 and applied, matching the scenario's GUI scale.
     */
    private fun createScreen(): DbeWorkspaceTypedShellScreen =
        DbeWorkspaceTypedShellScreen(null, owner).also { screen ->
            val editor =
                screen.javaClass
                    .getDeclaredField("editor")
                    .apply { isAccessible = true }
                    .get(screen) as Editor
            val settings =
                editor.editorSettings.getSettings(AppearanceSettings.ID).orElseThrow() as AppearanceSettings
            settings.screenScale = 4
            editor.editorSettings.applyCurrentSettings()
        }

    /**
     * Queues one step that presses and releases the key with no modifiers.
     */
    private fun pressKey(
        s: ScenarioBuilder,
        key: Int,
    ) {
        s.step("key $key") {
            it.input().keyDown(key, 0)
            it.input().keyUp(key, 0)
        }
    }

    /**
     * Records the editor state in one step, right-clicks the row, then checks that the menu opened
     * in the right place without changing that state. The menu is closed afterwards.
     */
    private fun contextMenuOnly(
        s: ScenarioBuilder,
        rowId: String,
        capture: Boolean = false,
    ) {
        // These locals are shared between the recording step and the checking step. They are
        // overwritten when the recording step runs, not when this function is called.
        var activePack: Any? = null
        // This initial read happens while the scenario is being defined. The recording step
        // replaces it before the comparison uses it.
        var pane: Any? = owner.activePane
        var section = ""
        var name = ""
        var treeId: String? = null
        s.step("record active editor before right click $rowId") {
            // selectedPackId is private to the owner, so it is read by reflection, both here and
            // in the check below.
            activePack =
                owner.javaClass
                    .getDeclaredField("selectedPackId")
                    .apply { isAccessible = true }
                    .get(owner)
            pane = owner.activePane
            section = playerSession().activeSection
            name = playerSession().nameDraft
            treeId = playerSession().selectedTreeId()
        }
        // Button 1 makes this a right click. defineRow also stores the pointer centre that the
        // position check below uses.
        defineRow(s, rowId, button = 1)
        s.awaitElement("#dbe-workspace-context-menu").step("right click only selects and opens menu $rowId") {
            val menu = it.el("#dbe-workspace-context-menu").element()
            val root = menu.modularUI!!.ui.rootElement
            // The menu's grandparent must be the UI root, so the menu is not clipped by the dock
            // that holds the tree.
            check(menu.parent?.parent === root) { "Menu must escape dock clipping" }
            val bounds = it.el("#dbe-workspace-context-menu").bounds()
            check(abs(bounds.width() - 78F) < 1F)
            // The menu anchor is the pointer clamped into the root box. For example, with root x
            // 0, width 480 and menu width 78, a pointer at 450 gives 402. coerceAtLeast keeps the
            // upper bound from dropping below the lower one, which would make coerceIn throw.
            val expectedX =
                pointerX.coerceIn(
                    root.contentX,
                    (root.contentX + root.contentWidth - bounds.width()).coerceAtLeast(root.contentX),
                )
            val expectedY =
                pointerY.coerceIn(
                    root.contentY,
                    (root.contentY + root.contentHeight - bounds.height()).coerceAtLeast(root.contentY),
                )
            // Allows 1.5 pixels of drift from the clamped pointer position on each axis.
            check(abs(bounds.x() - expectedX) < 1.5F && abs(bounds.y() - expectedY) < 1.5F)
            check(
                activePack ==
                    owner.javaClass
                        .getDeclaredField("selectedPackId")
                        .apply { isAccessible = true }
                        .get(owner),
            )
            check(owner.activePane === pane && playerSession().activeSection == section)
            check(playerSession().nameDraft == name && playerSession().selectedTreeId() == treeId)
            // The clipboard target must become the right-clicked row, even though nothing else in
            // the editor changed.
            check(owner.selectedPackNodeForClipboard() == rowId)
        }
        if (capture) s.screenshot("workspace_context_preserves_editor")
        pressKey(s, InputConstants.KEY_ESCAPE)
    }

    /**
     * Waits until the node is either already expanded or its row is on screen, clicks its arrow
     * only if it is still closed, and then waits for the expansion.
     */
    private fun expandNode(
        s: ScenarioBuilder,
        rowId: String,
        packNodeId: String,
    ) {
        s.waitUntil("$rowId visible before expansion") {
            // isRowVisible scrolls the tree when the row is off screen, so polling this condition
            // also moves the row into view.
            owner.isPackNodeExpandedForTest(packNodeId) || isRowVisible(it, rowId)
        }?.step("expand $rowId when closed") {
            // The expansion state is checked again inside the step, because it may have changed
            // since the wait. Clicking the arrow of an open node would collapse it.
            if (!owner.isPackNodeExpandedForTest(packNodeId)) {
                it
                    .el("#dbe-workspace-pack-${rowIndex(rowId)}-disclosure")
                    .bounds()
                    .also { bounds ->
                        it.input().mouseDown(bounds.centerX(), bounds.centerY(), 0)
                        it.input().mouseUp(bounds.centerX(), bounds.centerY(), 0)
                    }
            }
        }?.waitUntil("$rowId expanded") { owner.isPackNodeExpandedForTest(packNodeId) }
    }

    /**
     * playerOwner is a private field of the owner. The cast fails if it holds another type.
     */
    private fun playerSession(): DbePlayerWorkspaceTypedSession =
        owner.javaClass
            .getDeclaredField("playerOwner")
            .apply { isAccessible = true }
            .get(owner) as DbePlayerWorkspaceTypedSession

    /**
     * Calls the owner's private buildPackTree on every use, so each call sees the current draft. A
     * row's index in this list selects the element ids of the form #dbe-workspace-pack-<index>-...
     */
    @Suppress("UNCHECKED_CAST")
    private fun packTreeRows(): List<DbeWorkspaceTreeRow> =
        owner.javaClass
            .getDeclaredMethod("buildPackTree")
            .apply { isAccessible = true }
            .invoke(owner) as List<DbeWorkspaceTreeRow>

    /**
     * Fails with the row id when the row is absent, instead of building a selector with index -1.
     */
    private fun rowIndex(rowId: String): Int = packTreeRows().indexOfFirst { row -> row.id == rowId }.also { check(it >= 0) { "Missing row $rowId" } }

    /**
     * Reports whether the row's centre lies strictly inside the scroller viewport. As a side
     * effect, it scrolls one step toward the row when the row is not visible.
     */
    private fun isRowVisible(
        c: TestContext,
        rowId: String,
    ): Boolean {
        val row = c.el("#dbe-workspace-pack-${rowIndex(rowId)}-content").bounds()
        val scrollerNode = c.el("#dbe-workspace-pack-scroller")
        val scroller = scrollerNode.`as`(ScrollerView::class.java)
        val viewport = scroller.viewPort
        val visible = row.centerY() > viewport.contentY && row.centerY() < viewport.contentY + viewport.contentHeight
        // Scroll toward the row when its center lies outside the viewport.
        if (!visible) {
            // Scrolls at the viewport centre with +1 when the row is above the viewport and -1
            // otherwise. One step per poll lets the wait stop as soon as the row comes into view.
            c.input().scroll(
                viewport.contentX + viewport.contentWidth / 2,
                viewport.contentY + viewport.contentHeight / 2,
                if (row.centerY() <= viewport.contentY) 1.0 else -1.0,
            )
        }
        // Attaches the row, viewport and scroller values to the report, so a row that never comes
        // into view can be diagnosed.
        c.attach(
            "treeScroll",
            "row=$row port=${viewport.contentX},${viewport.contentY},${viewport.contentWidth},${viewport.contentHeight} content=${scroller.containerHeight} value=${scroller.verticalScroller.normalizedValue}",
        )
        return visible
    }

    /**
     * Press and release are separate steps, so the UI processes the press before the release. The
     * release reuses the stored centre even if the layout shifts in between.
     */
    private fun clickDialogButton(
        s: ScenarioBuilder,
        selector: String,
    ) {
        var center = 0F to 0F
        s
            .step("press $selector") {
                it
                    .el(selector)
                    .bounds()
                    .also { bounds ->
                        center = bounds.centerX() to bounds.centerY()
                        it.input().mouseDown(bounds.centerX(), bounds.centerY(), 0)
                    }
            }?.step("release $selector") { it.input().mouseUp(center.first, center.second, 0) }
    }

    /**
     * Waits until the row is in view, then clicks either its content or its disclosure part with
     * the given button. The click point is stored for the context menu check.
     */
    private fun defineRow(
        s: ScenarioBuilder,
        rowId: String,
        disclosure: Boolean = false,
        button: Int = 0,
    ) {
        s.waitUntil("$rowId visible") { isRowVisible(it, rowId) }.step("click $rowId") {
            val part = if (disclosure) "disclosure" else "content"
            val target = it.el("#dbe-workspace-pack-${rowIndex(rowId)}-$part").bounds()
            val viewport = it.el("#dbe-workspace-pack-scroller").bounds()
            // The target must have a nonzero size and a centre horizontally inside the scroller,
            // so a clipped row is never clicked.
            check(
                target.width() > 0F &&
                    target.height() > 0F &&
                    target.centerX() > viewport.x() &&
                    target.centerX() < viewport.x() + viewport.width(),
            ) { "Asset row click target is outside its viewport: $rowId" }
            it.input().mouseDown(target.centerX(), target.centerY(), button)
            it.input().mouseUp(target.centerX(), target.centerY(), button)
            // Stored after the click, so contextMenuOnly compares the menu position with this
            // exact point.
            pointerX = target.centerX()
            pointerY = target.centerY()
        }
    }

    /**
     * Opens the rename dialog either through the toolbar or through the context menu, types the
     * name and id, checks the label alignment, and confirms with Enter. It then waits until the
     * draft tree shows a row with that id suffix and label.
     */
    private fun renameRow(
        s: ScenarioBuilder,
        rowId: String,
        name: String,
        id: String,
        rightClick: Boolean = false,
    ) {
        defineRow(s, rowId, button = if (rightClick) 1 else 0)
        if (rightClick) {
            var menuPress = 0F to 0F
            s
                .awaitElement("#dbe-workspace-context-menu")
                .step("press context rename beyond sidebar boundary") {
                    // Finds the menu index of the first action whose id starts with rename, so the
                    // selector follows the action order of the selected row.
                    val renameIndex = owner.selectedTreeActions().indexOfFirst { it.id.startsWith("rename") }
                    check(renameIndex >= 0)
                    val rename = it.el("#dbe-workspace-context-$renameIndex")
                    val bounds = rename.bounds()
                    // Press near the right edge, away from the action's text.
                    val padding = 3F
                    // Presses 3 pixels from the action's right edge. For example, bounds at x 100
                    // with width 78 give x 175. The check below requires that point to lie past
                    // the sidebar's right edge.
                    val x = bounds.x() + bounds.width() - padding
                    val y = bounds.centerY()
                    val sidebar = it.el("#dbe-workspace-navigation-view").bounds()
                    check(rename.element().isActive && x > sidebar.x() + sidebar.width())
                    menuPress = x to y
                    it.input().mouseDown(x, y, 0)
                }.step("release context rename") { it.input().mouseUp(menuPress.first, menuPress.second, 0) }
        } else {
            // The toolbar rename button only works once it becomes active for the selected row, so
            // the click waits for that.
            s.waitUntil("rename enabled for $rowId") {
                it.el("#dbe-workspace-pack-rename").element().isActive
            }
            clickDialogButton(s, "#dbe-workspace-pack-rename")
        }
        s
            .awaitElement("#dbe-workspace-rename-name")
            .typeInto("#dbe-workspace-rename-name", name)
            .typeInto("#dbe-workspace-rename-id", id)
            .step("rename labels align with their input fields") {
                // Each label must share its input's left edge and width within one pixel and have
                // a nonzero height.
                listOf("name", "id").forEach { field ->
                    val label = it.el("#dbe-workspace-rename-$field-label").bounds()
                    val input = it.el("#dbe-workspace-rename-$field").bounds()
                    check(
                        abs(label.x() - input.x()) < 1F &&
                            abs(label.width() - input.width()) < 1F &&
                            label.height() > 0F,
                    )
                }
            }
        // Only the rename to id entry takes the screenshot of the dialog.
        if (id == "entry") {
            s.screenshot("workspace_rename_dialog_left")
        }
        pressKey(s, InputConstants.KEY_RETURN)
        // Enter only updates the draft, so the wait looks for a tree row whose id ends with the
        // new id and whose label is the new name, not for files on disk.
        s.waitUntil("rename draft $id visible") {
            packTreeRows().any { row ->
                row.id.endsWith("/$id") &&
                    row.label.string == name
            }
        }
    }
}
