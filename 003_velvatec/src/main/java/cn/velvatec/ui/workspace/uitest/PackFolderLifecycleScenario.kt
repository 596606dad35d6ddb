/*
 * Drives one end-to-end UI scenario through the pack workspace. It builds an unopened ZIP pack and
 * a second folder pack, then takes the ZIP pack through selection, loading, staged create, copy
 * and undo, saving and export, skill-editor visits, cross-pack state-tree binding, staged unload,
 * reload, staged deletion and teardown. The helpers dialogClick, clickRow and selectPackRow split
 * each click into a press step and a release step that share the captured x and y. The private
 * rows and snapshot helpers read the shared owner by reflection. Many checks compare the state
 * before and after leaving the workspace for the animation editor, because staged changes are
 * asserted to reach disk and runtime only then.
 */
package cn.velvatec.ui.workspace.uitest

import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.asset.ActionAssetCodec
import cn.velvatec.action.asset.ActionModelBinding
import cn.velvatec.action.asset.SkillRules
import cn.velvatec.action.storage.ActionAssetStorage
import cn.velvatec.gas.runtime.SkillRuntime
import cn.velvatec.model.ModelIndex
import cn.velvatec.npc.network.editor.player.C2SSwitchPlayerModelPayload
import cn.velvatec.npc.network.editor.player.S2CPlayerWorkspaceSnapshotPayload
import cn.velvatec.npc.player.PlayerStateTreeBindingService
import cn.velvatec.npc.server.editor.PlayerBasicEditorService
import cn.velvatec.pack.EntityAssetPack
import cn.velvatec.pack.PlayerPresetRuntime
import cn.velvatec.state_tree.authoring.StateTreeAuthoringService
import cn.velvatec.state_tree.core.StateTreeManagerRegistry
import cn.velvatec.state_tree.runtime.StateTreeInstance
import cn.velvatec.tags.registry.GameplayTagRegistry
import cn.velvatec.tools.storage.core.base.LocalStorageBoard
import cn.velvatec.tools.storage.core.base.LocalStorageRef
import cn.velvatec.tools.storage.pack.LocalPackAccess
import cn.velvatec.tools.storage.pack.LocalPackAssetIdentity
import cn.velvatec.tools.storage.pack.LocalPackRoots
import cn.velvatec.tools.storage.pack.LocalPackStorage
import cn.velvatec.tools.storage.pack.PlayerPresetStorage
import cn.velvatec.tools.storage.skill.SkillAssetStorage
import cn.velvatec.tools.storage.state_tree.StateTreeStorageService
import cn.velvatec.ui.animation_editor.AnimationEditorScreen
import cn.velvatec.ui.animation_editor.AnimationEditorShellScreen
import cn.velvatec.ui.skill_editor.SkillEditorSelection
import cn.velvatec.ui.workspace.DbeWorkspacePane
import cn.velvatec.ui.workspace.DbeWorkspaceTreeRow
import cn.velvatec.ui.workspace.DbeWorkspaceTypedShellScreen
import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.TestContext
import com.lowdragmc.lowdraglib2.uitest.UIScenario
import net.minecraft.resources.ResourceLocation
import org.lwjgl.glfw.GLFW
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlin.io.path.deleteIfExists

@LDLRegisterClient(
    name = "pack_folder_lifecycle",
    registry = "ldlib2:ui_scenario",
    group = "spark",
    environment = RegistrationEnvironment.DEV_ONLY
)
/**
 * Each step below is registered once in define and then run in order by the scenario runner. Local
 * vars captured by the step lambdas therefore carry state from one step to the next.
 */
class PackFolderLifecycleScenario : UIScenario {
    /**
     * A world is needed because the server steps use the player, grant operator status and touch
     * per-player state-tree managers. The 180 second limit covers the whole run. Slow stages set
     * their own shorter timeoutMs.
     */
    override fun configure(options: ScenarioOptions) { options.requiresWorld(true).scenarioTimeoutMs(180_000) }
    override fun define(s: ScenarioBuilder) {
        // The pack ids are fixed so that prepareFixture and teardown can find and delete leftovers
        // of these packs by id.
        val pack = "aaa_folder_lifecycle"
        val newPack = "aac_folder_lifecycle_new"
        val copiedPack = "aad_folder_lifecycle_copy"
        // One owner is shared by every workspace screen this scenario opens, including the parent
        // built in editor. Catalog state, selection and staged drafts therefore persist across
        // screen switches, and rows and snapshot inspect this same object.
        val owner = DbeWorkspaceTypedShellScreen.Owner()
        val otherPack = "aab_state_tree_lifecycle"
        // graphId scopes the resource location to the pack. The string form is what bindings,
        // preset files and manager lookups are compared against, and ResourceLocation.parse turns
        // it back into a key for getInstance.
        val tree = LocalPackAssetIdentity.graphId(
            pack,
            ResourceLocation.parse("dbe_npc:state_trees/unload_probe/main")
        ).toString()
        val otherTree = LocalPackAssetIdentity.graphId(
            otherPack,
            ResourceLocation.parse("dbe_npc:state_trees/other_probe/main")
        ).toString()
        // Set once the tree is bound through the UI. Later checks compare against it with ===, so
        // passing them proves the same running instance survived and was not recreated.
        var firstTreeInstance: StateTreeInstance? = null
        // Shared by every press and release pair. Each press overwrites x and y, so a release must
        // run before the next press or it would release at the wrong point.
        var x = 0f
        var y = 0f
        // This is the fixture's files/tags/notes/note.txt entry, whose official text starts as
        // original. Later steps move it through a saved draft, a commit, an unsaved draft and a
        // discard.
        val ref = LocalStorageRef(LocalStorageBoard.TAG, "notes", "note.txt")
        val tag = "Input.FolderLifecycle"
        // The skill binds its input to tag, so runtime checks can look up SkillRuntime.assets
        // under "$pack/loaded_skill" and compare inputTag to prove the pack's actions were loaded.
        val skill = ActionAsset(
            id = "loaded_skill",
            model = ActionModelBinding("dbe:default", "entity"),
            skill = SkillRules(inputTag = tag)
        )
        // Encoded once and reused twice: it is written into the ZIP, and it is written back when
        // the deliberately broken action.json is repaired.
        val skillJson = ActionAssetCodec.encode(skill)
        // Filled with the archive's bytes right after it is written. The save step then compares
        // the archive against it to show that folder saves leave the ZIP byte-for-byte unchanged.
        var before = ByteArray(0)
        // The archive's file name does not match the pack id. The id comes from the pack.json
        // written inside the archive.
        val archive = LocalPackRoots.root().resolve("aaa folder lifecycle.zip")
        // Runs as the first step. It makes sure the pack root exists, removes leftovers of every
        // id used here, creates otherPack as a real pack, and writes a fresh ZIP for pack. It ends
        // by proving the ZIP's tag is not registered before loading.
        fun prepareFixture() {
            Files.createDirectories(LocalPackRoots.root())
            // These two archive names are removed if present, so the pack root holds no other
            // archive with them before the fixture is written.
            listOf(
                "aaa_folder_lifecycle folder.zip",
                "aaa_folder_lifecycle_folder.zip"
            ).forEach { LocalPackRoots.root().resolve(it).deleteIfExists() }
            // A pack is deleted only when discover finds it. getOrThrow makes a failed deletion
            // abort the setup instead of leaving stale data behind.
            listOf(
                pack,
                otherPack,
                newPack,
                copiedPack,
                "aaa_folder_lifecycle_folder"
            ).forEach { id ->
                if (LocalPackAccess.discover(id) != null) LocalPackAccess.deletePack(id).getOrThrow()
            }
            // Unlike pack, otherPack exists as a created pack from the start. It is the second
            // source for state trees and the target of the model switch.
            LocalPackAccess.createPack(
                otherPack,
                "状态树生命周期测试包"
            ).getOrThrow()
            // The old archive is deleted first, so the new one holds exactly the entries in the
            // map below. The "files/" entry is an empty directory entry.
            archive.deleteIfExists()
            ZipOutputStream(Files.newOutputStream(archive)).use { zip ->
                mapOf(
                    "pack.json" to """{"id":"$pack","displayName":"文件夹工作流测试"}""",
                    "files/" to "",
                    "files/tags/notes/note.txt" to "original",
                    "files/tags/input/tags.json" to
                            """{"id":"input","tags":[{"name":"$tag","category":"INPUT"}]}""",
                    "files/actions/loaded_skill/action.json" to skillJson
                ).forEach { (name, text) ->
                    zip.putNextEntry(ZipEntry(name))
                    // String.toByteArray with no argument encodes as UTF-8, so the JSON and the
                    // note are stored as UTF-8.
                    zip.write(text.toByteArray())
                    zip.closeEntry()
                }
            }
            // Captured after the ZipOutputStream is closed by use. A capture taken inside the
            // block could miss the central directory.
            before = Files.readAllBytes(archive)
            // The tag registry is reloaded from the local packs and must still lack the ZIP's
            // input tag. This shows that an unopened archive contributes nothing until an explicit
            // load.
            GameplayTagRegistry.reloadFromLocalPacks()
            check(!GameplayTagRegistry.containsInPack(pack, tag))
        }
        // Returns the builder so callers can chain awaits after the release. The element must be
        // visible, active and non-empty when pressed, so a hidden or disabled control fails the
        // step instead of the click falling through. The release runs in its own step, after the
        // press has been handled.
        fun dialogClick(builder: ScenarioBuilder, selector: String): ScenarioBuilder =
            builder.step("press $selector") { c ->
                val reference = c.el(selector)
                check(reference.element().isVisible && reference.element().isActive)
                val bounds = reference.bounds()
                check(bounds.width() > 0 && bounds.height() > 0)
                x = bounds.centerX()
                y = bounds.centerY()
                c.input().mouseDown(x, y, 0)
            }.step("release dialog transition $selector") { c -> c.input().mouseUp(x, y, 0) }
        // The row index is looked up again at press time, because expanding or collapsing rows
        // shifts the indices. With expanded null the row content is clicked. Otherwise the
        // disclosure toggle is clicked only if the row is not yet in the wanted state.
        fun clickRow(s: ScenarioBuilder, id: String, expanded: Boolean? = null) {
            // Local to each call. It lets the release step skip mouseUp when the press returned
            // early because the row was already expanded or collapsed as requested.
            var pressed = false
            s.step("press $id") { c ->
                val index = rows(owner).indexOfFirst { it.id == id }
                check(index >= 0) { "Missing row $id" }
                // For example, clickRow(s, id, expanded = true) on an already expanded row returns
                // here. pressed stays false, and that clickRow does nothing.
                if (expanded != null && rows(owner)[index].expanded == expanded) return@step
                val reference = c.el(
                    "#dbe-workspace-pack-$index-${if (expanded == null) "content" else "disclosure"}"
                )
                check(reference.element().isVisible && reference.element().isActive)
                val bounds = reference.bounds()
                val viewport = c.el("#dbe-workspace-pack-scroller").bounds()
                // Besides having a size, the row's vertical centre must lie strictly inside the
                // scroller's viewport. A row scrolled out of view fails the step instead of
                // receiving a click meant for something else.
                check(
                    bounds.width() > 0 && bounds.height() > 0 &&
                            bounds.centerY() > viewport.y() &&
                            bounds.centerY() < viewport.y() + viewport.height()
                )
                x = bounds.centerX()
                y = bounds.centerY()
                c.input().mouseDown(x, y, 0)
                pressed = true
            }.step("release $id") { c -> if (pressed) c.input().mouseUp(x, y, 0) }
        }
        // Press half of a row selection with no visibility or viewport checks. Each caller adds
        // its own release step and then waits for the row's selected flag.
        fun selectPackRow(c: TestContext, packId: String) {
            val index = rows(owner).indexOfFirst { it.id == "pack:$packId" }
            check(index >= 0)
            val row = c.el("#dbe-workspace-pack-$index-content")
            val bounds = row.bounds()
            x = bounds.centerX()
            y = bounds.centerY()
            c.input().mouseDown(x, y, 0)
        }
        // Setup, operator grant, opening the workspace and waiting for the catalog must all finish
        // before any row lookup, since rows reads the loaded catalog.
        s.step("prepare isolated unopened distribution pack") { prepareFixture() }
            .server("grant permission in the isolated test world") { c ->
                c.player().server.playerList.op(c.player().gameProfile)
            }.openScreen("open workspace") { DbeWorkspaceTypedShellScreen(null, owner) }
            .awaitModularUI()
            .waitUntil("catalog ready") { !owner.isPackLoading }
        // Only the row content is clicked here, which selects the pack without pressing the load
        // button.
        clickRow(s, "pack:$pack")
        s.step("selection alone does not load assets") {
                // Selection alone must leave the pack unloaded, and reading its root must yield
                // null because no session exists yet.
                check(!LocalPackAccess.isLoaded(pack))
                check(LocalPackAccess.read(pack) { it.packRoot } == null)
            }
            .screenshot("unloaded_pack")
            .step("press skill editor entry") { c ->
                val tab = c.el("#dbe-workspace-tab-animation_editor")
                val bounds = tab.bounds()
                x = bounds.centerX()
                y = bounds.centerY()
                c.input().mouseDown(x, y, 0)
            }.step("release skill editor entry") { c -> c.input().mouseUp(x, y, 0) }
            .awaitScreen(AnimationEditorShellScreen::class.java)
            .awaitModularUI()
            .step("unloaded selection opens skill editor without a model") { c ->
                check(!LocalPackAccess.isLoaded(pack))
                check(c.el("#skill-tab-skills").element().isVisible)
                check(pack !in SkillEditorSelection.loadedPacks())
                // The pack selector's candidates are inspected only when some pack is loaded. In
                // both cases the unloaded pack must be absent from the loaded set.
                if (SkillEditorSelection.loadedPacks().isNotEmpty()) {
                    val choices = (c.el("#skill-pack").element() as Selector<*>).getCandidates()
                    check(pack !in choices)
                }
            }
            .screenshot("skill_no_loaded")
            .click("#skill-tab-attributes")
            .click("#skill-tab-tags")
            .step("ESC returns from skill management to F8") { c ->
                c.input().keyDown(GLFW.GLFW_KEY_ESCAPE, 0)
                c.input().keyUp(GLFW.GLFW_KEY_ESCAPE, 0)
            }.awaitScreen(DbeWorkspaceTypedShellScreen::class.java)
            .awaitModularUI()
            .waitUntil("catalog ready after skill editor") { !owner.isPackLoading }
            .click("#dbe-workspace-pack-load").timeoutMs(30_000)
            .waitUntil("load completes") {
                // Loading counts as complete only when all four hold: the busy flag is clear, the
                // pack is loaded, its tag is registered, and the runtime skill carries that tag.
                // The 30 second timeout covers unpacking and the runtime refresh.
                !owner.isPackLoading &&
                        LocalPackAccess.isLoaded(pack) &&
                        GameplayTagRegistry.containsInPack(pack, tag) &&
                        SkillRuntime.assets["$pack/loaded_skill"]?.inputTag == tag
            }
        // The create dialog stages a new pack as a draft in the workspace tree. Nothing is written
        // to disk yet, which the check after confirmation asserts.
        dialogClick(s, "#dbe-workspace-pack-create")
            .awaitElement("#dbe-workspace-input")
            .typeInto("#dbe-workspace-input", newPack)
        dialogClick(s, "#dbe-workspace-input-confirm")
            .waitUntil("new pack draft is visible") {
                owner.isPackNodeVisibleForTest("pack:$newPack")
            }.step("new pack has no official directory") {
                // The draft is visible in the tree, but discover still finds no pack directory for
                // it.
                check(LocalPackAccess.discover(newPack) == null)
            }
            .step("select pending pack") { c -> selectPackRow(c, newPack) }
            .step("release pending pack selection") { c -> c.input().mouseUp(x, y, 0) }
            .waitUntil("pending pack selected") {
                rows(owner).any { it.id == "pack:$newPack" && it.selected }
            }
            .click("#dbe-workspace-tab-player")
            .step("pending pack cannot open an editor or write to disk") {
                // Pressing the player tab with the pending pack selected leaves the pane on MENU,
                // and still nothing appears on disk.
                check(owner.activePane == DbeWorkspacePane.MENU)
                check(LocalPackAccess.discover(newPack) == null)
            }
            .step("reselect loaded source pack") { c -> selectPackRow(c, pack) }
            .step("release loaded source selection") { c -> c.input().mouseUp(x, y, 0) }
            .waitUntil("loaded source reselected") {
                rows(owner).any { it.id == "pack:$pack" && it.selected }
            }
            .step("undo draft creation through F8") { c ->
                c.input().keyDown(GLFW.GLFW_KEY_Z, GLFW.GLFW_MOD_CONTROL)
                c.input().keyUp(GLFW.GLFW_KEY_Z, GLFW.GLFW_MOD_CONTROL)
            }.waitUntil("undone pack draft disappears") {
                !owner.isPackNodeVisibleForTest("pack:$newPack")
            }.step("undone pack remains absent on disk") {
                check(LocalPackAccess.discover(newPack) == null)
            }
        // The same draft is staged again after the undo, so newPack exists as a pending pack when
        // the workspace is later left.
        dialogClick(s, "#dbe-workspace-pack-create")
            .awaitElement("#dbe-workspace-input")
            .typeInto("#dbe-workspace-input", newPack)
        dialogClick(s, "#dbe-workspace-input-confirm")
            .waitUntil("new pack draft returns") {
                owner.isPackNodeVisibleForTest("pack:$newPack")
            }.step("restaged new pack remains off disk") {
                check(LocalPackAccess.discover(newPack) == null)
            }
        // Copy runs with the loaded source pack selected. The later check finds loaded_skill in
        // copiedPack, so the copy carries the source's actions.
        dialogClick(s, "#dbe-workspace-pack-copy")
            .awaitElement("#dbe-workspace-input")
            .typeInto("#dbe-workspace-input", copiedPack)
        dialogClick(s, "#dbe-workspace-input-confirm")
            .waitUntil("copied pack draft is visible") {
                owner.isPackNodeVisibleForTest("pack:$copiedPack")
            }.step("copied pack remains off disk") {
                check(LocalPackAccess.discover(copiedPack) == null)
            }
            .step("save to folder and retain an unsaved draft for export check") {
                // These checks confirm the loaded state before writing. The note then goes from
                // original, to a saved draft, to a commit, to a new unsaved draft, and the archive
                // bytes must still equal before.
                check(GameplayTagRegistry.containsInPack(pack, tag))
                check(SkillRuntime.assets["$pack/loaded_skill"]?.inputTag == tag)
                val storage = LocalPackStorage(pack)
                check(storage.readOfficial(ref) == "original")
                check(storage.writeDraft(ref, "saved-folder").ok)
                check(storage.commitDraft(ref).ok)
                check(storage.writeDraft(ref, "unsaved").ok)
                check(Files.readAllBytes(archive).contentEquals(before))
            }
            .screenshot("loaded_folder")
            .click("#dbe-workspace-pack-export").timeoutMs(20_000).waitUntil("packing completes") {
                !owner.isPackLoading && runCatching {
                    ZipFile(archive.toFile()).use { zip ->
                        zip.getInputStream(zip.getEntry("files/tags/notes/note.txt"))
                            .reader()
                            .readText() == "saved-folder"
                    }
                }.getOrDefault(false)
            }.step("export contains only saved folder data") {
                ZipFile(archive.toFile()).use { zip ->
                    check(zip.getInputStream(
                        zip.getEntry("files/tags/notes/note.txt")
                    ).reader().readText() == "saved-folder")
                    // The exported ZIP must hold no drafts/ or operations/ entries, so only
                    // committed data leaves the folder.
                    check(zip.entries().asSequence().none {
                        it.name.startsWith("drafts/") || it.name.startsWith("operations/")
                    })
                }
                // Exporting must not consume or discard the working draft. The unsaved text is
                // still readable afterwards.
                check(LocalPackStorage(pack).readDraft(ref) == "unsaved")
            }
            .screenshot("packed_folder")
            .step("press loaded skill editor entry") { c ->
                val tab = c.el("#dbe-workspace-tab-animation_editor")
                val bounds = tab.bounds()
                x = bounds.centerX()
                y = bounds.centerY()
                c.input().mouseDown(x, y, 0)
            }.step("release loaded skill editor entry") { c ->
                c.input().mouseUp(x, y, 0)
            }.awaitScreen(AnimationEditorShellScreen::class.java)
            .awaitModularUI()
            .checkExists("#skill-item-loaded_skill")
            .step("loaded directory is the selected skill source") { c ->
                check(SkillEditorSelection.pack == pack)
                val choices = (c.el("#skill-pack").element() as Selector<*>).getCandidates()
                check(pack in choices)
                check(LocalPackAccess.isLoaded(newPack))
                check(LocalPackAccess.isLoaded(copiedPack))
                check(SkillAssetStorage(copiedPack).read("loaded_skill", true) != null)
                val storedChoices = (c.el("#skill-pack").element() as Selector<*>)
                    .getCandidates()
                check(newPack in storedChoices)
                check(copiedPack in storedChoices)
            }
            .timeoutMs(10_000)
            .waitUntil("copied pack reaches runtime after F8 commit") {
                // Runtime registration of the copied pack's skill may lag behind the disk commit,
                // so this polls for up to the 10 second timeout.
                SkillRuntime.assets["$copiedPack/loaded_skill"]?.inputTag == tag
            }
            .screenshot("loaded_skill_management")
            .click("#skill-pack")
            .screenshot("skill_pack_choices")
            .click("#skill-tab-attributes")
            .checkExists("#skill-attributes")
            .click("#skill-tab-tags")
            .checkExists("#skill-tags")
            .click("#skill-tab-skills")
            .checkExists("#skill-item-loaded_skill")
            .click("#skill-item-loaded_skill")
            .step("press animation details from skill management") { c ->
                val tab = c.el("#skill-tab-actions")
                val bounds = tab.bounds()
                x = bounds.centerX()
                y = bounds.centerY()
                c.input().mouseDown(x, y, 0)
            }.step("release animation details entry") { c ->
                c.input().mouseUp(x, y, 0)
            }.awaitModularUI()
            .step("details without a loaded model stay in the skill editor") { c ->
                val animationShell = c.mc().screen as? AnimationEditorShellScreen
                check(animationShell != null)
                check(animationShell.editorOwner() == null)
                check(c.el("#skill-action-edit").element().isVisible)
            }
            .step("ESC returns from skill editor directly to F8") { c ->
                c.input().keyDown(GLFW.GLFW_KEY_ESCAPE, 0)
                c.input().keyUp(GLFW.GLFW_KEY_ESCAPE, 0)
            }.awaitScreen(DbeWorkspaceTypedShellScreen::class.java)
            .awaitModularUI()
            .step("prepare invalid asset to check safe tab failure") {
                // action.json is overwritten inside a mutate session with an input tag that no
                // registered pack defines. The official cache is then invalidated so the reopened
                // editor reads the broken file and not a cached copy.
                LocalPackAccess.mutate(pack) { session ->
                    Files.writeString(
                        session.packRoot.resolve("files/actions/loaded_skill/action.json"),
                        ActionAssetCodec.encode(skill.copy(skill = skill.skill.copy(
                            inputTag = "Input.MissingLifecycle"
                        )))
                    )
                }
                ActionAssetStorage.invalidateOfficialCache()
            }.openScreen("reopen with invalid input reference") {
                // The editor is opened straight through the helper with a model and the pack id,
                // skipping the workspace tab.
                editor(owner, pack)
            }.awaitModularUI()
            .click("#skill-tab-skills")
            .checkExists("#skill-item-loaded_skill")
            .click("#skill-item-loaded_skill")
            .checkExists("#skill-action-edit")
            .step("invalid reference remains editable without changing the saved asset") {
                // The asset read back still holds the unknown tag. Opening and selecting the skill
                // in the editor did not rewrite the saved file.
                val saved = ActionAssetStorage(pack).readForEditing("loaded_skill", false).getOrThrow()
                check(saved?.skill?.inputTag == "Input.MissingLifecycle")
            }
            .screenshot("invalid_skill_editable")
            .step("repair isolated fixture for retry") {
                // The original JSON is written back and the cache invalidated again, so the reload
                // later in the run sees a valid skill.
                LocalPackAccess.mutate(pack) { session ->
                    Files.writeString(
                        session.packRoot.resolve("files/actions/loaded_skill/action.json"),
                        skillJson
                    )
                }
                ActionAssetStorage.invalidateOfficialCache()
            }.click("#skill-tab-skills")
            .checkExists("#skill-item-loaded_skill")
            .screenshot("skill_management_retry")
            .step("press return after retry") { c ->
                val back = c.el("#skill-back")
                val bounds = back.bounds()
                x = bounds.centerX()
                y = bounds.centerY()
                c.input().mouseDown(x, y, 0)
            }.step("release return after retry") { c -> c.input().mouseUp(x, y, 0) }
            .step("discard the unsaved draft before unloading") {
                // The unsaved note draft is discarded here. That is why the reload check later
                // expects readDraft to return null and the official text to stay at the committed
                // value.
                check(LocalPackStorage(pack).discardDraft(ref).ok)
            }
            .server("create independent state tree assets") { c ->
                listOf(pack to tree, otherPack to otherTree).forEach { (source, id) ->
                    StateTreeStorageService.withPack(source) {
                        check(StateTreeAuthoringService.create(id).openResult.treeId.toString() == id)
                    }
                }
                val player = c.player()
                // The player's current model pack must not be pack, so the restored binding shows
                // trees run independently of the model pack.
                check(EntityAssetPack.current(player) != pack)
                PlayerStateTreeBindingService.restoreSavedBindings(
                    player,
                    pack,
                    listOf("dbe_npc:state_trees/unload_probe/main")
                )
                check(StateTreeManagerRegistry.get(c.player().uuid)
                    ?.getInstance(ResourceLocation.parse(tree)) != null)
                // The exported preset for pack must list exactly the bound tree. Saving an empty
                // binding list then must stop its running instance.
                PlayerPresetRuntime.export(c.player(), pack)
                check(PlayerPresetStorage.read(pack).stateTrees == listOf(tree))
                PlayerStateTreeBindingService.saveStateTrees(c.player(), emptyList())
                check(StateTreeManagerRegistry.get(c.player().uuid)
                    ?.getInstance(ResourceLocation.parse(tree)) == null)
            }
            .click("#dbe-workspace-refresh")
            .waitUntil("trees available") { !owner.isPackLoading }
        // Expanding pack, then its state-tree section, then the tree folder must happen in this
        // order, because each disclosure row only exists once its parent is expanded.
        clickRow(s, "pack:$pack", expanded = true)
        clickRow(s, "section:$pack:state_tree", expanded = true)
        clickRow(s, "node:$pack/state_tree/unload_probe", expanded = true)
        clickRow(s, "node:$pack/state_tree/unload_probe/main")
        s.waitUntil("tree binding available") {
                owner.bindingTransferAvailable(true)
            }.click("#dbe-workspace-binding-add")
            .waitUntil("tree bound outside model pack") {
                // The tree counts as bound only once the owner's reflected player snapshot lists
                // it.
                snapshot(owner)?.stateTreeBindings.orEmpty().contains(tree)
            }.server("binding runs independently and survives model changes") { c ->
                val player = c.player()
                // The running instance is captured here as the reference for every later identity
                // check.
                firstTreeInstance = requireNotNull(
                    StateTreeManagerRegistry.get(player.uuid)
                        ?.getInstance(ResourceLocation.parse(tree))
                )
                // Opening the player payload for otherPack reports the same binding, so bindings
                // belong to the player and not to the pack being viewed.
                check(PlayerBasicEditorService.openPayload(player, otherPack)
                    .stateTreeBindings == listOf(tree))
                // Switching the model to otherPack must succeed, record otherPack as current, keep
                // the saved binding and keep the very same running instance.
                val switched = PlayerBasicEditorService.switchPlayerModel(
                    player,
                    C2SSwitchPlayerModelPayload(player.id, "[entity]dbe:default", otherPack)
                )
                check(switched.ok) { switched.message }
                check(EntityAssetPack.current(player) == otherPack)
                check(PlayerStateTreeBindingService.savedStateTrees(player) == listOf(tree))
                check(StateTreeManagerRegistry.get(player.uuid)
                    ?.getInstance(ResourceLocation.parse(tree)) === firstTreeInstance)
            }
        // The first pack is collapsed before otherPack's rows are opened. Its subtree disappears
        // and the indices shift, which clickRow handles by looking them up again.
        clickRow(s, "pack:$pack", expanded = false)
        clickRow(s, "pack:$otherPack", expanded = true)
        clickRow(s, "section:$otherPack:state_tree", expanded = true)
        clickRow(s, "node:$otherPack/state_tree/other_probe", expanded = true)
        clickRow(s, "node:$otherPack/state_tree/other_probe/main")
        s.waitUntil("other pack still shows mounted tree") {
                snapshot(owner)?.stateTreeBindings.orEmpty().contains(tree) &&
                        owner.bindingTransferAvailable(true)
            }.click("#dbe-workspace-binding-add")
            .waitUntil("both source identities retained") {
                // Adding the second tree must keep the first, so the snapshot holds both
                // pack-scoped ids as a set, whatever their order.
                snapshot(owner)?.stateTreeBindings?.toSet() == setOf(tree, otherTree)
            }.server("adding a tree from another pack preserves the running instance") { c ->
                check(StateTreeManagerRegistry.get(c.player().uuid)
                    ?.getInstance(ResourceLocation.parse(tree)) === firstTreeInstance)
            }.server("export keeps the trees owned by each preset pack") { c ->
                PlayerPresetRuntime.export(c.player(), pack)
                check(PlayerPresetStorage.read(pack).stateTrees == listOf(tree))
            }.server("rejected preset keeps independent bindings and running state") { c ->
                val saved = PlayerPresetStorage.read(pack)
                // A preset naming a missing model is written so that load fails. The finally block
                // restores the saved preset even if a check throws.
                try {
                    PlayerPresetStorage.write(pack, saved.copy(model = "[entity]missing:model"))
                    // Loading must throw, yet both saved bindings and the original running
                    // instance must stay untouched.
                    check(runCatching {
                        PlayerPresetRuntime.load(c.player(), pack)
                    }.isFailure)
                    check(PlayerStateTreeBindingService.savedStateTrees(c.player())
                        .toSet() == setOf(tree, otherTree))
                    check(StateTreeManagerRegistry.get(c.player().uuid)
                        ?.getInstance(ResourceLocation.parse(tree)) === firstTreeInstance)
                } finally {
                    PlayerPresetStorage.write(pack, saved)
                }
            }.click("#dbe-player-mounted-0")
            .waitUntil("mounted tree selects its own source") { c ->
                val packField = owner.javaClass.getDeclaredField("selectedPackId")
                packField.isAccessible = true
                packField.get(owner) == pack &&
                        c.el("#dbe-player-name-draft").text() == "状态树"
            }.screenshot("cross_pack_state_tree")
            .click("#dbe-workspace-binding-remove")
            .waitUntil("removing one tree retains the other source") {
                // Removing the selected tree must leave only the other pack's tree bound.
                snapshot(owner)?.stateTreeBindings == listOf(otherTree)
            }.server("deleted source still stops mounted runtime") { c ->
                val id = ResourceLocation.parse(otherTree)
                // Deleting the tree files does not by itself stop the running instance. The
                // instance must still exist before the delete, and only saving an empty binding
                // list must remove it.
                check(StateTreeManagerRegistry.get(c.player().uuid)?.getInstance(id) != null)
                StateTreeStorageService.withPack(otherPack) {
                    check(StateTreeStorageService.deleteTreeFiles(id))
                }
                PlayerStateTreeBindingService.saveStateTrees(c.player(), emptyList())
                check(StateTreeManagerRegistry.get(c.player().uuid)?.getInstance(id) == null)
            }
            .typeInto("#dbe-player-name-draft", "Unsaved unload rename")
        // The unload dialog opens while the name draft holds unsaved text. Both the text and the
        // loaded state must survive, shown by the cancel button still being offered.
        dialogClick(s, "#dbe-workspace-pack-unload")
            .awaitElement(".__cancel-button__")
            .step("unload confirmation preserves input and loaded pack") { c ->
                check(LocalPackAccess.isLoaded(pack))
                check(c.el("#dbe-player-name-draft").text() == "Unsaved unload rename")
            }.screenshot("unload_draft_confirmation")
        // Cancel closes the dialog without unloading. The typed text must still be in the field.
        dialogClick(s, ".__cancel-button__")
            .step("cancel keeps unsaved input") { c ->
                check(c.el("#dbe-player-name-draft").text() == "Unsaved unload rename")
            }
        // The second unload attempt needs two confirmations in a row. The await after the first
        // confirm waits for the next dialog's confirm button.
        dialogClick(s, "#dbe-workspace-pack-unload")
            .awaitElement(".__confirm-button__")
        dialogClick(s, ".__confirm-button__")
            .awaitElement(".__confirm-button__")
        dialogClick(s, ".__confirm-button__")
            .step("unload remains a reversible F8 draft") {
                // After confirming, the unload is only staged. The pack stays loaded and the
                // archive stays on disk.
                check(LocalPackAccess.isLoaded(pack))
                check(Files.isRegularFile(archive))
            }
            .step("press animation editor after staged unload") { c ->
                val tab = c.el("#dbe-workspace-tab-animation_editor")
                val bounds = tab.bounds()
                x = bounds.centerX()
                y = bounds.centerY()
                c.input().mouseDown(x, y, 0)
            }.step("release animation editor after staged unload") { c ->
                c.input().mouseUp(x, y, 0)
            }.awaitScreen(AnimationEditorShellScreen::class.java)
            .awaitModularUI()
            .timeoutMs(30_000)
            .waitUntil("leaving F8 commits unload and refreshes runtime") {
                // Leaving the workspace for the editor is what applies the staged unload. The pack
                // must become unloaded, its tag unregistered and its skill removed from the
                // runtime, within 30 seconds.
                !LocalPackAccess.isLoaded(pack) &&
                        !GameplayTagRegistry.containsInPack(pack, tag) &&
                        "$pack/loaded_skill" !in SkillRuntime.assets
            }.step("unload keeps the distribution ZIP") {
                // Unloading removes the loaded folder's runtime presence but must keep the
                // distribution archive file.
                check(Files.isRegularFile(archive))
            }
            .screenshot("unloaded_after_refresh")
            .step("press skill back after unload") { c ->
                val back = c.el("#skill-back")
                val bounds = back.bounds()
                x = bounds.centerX()
                y = bounds.centerY()
                c.input().mouseDown(x, y, 0)
            }.step("release skill back after unload") { c ->
                c.input().mouseUp(x, y, 0)
            }.awaitScreen(DbeWorkspaceTypedShellScreen::class.java)
            .awaitModularUI()
        // The unloaded pack is selected and loaded again from its archive, and the same four
        // completion conditions as the first load must hold.
        clickRow(s, "pack:$pack")
        s.click("#dbe-workspace-pack-load").timeoutMs(30_000)
            .waitUntil("reloading and runtime refresh complete") {
                !owner.isPackLoading &&
                        LocalPackAccess.isLoaded(pack) &&
                        GameplayTagRegistry.containsInPack(pack, tag) &&
                        SkillRuntime.assets["$pack/loaded_skill"]?.inputTag == tag
            }.step("reloaded saved assets survive and discarded input was not saved") {
                // The committed note survives the unload and reload, and no draft remains. The
                // tree created earlier in pack is no longer listed after the reload.
                check(LocalPackStorage(pack).readOfficial(ref) == "saved-folder")
                check(LocalPackStorage(pack).readDraft(ref) == null)
                StateTreeStorageService.withPack(pack) {
                    check(StateTreeAuthoringService.listStateTrees().none { it.id == tree })
                }
            }.screenshot("reloaded_pack")
        // Deletion is staged the same way as unload. After confirming, the pack is still loaded
        // and its archive still exists.
        dialogClick(s, "#dbe-workspace-pack-delete")
            .awaitElement(".__confirm-button__")
        dialogClick(s, ".__confirm-button__")
            .step("pack deletion stays undoable until leaving F8") {
                check(LocalPackAccess.isLoaded(pack))
                check(Files.isRegularFile(archive))
            }
            .step("press skill entry after staged deletion") { c ->
                val tab = c.el("#dbe-workspace-tab-animation_editor")
                val bounds = tab.bounds()
                x = bounds.centerX()
                y = bounds.centerY()
                c.input().mouseDown(x, y, 0)
            }.step("release skill entry after staged deletion") { c ->
                c.input().mouseUp(x, y, 0)
            }.awaitScreen(AnimationEditorShellScreen::class.java)
            .awaitModularUI()
            .step("leaving F8 publishes deletion and skill choices follow disk") { c ->
                check(LocalPackAccess.discover(pack) == null)
                check(pack !in SkillEditorSelection.loadedPacks())
                if (SkillEditorSelection.loadedPacks().isNotEmpty()) {
                    val choices = (c.el("#skill-pack").element() as Selector<*>).getCandidates()
                    check(pack !in choices)
                }
            }
            .step("press return after deletion") { c ->
                val back = c.el("#skill-back")
                val bounds = back.bounds()
                x = bounds.centerX()
                y = bounds.centerY()
                c.input().mouseDown(x, y, 0)
            }.step("release return after deletion") { c ->
                c.input().mouseUp(x, y, 0)
            }.awaitScreen(DbeWorkspaceTypedShellScreen::class.java)
            .step("ESC closes F8") { c ->
                c.input().keyDown(GLFW.GLFW_KEY_ESCAPE, 0)
                c.input().keyUp(GLFW.GLFW_KEY_ESCAPE, 0)
            }.timeoutMs(30_000)
            .waitUntil("F8 exit finishes") { c ->
                c.mc().screen !is DbeWorkspaceTypedShellScreen
            }
        // The teardown closes any screen and deletes each scenario pack that discover still finds.
        s.teardown("close workspace and remove isolated probes") { c ->
            c.mc().setScreen(null)
            listOf(pack, otherPack, newPack, copiedPack).forEach { id ->
                if (LocalPackAccess.discover(id) != null) LocalPackAccess.deletePack(id).getOrThrow()
            }
        }
    }
    // Reads the owner's private player snapshot through reflection.
    private fun snapshot(owner: DbeWorkspaceTypedShellScreen.Owner): S2CPlayerWorkspaceSnapshotPayload? {
        // getDeclaredField looks only at the runtime class itself, so this works only while the
        // field is declared on Owner and not on a superclass. The safe cast returns null when the
        // field holds no snapshot.
        val field = owner.javaClass.getDeclaredField("playerSnapshot")
        field.isAccessible = true
        return field.get(owner) as? S2CPlayerWorkspaceSnapshotPayload
    }
    // Builds the pack tree rows through the owner's private builder.
    @Suppress("UNCHECKED_CAST")
    private fun rows(owner: DbeWorkspaceTypedShellScreen.Owner): List<DbeWorkspaceTreeRow> {
        // The builder is invoked fresh on every call, so the returned rows reflect the current
        // expansion and selection. Indices taken from it match the rendered row element ids only
        // while no UI change happens in between.
        val method = owner.javaClass.getDeclaredMethod("buildPackTree")
        method.isAccessible = true
        return method.invoke(owner) as List<DbeWorkspaceTreeRow>
    }
    /**
     * A new workspace screen over the shared owner becomes the parent of an animation editor for
     * the default entity model and the given pack. That editor is then turned into its typed
     * timeline shell.
     */
    private fun editor(
        owner: DbeWorkspaceTypedShellScreen.Owner,
        pack: String
    ): AnimationEditorShellScreen {
        val parent = DbeWorkspaceTypedShellScreen(null, owner)
        // The !! throws if the fixed model string fails to parse, so the step fails at once
        // instead of opening an editor without a model.
        return AnimationEditorScreen(parent, ModelIndex.parse("[entity]dbe:default")!!, packId = pack)
            .createTypedTimelineShell()
    }
}
