/*
 * Drives the animation editor's typed shell screen through a development-only LDLib2 UI scenario.
 * The scenario feeds real mouse, wheel and keyboard events, then checks the shared editor
 * document, the LocalPack ZIP on disk and the screen stack. The define method builds one ordered
 * chain of steps whose lambdas share local variables: early steps record baselines (widths, flags,
 * times, node guids, archive bytes) that later steps compare against, so steps cannot be reordered
 * freely. The first openScreen step swaps the global animation and model registries and the
 * LocalPack root for fixtures, and both its catch block and the final teardown put them back.
 * Private helpers build the clip, model and timeline node fixtures, derive navigator row ids and
 * scroll targets into view, while a separate set of class fields and lambda factories works on its
 * own state apart from define's locals.
 */
package cn.velvatec.ui.animation_editor.uitest

import cn.velvatec.action.asset.ActionAnimationSegment
import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.asset.ActionModelBinding
import cn.velvatec.action.asset.ActionWindow
import cn.velvatec.action.authoring.ActionRenamer
import cn.velvatec.action.notifications.asset.NotificationLibraryAsset
import cn.velvatec.action.notifications.asset.NotificationLibraryAuthoringPolicy
import cn.velvatec.action.notifications.asset.NotificationLibraryLocation
import cn.velvatec.action.notifications.asset.NotificationLibrarySource
import cn.velvatec.action.notifications.registry.ActionEntryKind
import cn.velvatec.action.notifications.window.ActionWindowTypeDefinition
import cn.velvatec.action.notifications.window.ActionWindowTypeRegistry
import cn.velvatec.action.storage.ActionAssetStorage
import cn.velvatec.action.storage.ActionCategoryStorage
import cn.velvatec.animation.asset.AnimationClip
import cn.velvatec.animation.asset.AnimationClipSet
import cn.velvatec.animation.asset.AnimationLoop
import cn.velvatec.model.ModelIndex
import cn.velvatec.model.origin.ModelOrigin
import cn.velvatec.model.origin.ModelOriginBone
import cn.velvatec.tags.asset.GameplayTagDefinition
import cn.velvatec.tags.asset.GameplayTagLibraryAsset
import cn.velvatec.tags.registry.GameplayTagRegistry
import cn.velvatec.tools.blueprint.client.MgmcBlueprintEditorSession
import cn.velvatec.tools.storage.notification.NotificationLibraryStorage
import cn.velvatec.tools.storage.pack.LocalPackRoots
import cn.velvatec.tools.storage.pack.LocalPackStorageRegistry
import cn.velvatec.tools.storage.tag.GameplayTagAssetStorage
import cn.velvatec.ui.animation_editor.AnimationEditorCentralSelection
import cn.velvatec.ui.animation_editor.AnimationEditorNotificationLibrary
import cn.velvatec.ui.animation_editor.AnimationEditorScreen
import cn.velvatec.ui.animation_editor.AnimationEditorShellScreen
import cn.velvatec.ui.animation_editor.AnimationEditorNodeType
import cn.velvatec.ui.animation_editor.AnimationEditorNotifyNode
import cn.velvatec.ui.animation_editor.AnimationEditorPlaybackMode
import cn.velvatec.ui.animation_editor.AnimationEditorPreviewProjection
import cn.velvatec.ui.animation_editor.AnimationEditorPreviewShowFlag
import cn.velvatec.ui.animation_editor.AnimationEditorTypedViewportElement
import cn.velvatec.ui.animation_editor.DetailsFocus
import cn.velvatec.ui.animation_editor.AnimationEditorTypedTimelineElement
import cn.velvatec.ui.animation_editor.TimelineTransportAction
import com.google.gson.JsonParser
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView
import com.lowdragmc.lowdraglib2.gui.ui.elements.SplitView
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.TestContext
import com.lowdragmc.lowdraglib2.uitest.UIScenario
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale
import java.util.UUID
import java.util.zip.ZipFile
import kotlin.math.abs
import net.minecraft.client.gui.screens.DisconnectedScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.phys.Vec3
import org.lwjgl.glfw.GLFW

/**
 * Real Minecraft/LDLib2 integration coverage for the Typed workspace shell.
 *
 * Opens ``AnimationEditorShellScreen`` directly so we can assert the active
 * UI root, fixed panel identities, the viewport elements, and
 * document-backed workspace interactions.
 */
@LDLRegisterClient(
    registry = "ldlib2:ui_scenario",
    name = "animation_editor_shell_gallery",
    group = "spark",
    environment = RegistrationEnvironment.DEV_ONLY,
)
/**
 * Registered as a client-side scenario in the ldlib2:ui_scenario registry under the annotation's
 * name and group, and only in the development environment. Everything define shares between its
 * steps lives in define's own local variables; from the class it reads only MODEL and the
 * stateless helpers.
 */
internal class AnimationEditorShellGalleryScenario : UIScenario {
    /**
     * The tags let the scenario runner group and filter this scenario. requiresWorld(true) is
     * needed because the first step asks the server for the player and teardown inspects the
     * client level. The 120000 ms timeout (two minutes) bounds the whole run, which waits through
     * many frame pauses, screenshots and two screen openings.
     */
    override fun configure(options: ScenarioOptions) {
        options
            .tags("spark", "animation-editor", "gallery", "shell")
            .requiresWorld(true)
            .scenarioTimeoutMs(120000L)
    }

    /**
     * Steps run in the order they are added. Values written by one step lambda into the locals
     * below are read by later steps, so a step that records a baseline must stay before the step
     * that checks against it. The chain is split into several statements that each start again
     * from s, and the teardown registered at the end restores the global fixtures even when an
     * earlier step fails.
     */
    override fun define(s: ScenarioBuilder) {
        // Editor screen that owns the shared document. Set inside the first openScreen lambda and
        // replaced by the direct Action entry near the end; a step reading it before the first
        // openScreen ran would throw UninitializedPropertyAccessException.
        lateinit var documentHost: AnimationEditorScreen
        // Clip set installed into the global registry for MODEL; a later step adds attack, idle
        // and walk clips to this same object so the Assets navigator lists them.
        lateinit var fixtureAnimationSet: AnimationClipSet
        // Storage handle used to write, commit and delete action fixtures directly, without the
        // editor UI, both to seed navigator rows and to clean up after the ZIP checks.
        lateinit var fixtureActionStorage: ActionAssetStorage
        // Registry entries as they were before the fixture replaced them. Null means there was no
        // entry, and restoring then removes the key instead of writing a value back.
        var previousAnimationSet: AnimationClipSet? = null
        var previousModel: ModelOrigin? = null
        // Pack-root system property as it was before redirection; null makes teardown clear the
        // property rather than set it.
        var previousLocalPackRoot: String? = null
        // Set only after every fixture write in the first openScreen lambda succeeded; the catch
        // block resets it, and teardown returns early while it is false, so nothing is restored
        // that was never replaced.
        var fixturePrepared = false
        // Viewport show-flag states recorded before the toolbar buttons are clicked. Each button
        // is clicked twice: after the first click the flag must differ from this baseline, after
        // the second it must match it again.
        var gridInitiallyEnabled = false
        var floorInitiallyEnabled = false
        var notifiesInitiallyEnabled = false
        // Event 5 from the timeline fixture, the node that is clicked, renamed in the Inspector
        // and right-clicked. Its guid is fixed because installLegacyParityFixture derives guids
        // from fixed labels.
        lateinit var selectionNodeGuid: UUID
        // Event 1 and its start time before the pointer drag; the drag check only requires the
        // start time to differ afterwards.
        lateinit var pointerNodeGuid: UUID
        var pointerNodeStartTime = 0f
        // Timeline view as a (start, end) pair captured before a wheel scroll, then written back
        // through setTimelineView so later geometry-based steps see the same view as before the
        // scroll.
        var timelineViewBeforeWheel = 0f to 0f
        var rulerDragStartTime = 0f
        // Name returned by addCurve and the recorded time of the key nearest 0.25; the curve drag,
        // undo and redo checks compare key times against this value within 1e-4.
        var curveFixtureName = ""
        var curveKeyStartTime = 0f
        // Node count taken before Ctrl+C; a successful Ctrl+V must leave exactly one more node.
        var nodeCountBeforeShortcutPaste = 0
        // The shell instance that opens the MGMC blueprint child; compared by identity after each
        // return to prove the same object came back rather than a newly built shell.
        lateinit var typedShellBeforeMgmc: AnimationEditorShellScreen
        // Guid of the MGMC Window node and the blueprint session name derived from it; the session
        // must be registered while the child editor is open and gone after it closes.
        lateinit var mgmcNodeGuid: UUID
        var mgmcBlueprintName = ""
        // Action blend enter time and root-motion flag read before the typed edits, so undo can be
        // checked to return to exactly these values (blend within 1e-4).
        var actionBlendEnterBeforeTypedEdit = 0.0
        var actionRootMotionEnabledBeforeToggle = false
        // Camera rotation before the orbit drag and inspector pane width before the divider drag;
        // each later check only requires a change from these.
        var viewportRotationBeforeDrag = 0f to 0f
        var inspectorWidthBeforeDrag = 0f
        // Empty until captured just before the second copy of the action; a byte-for-byte
        // comparison with the archive afterwards proves that copying alone did not write the ZIP.
        var archiveBeforeActionRecopy = ByteArray(0)
        // First default template of the standard window-type registry. first() throws
        // NoSuchElementException when the registry has no default templates, which would make
        // scenario definition itself fail.
        val defaultNotification: ActionWindowTypeDefinition =
            ActionWindowTypeRegistry.standard().defaultTemplates().first()
        // Storage id of that template under the DEFAULT source and WINDOW kind; both the navigator
        // row id and the document's selectedNotificationAssetId are checked against it.
        val notificationFixtureId = NotificationLibraryLocation(
            NotificationLibrarySource.DEFAULT,
            ActionEntryKind.WINDOW,
            defaultNotification.localId,
        ).storageId
        // Id selector built by notificationNavigatorRowId, which applies the same
        // lowercase-and-dash character mapping to the storage id that the navigator rows are
        // looked up by here.
        val notificationFixtureSelector = "#${notificationNavigatorRowId(notificationFixtureId)}"
        // Custom WINDOW entry that the first step selects and renames to UI Test Window, and that
        // a later Details edit renames again to UI Test Window Edited.
        val editableNotificationLocation = NotificationLibraryLocation(
            NotificationLibrarySource.CUSTOM,
            ActionEntryKind.WINDOW,
            "uitest_editable_window",
        )
        val editableNotificationFixtureId = editableNotificationLocation.storageId
        val editableNotificationFixtureSelector =
            "#${notificationNavigatorRowId(editableNotificationFixtureId)}"

        // Runs on the server and waits for the player, so login has finished before the global
        // registries and the LocalPack root are swapped underneath it.
        s.server("finish login before replacing global asset fixtures") { it.player() }
            .openScreen("Animation editor typed shell") {
                // Read before the property is overwritten; the catch block restores from this
                // local, while previousLocalPackRoot carries the same value on to teardown.
                val previousLocalRoot = System.getProperty("dbe_npc.localPackRoot")
                try {
                    // Points LocalPack storage at the scenario's build directory, then drops
                    // cached storages so later storage objects resolve against the new root rather
                    // than a pack opened earlier.
                    System.setProperty("dbe_npc.localPackRoot", asGameUiTestResourceRoot())
                    LocalPackStorageRegistry.clearForTests()
                    // Captured before replacement, so both the catch block and teardown can put
                    // the original registry entries back.
                    previousAnimationSet = AnimationClipSet.ORIGINS[MODEL]
                    previousModel = ModelOrigin.ORIGINS[MODEL]
                    previousLocalPackRoot = previousLocalRoot
                    // Gameplay tags are reloaded from the redirected packs; the Action tag picker
                    // opened much later reads this registry.
                    GameplayTagRegistry.reloadFromLocalPacks()
                    // Replaces the clip set for MODEL with a single clip, fixture_shell_clip, 1.25
                    // s long. The Assets list later gains attack, idle and walk when more clips
                    // are added to this same set.
                    AnimationClipSet.ORIGINS[MODEL] = AnimationClipSet(LinkedHashMap()).apply {
                        animations.put("fixture_shell_clip", fixtureAnimation(1.25f))
                    }
                    ModelOrigin.ORIGINS[MODEL] = fixtureModel()
                    // Read back from the registry; non-null because it was assigned just above.
                    fixtureAnimationSet = AnimationClipSet.ORIGINS[MODEL]!!
                    fixtureActionStorage = ActionAssetStorage()
                    // Removes any combat category from the pack and commits, so the combat/attack
                    // action written later does not land in a leftover combat group.
                    ActionCategoryStorage().apply {
                        deleteCategory("combat")
                        commitPending()
                    }
                    // A library wired to its own central selection, separate from the editor
                    // document's; it serves only to stage the rename of the editable window before
                    // the editor opens.
                    val fixtureNotificationStore = AnimationEditorNotificationLibrary(AnimationEditorCentralSelection())
                    // Reloading reads the library again before the editable window is renamed.
                    fixtureNotificationStore.refresh().getOrThrow()
                    // Selection must come before renameSelected, which acts on the selected entry;
                    // the resulting display name is what the Notification Details start from
                    // later.
                    fixtureNotificationStore.select(editableNotificationFixtureId)
                    fixtureNotificationStore.renameSelected("UI Test Window")
                    // Marked only after all fixture writes succeeded; if anything above throws,
                    // the catch block resets it so teardown skips restoring.
                    fixturePrepared = true
                    // CaptureParentScreen becomes the editor's parent. installLegacyParityFixture
                    // replaces the timeline nodes before createTypedTimelineShell builds the
                    // shell, so the shell's first layout already holds the twenty fixture nodes;
                    // the returned shell is the screen openScreen shows.
                    val screen = AnimationEditorScreen(
                        CaptureParentScreen(),
                        MODEL,
                    )
                    documentHost = screen
                    installLegacyParityFixture(screen)
                    screen.createTypedTimelineShell()
                } catch (thrown: Throwable) {
                    if (previousAnimationSet == null) {
                        AnimationClipSet.ORIGINS.remove(MODEL)
                    } else {
                        AnimationClipSet.ORIGINS[MODEL] = previousAnimationSet!!
                    }
                    if (previousModel == null) {
                        ModelOrigin.ORIGINS.remove(MODEL)
                    } else {
                        ModelOrigin.ORIGINS[MODEL] = previousModel!!
                    }
                    if (previousLocalRoot == null) {
                        System.clearProperty("dbe_npc.localPackRoot")
                    } else {
                        System.setProperty("dbe_npc.localPackRoot", previousLocalRoot)
                    }
                    previousAnimationSet = null
                    previousModel = null
                    previousLocalPackRoot = null
                    fixturePrepared = false
                    throw thrown
                }
            }
            .awaitScreen(AnimationEditorShellScreen::class.java)
            .awaitModularUI()
            .awaitElement("#animation-editor-back")
            .checkExists("#animation-editor-title")
            .checkExists("#animation-editor-tab-assets")
            .checkExists("#animation-editor-navigator-search")
            .checkExists("#animation-editor-inspector-details")
            .checkExists("#animation-editor-status")
            .checkExists("#animation-editor-timeline-element")
            .checkExists("#animation-editor-viewport-toolbar")
            .checkExists("#animation-editor-viewport-grid")
            .checkExists("#animation-editor-viewport-floor")
            .checkExists("#animation-editor-viewport-notifies")
            .checkExists("#animation-editor-viewport-host")
            .frames(2)
            .click("#animation-editor-tab-actions")
            .step("press inspector divider") { ctx ->
                val split = ctx.el("#animation-editor-inspector-split").`as`(SplitView.Horizontal::class.java)
                // Width of the second (inspector) pane before dragging; the release step requires
                // it to grow by more than 10 px.
                inspectorWidthBeforeDrag = split.second.sizeWidth
                // Presses one pixel inside the first pane's right edge, 45 px below the split's
                // top, where the divider must be hit. The check below confirms the split itself
                // became the drag source; if a child captured the press instead, the message names
                // that source and the last hovered element.
                ctx.input().mouseDown(
                    split.positionX + split.first.sizeWidth - 1f,
                    split.positionY + 45f,
                    0,
                )
                check(split.modularUI!!.dragHandler.dragSource === split) {
                    "Divider press captured by ${split.modularUI!!.dragHandler.dragSource}; " +
                        "hovered ${split.modularUI!!.lastHoveredElement}"
                }
            }
            .frames(12)
            .step("resize inspector across frames") { ctx ->
                val split = ctx.el("#animation-editor-inspector-split").`as`(SplitView.Horizontal::class.java)
                // Moves the pointer 45 px left of the divider after twelve frames of holding, so
                // the drag is processed over several frames; moving left shrinks the first pane
                // and widens the inspector.
                ctx.input().dragTo(
                    split.positionX + split.first.sizeWidth - 45f,
                    split.positionY + 45f,
                    0,
                )
            }
            .frames(8)
            .step("release and verify inspector resized") { ctx ->
                val split = ctx.el("#animation-editor-inspector-split").`as`(SplitView.Horizontal::class.java)
                // Released at the divider's new position. The check needs growth above 10 px: for
                // example 200 to 243 passes, while 200 to 205 fails and reports both widths.
                ctx.input().mouseUp(
                    split.positionX + split.first.sizeWidth - 1f,
                    split.positionY + 45f,
                    0,
                )
                check(split.second.sizeWidth > inspectorWidthBeforeDrag + 10f) {
                    "Inspector divider did not resize: $inspectorWidthBeforeDrag -> ${split.second.sizeWidth}"
                }
            }
            .frames(2)
            .step("click create group through real pointer dispatch") { ctx ->
                val element = ctx.el("#animation-editor-action-category-create")
                // Presses and releases at the button's centre with button 0, so the click goes
                // through the same pointer dispatch as a user's click rather than a direct handler
                // call.
                var b = element.bounds()
                ctx.input().mouseDown(b.centerX(), b.centerY(), 0)
                ctx.input().mouseUp(b.centerX(), b.centerY(), 0)
            }
            .frames(2)
            .step("create action group through the real editor dialog") { ctx ->
                ctx.el("#animation-editor-action-category-name")
                    .`as`(TextField::class.java)
                    .setText("同步测试")
                // After setText, End moves the caret to the end, a character is typed and
                // Backspace removes it; the check that the text still equals the set value proves
                // typing and deletion both went through the field. Enter then submits the dialog.
                ctx.input().keyDown(GLFW.GLFW_KEY_END, 0)
                ctx.input().keyUp(GLFW.GLFW_KEY_END, 0)
                ctx.input().charTyped('错', 0)
                ctx.input().keyDown(GLFW.GLFW_KEY_BACKSPACE, 0)
                ctx.input().keyUp(GLFW.GLFW_KEY_BACKSPACE, 0)
                check(
                    ctx.el("#animation-editor-action-category-name")
                        .`as`(TextField::class.java)
                        .text == "同步测试",
                )
                ctx.input().keyDown(GLFW.GLFW_KEY_ENTER, 0)
                ctx.input().keyUp(GLFW.GLFW_KEY_ENTER, 0)
            }
            .frames(2)
            .step("save staged action group through the shared save button") { ctx ->
                val save = ctx.el("#animation-editor-save").bounds()
                // The new group is only staged until the shared save button is clicked; the
                // archive check in the next step relies on this save.
                ctx.input().mouseDown(save.centerX(), save.centerY(), 0)
                ctx.input().mouseUp(save.centerX(), save.centerY(), 0)
            }
            .frames(3)
            .step("verify editor group creation published the actual ZIP") {
                // Reads the published pack archive directly. The new group must exist as a
                // directory entry files/actions/<name>/, and the separate action_categories.json
                // document must not be written.
                ZipFile(LocalPackRoots.root().resolve("default.zip").toFile())
                    .use { zip ->
                        check(zip.getEntry("files/actions/同步测试/") != null) {
                            "Editor-created group is missing from ZIP"
                        }
                        check(zip.getEntry("files/actions/action_categories.json") == null) {
                            "Editor recreated the obsolete category document"
                        }
                    }
                // Seeds source_group/drag_action through storage rather than the UI, committed at
                // once, then asks the editor to reload its action list so the row exists for the
                // context-menu steps.
                ActionCategoryStorage().createCategory("source_group").getOrThrow()
                fixtureActionStorage.writeDraft(
                    "source_group/drag_action",
                    ActionAsset(
                        id = "source_group/drag_action",
                        model = ActionModelBinding(MODEL.location.toString(), MODEL.type),
                    ),
                ).getOrThrow()
                check(fixtureActionStorage.commit("source_group/drag_action").ok)
                documentHost.typedRefreshActions()
            }
            .click("#animation-editor-tab-actions")
            .frames(2)
            .step("copy the fixture action through its real context menu") { ctx ->
                val row = ctx.el("#animation-editor-action-source-group-drag-action")
                // Right-click (button 1) on the fixture action's row opens its context menu.
                val rowBounds = row.bounds()
                ctx.input().mouseDown(rowBounds.centerX(), rowBounds.centerY(), 1)
                ctx.input().mouseUp(rowBounds.centerX(), rowBounds.centerY(), 1)
            }
            .frames(2)
            .step("choose copy from the action context menu") { ctx ->
                val item = ctx.el("#animation-editor-context-menu-0-2").bounds()
                // Menu items are addressed by position: this scenario relies on Copy being entry
                // 0-2 and Delete entry 0-3 of the action context menu.
                ctx.input().mouseDown(item.centerX(), item.centerY(), 0)
                ctx.input().mouseUp(item.centerX(), item.centerY(), 0)
            }
            .frames(2)
            .checkExists("#animation-editor-action-source-group-drag-action-copy")
            .step("delete the copied action through its real context menu") { ctx ->
                val row = ctx.el("#animation-editor-action-source-group-drag-action-copy").bounds()
                // Right-clicks the copy created above; its row id carries a -copy suffix after the
                // source row's id.
                ctx.input().mouseDown(row.centerX(), row.centerY(), 1)
                ctx.input().mouseUp(row.centerX(), row.centerY(), 1)
            }
            .frames(2)
            .step("choose delete from the copied action context menu") { ctx ->
                val item = ctx.el("#animation-editor-context-menu-0-3").bounds()
                ctx.input().mouseDown(item.centerX(), item.centerY(), 0)
                ctx.input().mouseUp(item.centerX(), item.centerY(), 0)
            }
            .frames(2)
            .step("confirm copied action deletion") { ctx ->
                val confirm = ctx.el(".__confirm-button__").bounds()
                // Accepts the confirmation dialog through its shared confirm-button class.
                ctx.input().mouseDown(confirm.centerX(), confirm.centerY(), 0)
                ctx.input().mouseUp(confirm.centerX(), confirm.centerY(), 0)
            }
            .frames(2)
            .step("capture the ZIP before copying the deleted action again") {
                // Snapshots the whole archive so the next copy can be shown not to write it; the
                // listIds check confirms the earlier delete removed the copy from storage.
                archiveBeforeActionRecopy = Files.readAllBytes(
                    LocalPackRoots.root().resolve("default.zip"),
                )
                check(!fixtureActionStorage.listIds().contains("source_group/drag_action_copy"))
            }
            .step("copy the source action again through its real context menu") { ctx ->
                val row = ctx.el("#animation-editor-action-source-group-drag-action").bounds()
                // Copies the same source again after its previous copy was deleted, and the next
                // check expects the copy under the same drag_action_copy id.
                ctx.input().mouseDown(row.centerX(), row.centerY(), 1)
                ctx.input().mouseUp(row.centerX(), row.centerY(), 1)
            }
            .frames(2)
            .step("choose copy again from the action context menu") { ctx ->
                val item = ctx.el("#animation-editor-context-menu-0-2").bounds()
                ctx.input().mouseDown(item.centerX(), item.centerY(), 0)
                ctx.input().mouseUp(item.centerX(), item.centerY(), 0)
            }
            .frames(2)
            .checkExists("#animation-editor-action-source-group-drag-action-copy")
            .step("verify repeated copy stays in the workspace until save") {
                // Copying must stay a workspace change: the archive bytes equal the snapshot, the
                // copy exists as a readable draft, and the ZIP holds no action.json for it.
                check(
                    archiveBeforeActionRecopy.contentEquals(
                        Files.readAllBytes(
                            LocalPackRoots.root().resolve("default.zip"),
                        ),
                    ),
                )
                check(fixtureActionStorage.readDraft("source_group/drag_action_copy").getOrThrow() != null)
                ZipFile(LocalPackRoots.root().resolve("default.zip").toFile())
                    .use { zip ->
                        check(zip.getEntry("files/actions/source_group/drag_action_copy/action.json") == null)
                    }
            }
            .step("save the repeated copy through the shared save button") { ctx ->
                val save = ctx.el("#animation-editor-save").bounds()
                // Saving publishes the staged copy; the following step requires its action.json in
                // the ZIP.
                ctx.input().mouseDown(save.centerX(), save.centerY(), 0)
                ctx.input().mouseUp(save.centerX(), save.centerY(), 0)
            }
            .frames(3)
            .step("verify repeated copy reached the ZIP") {
                ZipFile(LocalPackRoots.root().resolve("default.zip").toFile())
                    .use { zip ->
                        check(zip.getEntry("files/actions/source_group/drag_action_copy/action.json") != null)
                    }
            }
            .step("hold action before dragging across frames") { ctx ->
                val from = ctx.el("#animation-editor-action-source-group-drag-action").bounds()
                // Holds button 0 on the source row for forty frames before any movement, so the
                // drag starts from a press that has been held across frames.
                ctx.input().mouseDown(from.centerX(), from.centerY(), 0)
            }
            .frames(40)
            .step("drag action onto the group through real pointer dispatch") { ctx ->
                val to = ctx.el("#animation-editor-action-group-${"同步测试".hashCode().toUInt().toString(16)}")
                    .bounds()
                // The target group's row id uses the unsigned hex form of the name's
                // String.hashCode: a hash of -1, for example, becomes 4294967295 as UInt and
                // ffffffff in hex. The same expression is used in both drag steps so they locate
                // the same row.
                ctx.input().dragTo(to.centerX(), to.centerY(), 0)
            }
            .frames(10)
            .step("release action over the target group") { ctx ->
                val to = ctx.el("#animation-editor-action-group-${"同步测试".hashCode().toUInt().toString(16)}")
                    .bounds()
                // A final one-pixel move over the group before release keeps the pointer over the
                // target when mouseUp arrives, so the drop is resolved against that group.
                ctx.input().dragTo(to.centerX() + 1f, to.centerY(), 0)
                ctx.input().mouseUp(to.centerX() + 1f, to.centerY(), 0)
            }
            .frames(3)
            .step("save staged action move through the shared save button") { ctx ->
                val save = ctx.el("#animation-editor-save").bounds()
                // Like the other staged edits, the move reaches the ZIP only after the shared
                // save.
                ctx.input().mouseDown(save.centerX(), save.centerY(), 0)
                ctx.input().mouseUp(save.centerX(), save.centerY(), 0)
            }
            .frames(3)
            .step("verify drag moved the action in ZIP and clean fixture") {
                // The move must add the destination action.json, drop the source one and keep the
                // now empty source_group directory.
                ZipFile(LocalPackRoots.root().resolve("default.zip").toFile())
                    .use { zip ->
                        check(zip.getEntry("files/actions/同步测试/drag_action/action.json") != null) {
                            "Dragged action missing from destination in ZIP"
                        }
                        check(zip.getEntry("files/actions/source_group/drag_action/action.json") == null) {
                            "Drag left the source action in ZIP"
                        }
                        check(zip.getEntry("files/actions/source_group/") != null) {
                            "Drag removed the empty source group"
                        }
                    }
                // Cleanup through storage: both remaining actions and both fixture groups are
                // deleted and committed, any error fails the step through ok or getOrThrow, and
                // the refresh keeps the navigator in step with storage.
                fixtureActionStorage.deleteAndCommit("同步测试/drag_action").also {
                    check(it.ok)
                }
                fixtureActionStorage.deleteAndCommit("source_group/drag_action_copy").also {
                    check(it.ok)
                }
                ActionCategoryStorage().apply {
                    deleteCategory("同步测试").getOrThrow()
                    deleteCategory("source_group").getOrThrow()
                    commitPending().getOrThrow()
                }
                documentHost.typedRefreshActions()
            }
            .screenshot("animation_editor_shell_interaction")
            .step("hide empty fixture for initial shell") { ctx ->
                (ctx.mc().screen as AnimationEditorShellScreen).setEmptyStateVisible(false)
            }
            .frames(3)
            .screenshot("animation_editor_shell_initial")
            .step("click typed timeline forward transport") { ctx ->
                val screen = documentHost
                // Starts the transport test from time zero. transportButtonRect returns null when
                // the timeline has not laid the button out, and checkNotNull turns that into a
                // failing step.
                screen.document.scrubTime = 0f
                val timeline = ctx.el("#animation-editor-timeline-element")
                    .`as`(AnimationEditorTypedTimelineElement::class.java)
                val button = checkNotNull(timeline.transportButtonRect(TimelineTransportAction.FORWARD)) {
                    "Forward transport button must be laid out by the typed timeline owner"
                }
                // Clicks the centre of the rectangle the timeline reports, so the hit uses the
                // same geometry the timeline draws the button with.
                val x = button.x + button.width / 2f
                val y = button.y + button.height / 2f
                ctx.input().mouseDown(x, y, 0)
                ctx.input().mouseUp(x, y, 0)
            }
            .step("verify typed timeline transport writes document") {
                val screen = documentHost
                // The first FORWARD click must start forward playback; the second click below must
                // bring the mode back to STOPPED.
                check(screen.document.playbackMode == AnimationEditorPlaybackMode.FORWARD) {
                    "Typed timeline transport hit must set the shared document playback mode"
                }
            }
            .step("click typed timeline forward transport again") { ctx ->
                val timeline = ctx.el("#animation-editor-timeline-element")
                    .`as`(AnimationEditorTypedTimelineElement::class.java)
                val button = checkNotNull(
                    timeline.transportButtonRect(TimelineTransportAction.FORWARD),
                )
                val x = button.x + button.width / 2f
                val y = button.y + button.height / 2f
                ctx.input().mouseDown(x, y, 0)
                ctx.input().mouseUp(x, y, 0)
            }
            .step("verify typed timeline transport restores document") {
                val screen = documentHost
                check(screen.document.playbackMode == AnimationEditorPlaybackMode.STOPPED) {
                    "Typed timeline transport hit must restore the shared document playback mode"
                }
            }
            .step("prepare typed timeline node pointer fixture") {
                // Event 5 is index 4 in installLegacyParityFixture: NOTIFY_STATE on track 0,
                // starting at 0.72 s for 0.45 s. Event 1 is index 0, starting at 0 s, and its
                // start time is kept to detect the drag. Selection is cleared so the click check
                // can expect a set holding only Event 5.
                val screen = documentHost
                val document = screen.document
                selectionNodeGuid = document.nodes.first { it.name == "Event 5" }.guid
                document.nodes.first { it.name == "Event 1" }.let {
                    pointerNodeGuid = it.guid
                    pointerNodeStartTime = it.startTime
                }
                document.selectedNodeGuids.clear()
            }
            .frames(2)
            .step("click typed timeline node through semantic hit geometry") { ctx ->
                val timeline = ctx.el("#animation-editor-timeline-element")
                    .`as`(AnimationEditorTypedTimelineElement::class.java)
                // nodeHitRect is the node's rendered hit area; a null result fails the step with
                // the message below.
                val hit = checkNotNull(timeline.nodeHitRect(selectionNodeGuid)) {
                    "Typed timeline owner must expose rendered semantic hit geometry for Event 5"
                }
                val x = hit.x + hit.width / 2f
                val y = hit.y + hit.height / 2f
                ctx.input().mouseDown(x, y, 0)
                ctx.input().mouseUp(x, y, 0)
            }
            .step("verify typed timeline node click writes shared selection") {
                // Set equality: the click must select Event 5 alone, and must also move the shared
                // Inspector to SELECTION focus.
                check(documentHost.document.selectedNodeGuids == setOf(selectionNodeGuid)) {
                    "Real pointer click on typed timeline node must select Event 5 in the shared document"
                }
                check(documentHost.document.centralSelection.detailsFocus == DetailsFocus.SELECTION) {
                    "Timeline node selection must focus the shared Inspector selection owner"
                }
            }
            .step("show typed Inspector for timeline selection") { ctx ->
                (ctx.mc().screen as AnimationEditorShellScreen)
                    .setInspectorVisibleForFixture(true)
            }
            .frames(2)
            .checkExists("#animation-editor-inspector-selected-node")
            .checkExists("#animation-editor-inspector-node-name")
            .checkExists("#animation-editor-inspector-node-start")
            .checkExists("#animation-editor-inspector-node-track")
            .step("edit typed Inspector node name through LDLib2 TextField") { ctx ->
                val field = ctx.el("#animation-editor-inspector-node-name")
                    .`as`(TextField::class.java)
                // Two writes in one field session. The single Undo that follows must restore Event
                // 5, showing both writes were grouped into one history transaction, and Redo must
                // bring back the second text.
                field.setText("Event 5 edited")
                field.setText("Event 5 edited twice")
            }
            .step("verify typed Inspector responder writes the shared document") {
                val screen = documentHost
                val node = screen.document.nodes.first { it.guid == selectionNodeGuid }
                check(node.name == "Event 5 edited twice") {
                    "LDLib2 Details TextField must edit the selected node through AnimationEditorDocument"
                }
            }
            .click("#animation-editor-undo")
            .step("verify typed Inspector text transaction collapses into one undo boundary") {
                val screen = documentHost
                val node = screen.document.nodes.first { it.guid == selectionNodeGuid }
                check(node.name == "Event 5") {
                    "One toolbar Undo must restore the node name before the whole typed field edit session"
                }
            }
            .click("#animation-editor-redo")
            .step("verify typed Inspector redo reapplies the grouped field edit") {
                val screen = documentHost
                val node = screen.document.nodes.first { it.guid == selectionNodeGuid }
                check(node.name == "Event 5 edited twice") {
                    "Toolbar Redo must reapply the grouped typed Inspector field transaction"
                }
            }
            .click("#animation-editor-undo")
            .step("restore node-name fixture after typed Inspector history round trip") {
                val screen = documentHost
                // After undo, redo and undo the name must be Event 5 again, so later steps find
                // the fixture name unchanged.
                check(
                    screen.document.nodes
                        .first { it.guid == selectionNodeGuid }
                        .name == "Event 5",
                )
            }
            .frames(2)
            .screenshot("animation_editor_node_inspector_selection")
            .step("hide typed Inspector after timeline selection") { ctx ->
                (ctx.mc().screen as AnimationEditorShellScreen)
                    .setInspectorVisibleForFixture(false)
            }
            .step("drag typed timeline node through LDLib2 pointer dispatch") { ctx ->
                val timeline = ctx.el("#animation-editor-timeline-element")
                    .`as`(AnimationEditorTypedTimelineElement::class.java)
                // Drags Event 1 36 px to the right in one step: press, move and release at the
                // same height. Any change of its start time shows the drag applied, and canUndo
                // shows release closed the transaction.
                val rect = checkNotNull(timeline.nodeHitRect(pointerNodeGuid))
                val startX = rect.x + rect.width / 2f
                val y = rect.y + rect.height / 2f
                val endX = startX + 36f
                ctx.input().mouseDown(startX, y, 0)
                ctx.input().dragTo(endX, y, 0)
                ctx.input().mouseUp(endX, y, 0)
            }
            .step("verify typed timeline node drag mutates and closes history transaction") {
                val document = documentHost.document
                val node = document.nodes.first { it.guid == pointerNodeGuid }
                check(node.startTime != pointerNodeStartTime) {
                    "Real pointer drag on typed timeline node must change node start time"
                }
                check(document.canUndo) {
                    "Typed timeline drag release must close its undo transaction"
                }
            }
            .frames(2)
            .step("open typed timeline node context menu through real right click") { ctx ->
                val timeline = ctx.el("#animation-editor-timeline-element")
                    .`as`(AnimationEditorTypedTimelineElement::class.java)
                // Right-click at the centre of Event 5's hit rectangle; the timeline element
                // itself must then report its context menu as open.
                val rect = checkNotNull(timeline.nodeHitRect(selectionNodeGuid))
                val x = rect.x + rect.width / 2f
                val y = rect.y + rect.height / 2f
                ctx.input().mouseDown(x, y, 1)
                ctx.input().mouseUp(x, y, 1)
            }
            .step("verify typed timeline owns context menu lifecycle") { ctx ->
                val timeline = ctx.el("#animation-editor-timeline-element")
                    .`as`(AnimationEditorTypedTimelineElement::class.java)
                check(timeline.isContextMenuOpen()) {
                    "Real right click on a typed timeline node must open the context menu owned by the typed timeline element"
                }
            }
            .frames(2)
            .screenshot("animation_editor_timeline_context")
            .step("close typed timeline context menu through focused ESC") { ctx ->
                ctx.input().keyDown(GLFW.GLFW_KEY_ESCAPE, 0)
                // ESC goes to the focused timeline, and the next check requires the timeline's
                // context menu to be closed afterwards.
                ctx.input().keyUp(GLFW.GLFW_KEY_ESCAPE, 0)
            }
            .step("verify typed timeline context menu closes on ESC") { ctx ->
                val timeline = ctx.el("#animation-editor-timeline-element")
                    .`as`(AnimationEditorTypedTimelineElement::class.java)
                check(!timeline.isContextMenuOpen()) {
                    "Focused typed timeline must own ESC dismissal for its context menu"
                }
            }
            .step("open typed Find/Replace in central workspace") { ctx ->
                val document = documentHost.document
                // Picks the first NOTIFY or SYNC_MARKER node; in the fixture's node order that is
                // Event 2 (index 1, NOTIFY). prepareFindReplace must accept its type and name
                // before the shell is asked to show the panel, and each call's Boolean result must
                // be true.
                val node = document.nodes.first {
                    it.nodeType == AnimationEditorNodeType.NOTIFY ||
                        it.nodeType == AnimationEditorNodeType.SYNC_MARKER
                }
                check(document.prepareFindReplace(node.nodeType, node.name)) {
                    "Find/Replace fixture must resolve to a supported managed notify type"
                }
                val shell = ctx.mc().screen as AnimationEditorShellScreen
                check(shell.showFindReplacePanel(documentHost)) {
                    "Typed shell must own Find/Replace when the typed workspace is active"
                }
            }
            .frames(2)
            .checkExists("#animation-editor-find-replace-search")
            .checkExists("#animation-editor-find-replace-replacement")
            .checkExists("#animation-editor-find-replace-replace-selected")
            .step("edit typed Find/Replace replacement") { ctx ->
                ctx.el("#animation-editor-find-replace-replacement")
                    .`as`(TextField::class.java)
                    .setText("Event 5 replacement")
            }
            .step("verify typed Find/Replace responder writes document") {
                val screen = documentHost
                // setText on the replacement field must reach the document's
                // findReplaceReplacement with no further action.
                check(screen.document.findReplaceReplacement == "Event 5 replacement") {
                    "Typed Find/Replace replacement TextField must write AnimationEditorDocument"
                }
            }
            .frames(2)
            .screenshot("animation_editor_find_replace")
            .click("#animation-editor-find-replace-close")
            .frames(2)
            .step("verify typed Find/Replace returns to timeline") { ctx ->
                val timeline = ctx.el("#animation-editor-timeline-element")
                    .`as`(AnimationEditorTypedTimelineElement::class.java)
                // Closing the panel must leave the timeline element displayed again.
                check(timeline.isDisplayed) {
                    "Closing typed Find/Replace must restore the typed timeline"
                }
            }
            .step("pan typed timeline ruler through real wheel input") { ctx ->
                val timeline = ctx.el("#animation-editor-timeline-element")
                    .`as`(AnimationEditorTypedTimelineElement::class.java)
                // Records the view, then scrolls by -1 at the ruler's centre; the wheel over the
                // ruler must change the shared view range.
                timelineViewBeforeWheel = timeline.timelineViewRange()
                val ruler = timeline.timeRulerRect()
                ctx.input().scroll(
                    ruler.x + ruler.width / 2f,
                    ruler.y + ruler.height / 2f,
                    -1.0,
                )
            }
            .step("verify typed timeline wheel mutates shared view and restore fixture") { ctx ->
                val timeline = ctx.el("#animation-editor-timeline-element")
                    .`as`(AnimationEditorTypedTimelineElement::class.java)
                val after = timeline.timelineViewRange()
                check(after != timelineViewBeforeWheel) {
                    "Real wheel input over the typed time ruler must pan the shared timeline view"
                }
                // Writes the saved start and end back, so ruler and node geometry in later steps
                // match the view as it was before the scroll.
                val screen = documentHost
                screen.document.setTimelineView(
                    timelineViewBeforeWheel.first,
                    timelineViewBeforeWheel.second,
                )
            }
            .step("drag the time ruler through real pointer input") { ctx ->
                val timeline = ctx.el("#animation-editor-timeline-element")
                    .`as`(AnimationEditorTypedTimelineElement::class.java)
                // y sits 2 px above the ruler's bottom edge so the press stays inside the ruler.
                // The drag spans 25% to 75% of the ruler width, e.g. with x 100 and width 400 from
                // 200 to 400; the check requires the scrub time to change, which a box selection
                // would not do.
                val ruler = timeline.timeRulerRect()
                val y = ruler.bottom - 2f
                rulerDragStartTime = documentHost.document.scrubTime
                ctx.input().mouseDown(ruler.x + ruler.width * 0.25f, y, 0)
                ctx.input().dragTo(ruler.x + ruler.width * 0.75f, y, 0)
                ctx.input().mouseUp(ruler.x + ruler.width * 0.75f, y, 0)
            }
            .step("verify ruler drag scrubs instead of starting marquee selection") {
                val screen = documentHost
                check(screen.document.scrubTime != rulerDragStartTime) {
                    "Dragging the time ruler must move playback instead of starting box selection"
                }
            }
            .step("copy a timeline marker through the real keyboard route") { ctx ->
                val screen = documentHost
                // Selects the first node that is neither an action section nor NOTIFY_STATE, moves
                // the playhead to 60% of the timeline length and records the node count before
                // copying. Ctrl is passed as a modifier on key down only; key up carries no
                // modifiers.
                val document = screen.document
                val node = document.nodes.first {
                    !it.isActionSection && it.nodeType != AnimationEditorNodeType.NOTIFY_STATE
                }
                document.selectOnly(node.guid)
                document.scrubTo(document.timelineLength * 0.6f)
                nodeCountBeforeShortcutPaste = document.nodes.size
                ctx.input().keyDown(GLFW.GLFW_KEY_C, GLFW.GLFW_MOD_CONTROL)
                ctx.input().keyUp(GLFW.GLFW_KEY_C, 0)
            }
            .frames(2)
            .screenshot("animation_editor_copy_status")
            .step("paste the copied marker through the real keyboard route") { ctx ->
                ctx.input().keyDown(GLFW.GLFW_KEY_V, GLFW.GLFW_MOD_CONTROL)
                ctx.input().keyUp(GLFW.GLFW_KEY_V, 0)
            }
            .step("verify shortcut paste mutates the shared timeline") {
                val screen = documentHost
                // Exactly one node more than before Ctrl+C, so copying itself must not have added
                // a node.
                check(screen.document.nodes.size == nodeCountBeforeShortcutPaste + 1) {
                    "Ctrl+V must paste the copied timeline marker through the typed shell"
                }
            }
        // Second part of the chain, continuing from s after the paste check.
        s.frames(2)
            .step("prepare deterministic Typed curve fixture") {
                val screen = documentHost
                val document = screen.document
                // addCurve returns the created curve; keys are set at (0.25, 0.25) and (0.75,
                // 0.75) and each call must succeed. The stored time can be snapped, so the key
                // nearest 0.25 is kept: with stored times 0.2333 and 0.7667, for example,
                // minByOrNull picks 0.2333.
                curveFixtureName = document.addCurve("UITest Curve").name
                check(document.setSelectedCurveKeyAt(0.25f, 0.25f))
                check(document.setSelectedCurveKeyAt(0.75f, 0.75f))
                curveKeyStartTime = checkNotNull(
                    document.selectedCurveKeyTimes()
                        .minByOrNull { abs(it - 0.25f) },
                ) { "Curve fixture must expose the snapped first key time" }
                // Filters timeline rows by the curve name so its row is laid out and curveRowRect
                // can find it.
                document.setTimelineSearchQuery(curveFixtureName)
            }
            .frames(2)
            .step("open typed Curve navigator through the production drawer flow") { ctx ->
                val shell = ctx.mc().screen as AnimationEditorShellScreen
                // Opens the Curves drawer through the shell; the method returns whether it took
                // over, and false fails the step.
                check(shell.showCurveNavigator(documentHost)) {
                    "Typed shell must open the programmatic Curves drawer without adding a fifth connected tab"
                }
            }
            .frames(2)
            .checkExists("#animation-editor-curve-uitest-curve")
            .step("filter typed Curve navigator") { ctx ->
                (ctx.mc().screen as AnimationEditorShellScreen).setNavigatorQuery("UITest")
                // With the Curves drawer shown, the shared navigator query must be written to the
                // document's curve query.
                check(documentHost.document.curveSearchQuery == "UITest") {
                    "Typed Curves search must write through to the shared document owner"
                }
            }
            .frames(2)
            .checkExists("#animation-editor-curve-uitest-curve")
            .step("clear typed Curve navigator filter") { ctx ->
                (ctx.mc().screen as AnimationEditorShellScreen).setNavigatorQuery("")
            }
            .click("#animation-editor-curve-uitest-curve")
            .step("verify typed Curve navigator selection") {
                // Clicking the curve row must select the curve by name and move Inspector focus to
                // SELECTION.
                check(documentHost.document.selectedCurveName == curveFixtureName) {
                    "Typed Curve row must select through the shared AnimationEditorDocument"
                }
                check(documentHost.document.centralSelection.detailsFocus == DetailsFocus.SELECTION)
            }
            .step("open Typed curve lane through real timeline row click") { ctx ->
                val timeline = ctx.el("#animation-editor-timeline-element")
                    .`as`(AnimationEditorTypedTimelineElement::class.java)
                val row = checkNotNull(timeline.curveRowRect(curveFixtureName)) {
                    "Deterministic Curve row must be visible through production timeline row geometry"
                }
                // Clicks the centre of the curve's timeline row; the curve lane must then be open
                // and the selected curve must still be the fixture curve.
                ctx.input().mouseDown(
                    row.x + row.width / 2f,
                    row.y + row.height / 2f,
                    0,
                )
                ctx.input().mouseUp(
                    row.x + row.width / 2f,
                    row.y + row.height / 2f,
                    0,
                )
            }
            .step("verify Typed curve lane owner opened") { ctx ->
                val timeline = ctx.el("#animation-editor-timeline-element")
                    .`as`(AnimationEditorTypedTimelineElement::class.java)
                check(timeline.isCurveLaneOpen()) {
                    "Real pointer click on the Curve row must open the Typed-owned Curve lane session"
                }
                check(documentHost.document.selectedCurveName == curveFixtureName)
            }
            .frames(2)
            .screenshot("animation_editor_curve_lane")
            .step("drag Typed curve key through real LDLib2 pointer dispatch") { ctx ->
                val timeline = ctx.el("#animation-editor-timeline-element")
                    .`as`(AnimationEditorTypedTimelineElement::class.java)
                // curveGraphKeyRect locates the drawn key at the recorded time, and the target x
                // is 65% across the ruler. Right after the press the timeline must report an
                // active curve drag session, and after the move but before release no key may
                // remain within 1e-4 of the original time, so the key moves during the drag and
                // not only on release.
                val hit = checkNotNull(timeline.curveGraphKeyRect(curveKeyStartTime)) {
                    "Typed Curve lane must expose the rendered graph-key hit geometry"
                }
                val startX = hit.x + hit.width / 2f
                val y = hit.y + hit.height / 2f
                val ruler = timeline.timeRulerRect()
                val endX = ruler.x + ruler.width * 0.65f
                ctx.input().mouseDown(startX, y, 0)
                check(timeline.hasActiveCurvePointerDragForFixture()) {
                    "Typed Curve graph-key press must start the typed drag session"
                }
                ctx.input().dragTo(endX, y, 0)
                val releaseRemovedOriginal = documentHost
                    .document
                    .selectedCurveKeyTimes()
                    .none { abs(it - curveKeyStartTime) < 1e-4f }
                check(releaseRemovedOriginal) {
                    "Typed Curve drag event did not move the key: " +
                        "hit=$hit ruler=$ruler start=$startX end=$endX"
                }
                // Release comes after the live-move check; the next step then requires the release
                // to have closed an undo transaction.
                ctx.input().mouseUp(endX, y, 0)
            }
            .step("verify Typed curve drag mutates shared history") {
                val document = documentHost.document
                check(document.selectedCurveKeyTimes().none { abs(it - curveKeyStartTime) < 1e-4f }) {
                    "Real Typed Curve drag must move the original key time"
                }
                // After release canUndo must be true; the toolbar undo, redo, undo sequence below
                // checks the key returns, leaves again and returns once more, with canRedo
                // required after the first undo.
                check(document.canUndo) {
                    "Typed Curve key release must close its undo transaction"
                }
            }
            .click("#animation-editor-undo")
            .step("verify typed toolbar undo restores Curve key") {
                val document = documentHost.document
                check(document.selectedCurveKeyTimes().any { abs(it - curveKeyStartTime) < 1e-4f }) {
                    "Typed toolbar Undo must restore the original Typed Curve key time"
                }
                check(document.canRedo) { "Typed toolbar Undo must populate the shared redo history" }
            }
            .click("#animation-editor-redo")
            .step("verify typed toolbar redo reapplies Curve key drag") {
                val document = documentHost.document
                check(document.selectedCurveKeyTimes().none { abs(it - curveKeyStartTime) < 1e-4f }) {
                    "Typed toolbar Redo must reapply the Typed Curve key drag"
                }
            }
            .click("#animation-editor-undo")
            .step("restore Curve fixture after toolbar history round trip") { ctx ->
                val document = documentHost.document
                // Curve cleanup: the key must be back at its start, then the lane is closed, the
                // search cleared and the curve removed, so later timeline steps see the original
                // rows.
                check(document.selectedCurveKeyTimes().any { abs(it - curveKeyStartTime) < 1e-4f })
                val timeline = ctx.el("#animation-editor-timeline-element")
                    .`as`(AnimationEditorTypedTimelineElement::class.java)
                timeline.closeCurveLaneForFixture()
                document.setTimelineSearchQuery("")
                document.removeSelectedCurve()
            }
            .frames(2)
            .step("record typed viewport toolbar state") {
                // Reads the three show flags before any toolbar click, so each toggle is judged
                // against the state the document started with rather than a fixed expectation.
                val screen = documentHost
                val document = screen.document
                gridInitiallyEnabled =
                    document.isPreviewShowFlagEnabled(AnimationEditorPreviewShowFlag.GRID)
                floorInitiallyEnabled =
                    document.isPreviewShowFlagEnabled(AnimationEditorPreviewShowFlag.FLOOR)
                notifiesInitiallyEnabled =
                    document.isPreviewShowFlagEnabled(AnimationEditorPreviewShowFlag.NOTIFIES)
            }
            .click("#animation-editor-viewport-grid")
            .step("verify typed grid toggle writes document") {
                val screen = documentHost
                // Grid must differ after one click and match the baseline after the next; Floor
                // and Notifies below follow the same two-click pattern.
                check(
                    screen.document.isPreviewShowFlagEnabled(AnimationEditorPreviewShowFlag.GRID) !=
                        gridInitiallyEnabled,
                ) {
                    "LDLib2 Grid viewport button must toggle the shared AnimationEditorDocument flag"
                }
            }
            .click("#animation-editor-viewport-grid")
            .step("verify typed grid toggle restores document") {
                val screen = documentHost
                check(
                    screen.document.isPreviewShowFlagEnabled(AnimationEditorPreviewShowFlag.GRID) ==
                        gridInitiallyEnabled,
                ) {
                    "LDLib2 Grid viewport button must restore the shared AnimationEditorDocument flag"
                }
            }
            .click("#animation-editor-viewport-floor")
            .step("verify typed floor toggle writes document") {
                val screen = documentHost
                check(
                    screen.document.isPreviewShowFlagEnabled(AnimationEditorPreviewShowFlag.FLOOR) !=
                        floorInitiallyEnabled,
                ) {
                    "LDLib2 Floor viewport button must toggle the shared AnimationEditorDocument flag"
                }
            }
            .click("#animation-editor-viewport-floor")
            .step("verify typed floor toggle restores document") {
                val screen = documentHost
                check(
                    screen.document.isPreviewShowFlagEnabled(AnimationEditorPreviewShowFlag.FLOOR) ==
                        floorInitiallyEnabled,
                ) {
                    "LDLib2 Floor viewport button must restore the shared AnimationEditorDocument flag"
                }
            }
            .click("#animation-editor-viewport-notifies")
            .step("verify typed notifies toggle writes document") {
                val screen = documentHost
                check(
                    screen.document.isPreviewShowFlagEnabled(AnimationEditorPreviewShowFlag.NOTIFIES) !=
                        notifiesInitiallyEnabled,
                ) {
                    "LDLib2 Notifies viewport button must toggle the shared AnimationEditorDocument flag"
                }
            }
            .click("#animation-editor-viewport-notifies")
            .step("verify typed notifies toggle restores document") {
                val screen = documentHost
                check(
                    screen.document.isPreviewShowFlagEnabled(AnimationEditorPreviewShowFlag.NOTIFIES) ==
                        notifiesInitiallyEnabled,
                ) {
                    "LDLib2 Notifies viewport button must restore the shared AnimationEditorDocument flag"
                }
            }
            .step("record typed viewport camera rotation") { ctx ->
                viewportRotationBeforeDrag = ctx.el("#animation-editor-viewport-element")
                    .`as`(AnimationEditorTypedViewportElement::class.java)
                    .cameraRotationForFixture()
            }
            .step("orbit typed viewport through real left drag") { ctx ->
                val viewport = ctx.el("#animation-editor-viewport-element")
                    .`as`(AnimationEditorTypedViewportElement::class.java)
                // Starts 55% across and 45% down the viewport's content box and drags 42 px right
                // and 18 px down with button 0; the check only requires the camera rotation pair
                // to change.
                val startX = viewport.contentX + viewport.contentWidth * 0.55f
                val startY = viewport.contentY + viewport.contentHeight * 0.45f
                ctx.input().mouseDown(startX, startY, 0)
                ctx.input().dragTo(startX + 42f, startY + 18f, 0)
                ctx.input().mouseUp(startX + 42f, startY + 18f, 0)
            }
            .step("verify typed viewport drag changes orbit camera") { ctx ->
                val after = ctx.el("#animation-editor-viewport-element")
                    .`as`(AnimationEditorTypedViewportElement::class.java)
                    .cameraRotationForFixture()
                check(after != viewportRotationBeforeDrag) {
                    "Real left drag on the central Typed viewport must orbit the preview camera"
                }
            }
            .frames(2)
            .screenshot("animation_editor_viewport_orbit")
            .click("#animation-editor-tab-assets")
            .step("restore legacy timeline baseline navigator state") { ctx ->
                val shell = ctx.mc().screen as AnimationEditorShellScreen
                // The Assets search writes the asset query and clearing writes a blank one; the
                // empty-state fixture is then forced on for the timeline-selection screenshot.
                shell.setNavigatorQuery("attack")
                check(documentHost.document.assetSearchQuery == "attack") {
                    "Typed Assets search must write through to the legacy document owner"
                }
                shell.setNavigatorQuery("")
                check(documentHost.document.assetSearchQuery.isBlank()) {
                    "Typed Assets search clear must write through to the legacy document owner"
                }
                shell.setEmptyStateVisible(true)
            }
            .step("select baseline timeline nodes") {
                val screen = documentHost
                val document = screen.document
                // Selects the first three nodes of the fixture list and scrubs to 1.25 s, the
                // length of fixture_shell_clip, before the screenshot.
                document.selectedNodeGuids.clear()
                document.selectedNodeGuids.addAll(document.nodes.take(3).map { it.guid })
                document.scrubTo(1.25f)
            }
        // Third part of the chain. The next step adds attack (1 s), idle (2 s) and walk (1.5 s) to
        // the fixture clip set and clears the empty-state override, so the Assets rows come from
        // real clip data.
        s.frames(3)
            .screenshot("animation_editor_timeline_selection")
            .step("populate document-backed navigator fixture") { ctx ->
                fixtureAnimationSet.putAllAnimations(linkedMapOf(
                    "attack" to fixtureAnimation(1f),
                    "idle" to fixtureAnimation(2f),
                    "walk" to fixtureAnimation(1.5f),
                ))
                (ctx.mc().screen as AnimationEditorShellScreen).clearEmptyStateFixtureOverride()
            }
            .frames(3)
            .checkExists("#animation-editor-asset-attack")
            .click("#animation-editor-asset-attack")
            .step("verify document-backed asset click opens and starts animation") { ctx ->
                check(documentHost.document.selectedAssetName == "attack") {
                    "Typed asset row must select the legacy document asset"
                }
                // A click on the attack row must do more than select: it must open the clip, start
                // FORWARD playback and focus the Inspector on the asset.
                check(documentHost.document.currentAnimationName == "attack") {
                    "Typed asset row must open the selected animation, not only highlight it"
                }
                check(documentHost.document.playbackMode == AnimationEditorPlaybackMode.FORWARD) {
                    "Opening an animation from the Typed Assets tab must start forward playback"
                }
                check(documentHost.document.centralSelection.detailsFocus == DetailsFocus.ASSET) {
                    "Asset selection must focus the shared Inspector asset owner"
                }
                (ctx.mc().screen as AnimationEditorShellScreen)
                    .setInspectorVisibleForFixture(true)
            }
            .frames(3)
            .step("verify opened animation is actually advancing") {
                val screen = documentHost
                // Three frames after opening, playback must have moved the scrub time above 0.
                check(screen.document.scrubTime > 0f) {
                    "Auto-played animation must advance the shared scrub time after opening"
                }
            }
            .step("press Space to pause typed animation editor") { ctx ->
                ctx.input().keyDown(GLFW.GLFW_KEY_SPACE, 0)
                ctx.input().keyUp(GLFW.GLFW_KEY_SPACE, 0)
            }
            .step("verify Space pauses playback") {
                // With no text field focused, Space toggles playback: the first press stops it and
                // the second resumes FORWARD.
                val screen = documentHost
                check(screen.document.playbackMode == AnimationEditorPlaybackMode.STOPPED) {
                    "Space must pause the animation when no typed text field owns focus"
                }
            }
            .step("press Space to resume typed animation editor") { ctx ->
                ctx.input().keyDown(GLFW.GLFW_KEY_SPACE, 0)
                ctx.input().keyUp(GLFW.GLFW_KEY_SPACE, 0)
            }
            .step("verify Space resumes playback") {
                val screen = documentHost
                check(screen.document.playbackMode == AnimationEditorPlaybackMode.FORWARD) {
                    "Space must resume forward playback when no typed text field owns focus"
                }
            }
            .frames(3)
            .checkExists("#animation-editor-inspector-selected-asset")
            .screenshot("animation_editor_asset_selection")
            .click("#animation-editor-inspector-preview")
            .frames(2)
            .checkExists("#animation-editor-preview-projection-perspective")
            .checkExists("#animation-editor-preview-show-floor")
            .checkExists("#animation-editor-preview-speed-1-0")
            .step("reveal typed Preview projection through Inspector scroller") { ctx ->
                val scroller = ctx.el("#animation-editor-inspector-scroller")
                    .`as`(ScrollerView::class.java)
                // Scrolls the front-projection button into the Inspector's visible area before the
                // click step aims at it.
                val target = ctx.el("#animation-editor-preview-projection-front")
                    .`as`(UIElement::class.java)
                revealInScroller(scroller, target)
            }
            .frames(2)
            .click("#animation-editor-preview-projection-front")
            .step("verify typed Preview projection writes document") {
                val screen = documentHost
                // FRONT must be written to the document, and the perspective click after it must
                // bring back PERSPECTIVE.
                check(screen.document.previewProjection == AnimationEditorPreviewProjection.FRONT) {
                    "Typed Preview Settings projection must mutate the shared document"
                }
            }
            .click("#animation-editor-preview-projection-perspective")
            .step("verify typed Preview projection restores fixture") {
                val screen = documentHost
                check(screen.document.previewProjection == AnimationEditorPreviewProjection.PERSPECTIVE)
            }
            .step("scroll typed Preview settings through Inspector scroller") { ctx ->
                val scroller = ctx.el("#animation-editor-inspector-scroller")
                    .`as`(ScrollerView::class.java)
                val target = ctx.el("#animation-editor-preview-floor-up")
                    .`as`(UIElement::class.java)
                revealInScroller(scroller, target)
            }
            .frames(2)
            .click("#animation-editor-preview-floor-up")
            .step("verify typed Preview scene control writes document") {
                val screen = documentHost
                // Floor up must raise the offset above 0, and floor zero must return it to within
                // 1e-4 of 0.
                check(screen.document.previewFloorOffset > 0f) {
                    "Typed Preview Settings floor control must mutate shared preview state"
                }
            }
            .click("#animation-editor-preview-floor-zero")
            .step("verify typed Preview scene control restores fixture") {
                val screen = documentHost
                check(abs(screen.document.previewFloorOffset) < 1e-4f)
            }
            .screenshot("animation_editor_preview_settings")
            .click("#animation-editor-inspector-details")
            .frames(2)
            .checkExists("#animation-editor-inspector-selected-asset")
            .step("populate document-backed skeleton fixture") { ctx ->
                ModelOrigin.ORIGINS[MODEL] = fixtureModel()
                (ctx.mc().screen as AnimationEditorShellScreen)
                    .setInspectorVisibleForFixture(false)
            }
            .click("#animation-editor-tab-skeleton")
            .step("filter document-backed skeleton") { ctx ->
                val shell = ctx.mc().screen as AnimationEditorShellScreen
                // The Skeleton tab uses the model just reinstalled, whose bones are root, head and
                // hat. Filtering by head must write the skeleton query and keep the head row
                // visible.
                shell.setNavigatorQuery("head")
                check(documentHost.document.skeletonSearchQuery == "head") {
                    "Typed Skeleton search must write through to the legacy document owner"
                }
            }
            .frames(2)
            .checkExists("#animation-editor-bone-head")
            .step("clear skeleton filter") { ctx ->
                (ctx.mc().screen as AnimationEditorShellScreen).setNavigatorQuery("")
            }
            .click("#animation-editor-bone-head")
            .step("verify document-backed bone selection") { ctx ->
                check(documentHost.document.selectedBone == "head") {
                    "Typed Skeleton row must select the legacy document bone"
                }
                // Selecting a bone must replace the ASSET focus left by the attack clip with
                // SELECTION focus.
                check(documentHost.document.centralSelection.detailsFocus == DetailsFocus.SELECTION) {
                    "Skeleton selection must replace stale Asset focus with shared Selection focus"
                }
                (ctx.mc().screen as AnimationEditorShellScreen)
                    .setInspectorVisibleForFixture(true)
            }
            .frames(3)
            .checkExists("#animation-editor-inspector-selected-bone")
            .screenshot("animation_editor_skeleton_inspector_selection")
            .step("hide typed Inspector after skeleton selection") { ctx ->
                (ctx.mc().screen as AnimationEditorShellScreen)
                    .setInspectorVisibleForFixture(false)
            }
            .screenshot("animation_editor_skeleton_selection")
            .click("#animation-editor-tab-notifies")
            .frames(3)
            .checkExists(notificationFixtureSelector)
            .step("filter typed notification library") { ctx ->
                val shell = ctx.mc().screen as AnimationEditorShellScreen
                shell.setNavigatorQuery(defaultNotification.localId)
                // Filtering by the template's localId must write through to the notification
                // search query exposed by the editor screen.
                check(documentHost.typedNotificationSearchQuery() == defaultNotification.localId) {
                    "Typed Notification search must write through to the existing NotificationLibrary owner"
                }
            }
            .frames(2)
            .checkExists(notificationFixtureSelector)
            .step("clear typed notification library filter") { ctx ->
                (ctx.mc().screen as AnimationEditorShellScreen).setNavigatorQuery("")
            }
            .frames(2)
            .step("reveal default Notification row through Navigator scroller") { ctx ->
                val scroller = ctx.el("#animation-editor-navigator-scroller")
                    .`as`(ScrollerView::class.java)
                val target = ctx.el(notificationFixtureSelector)
                    .`as`(UIElement::class.java)
                // Reveals the default notification row in the navigator scroller before it is
                // clicked.
                revealInScroller(scroller, target)
            }
            .frames(2)
            .click(notificationFixtureSelector)
            .step("verify document-owned notification selection") { ctx ->
                check(documentHost.document.selectedNotificationAssetId == notificationFixtureId) {
                    "Typed Notification row must select through document.centralSelection"
                }
                // The row click must set the document's notification selection to the DEFAULT
                // storage id and focus NOTIFICATION_LIBRARY.
                check(
                    documentHost.document.centralSelection.detailsFocus == DetailsFocus.NOTIFICATION_LIBRARY,
                ) {
                    "Notification selection must focus the shared Notification Inspector owner"
                }
                (ctx.mc().screen as AnimationEditorShellScreen)
                    .setInspectorVisibleForFixture(true)
            }
            .frames(3)
            .checkExists("#animation-editor-inspector-selected-notification")
            .step("verify default Notification Details respects central authoring policy") {
                val screen = documentHost
                val details = screen.typedSelectedNotificationDetails()
                    ?: error("Selected default Notification details are missing")
                // Passes when the item's editability equals the policy flag, whichever value the
                // flag has.
                check(
                    details.item.editable ==
                        NotificationLibraryAuthoringPolicy.defaultWindowEditingEnabled,
                ) {
                    "Default Window editability must follow NotificationLibraryAuthoringPolicy"
                }
            }
            .screenshot("animation_editor_notification_selection")
            .step("hide default notification Inspector before editable fixture selection") { ctx ->
                (ctx.mc().screen as AnimationEditorShellScreen)
                    .setInspectorVisibleForFixture(false)
            }
            .checkExists(editableNotificationFixtureSelector)
            .step("reveal editable Notification row through Navigator scroller") { ctx ->
                val scroller = ctx.el("#animation-editor-navigator-scroller")
                    .`as`(ScrollerView::class.java)
                val target = ctx.el(editableNotificationFixtureSelector)
                    .`as`(UIElement::class.java)
                // Reveals the editable custom row the same way before clicking it.
                revealInScroller(scroller, target)
            }
            .frames(2)
            .click(editableNotificationFixtureSelector)
            .step("show typed Inspector for editable custom notification") { ctx ->
                check(documentHost.document.selectedNotificationAssetId == editableNotificationFixtureId) {
                    "Custom Notification row must select through document.centralSelection"
                }
                (ctx.mc().screen as AnimationEditorShellScreen)
                    .setInspectorVisibleForFixture(true)
            }
            .frames(3)
            .checkExists("#animation-editor-inspector-notification-name")
            .checkExists("#animation-editor-inspector-notification-duration")
            .step("edit custom Notification name through typed LDLib2 Details") { ctx ->
                ctx.el("#animation-editor-inspector-notification-name")
                    .`as`(TextField::class.java)
                    .setText("UI Test Window Edited")
            }
            .step("verify typed Notification Details writes the existing library owner") {
                val screen = documentHost
                // Setting the name field must change the selected item's displayName as read back
                // through the screen's notification details.
                check(
                    screen.typedSelectedNotificationDetails()
                        ?.item
                        ?.displayName == "UI Test Window Edited",
                ) {
                    "Typed Notification Details must persist through AnimationEditorNotificationLibrary"
                }
            }
        // Fourth part of the chain: action library, action Inspector, tag picker and the MGMC
        // child editor.
        s.frames(2)
            .screenshot("animation_editor_notification_editable_details")
            .step("hide typed Inspector after notification selection") { ctx ->
                (ctx.mc().screen as AnimationEditorShellScreen)
                    .setInspectorVisibleForFixture(false)
            }
            .step("populate legacy-owned action library fixture") {
                // Writes combat/attack as a draft only, with one attack segment and one window
                // named MGMC Window from 0.35 to 0.9 s. That window is the node the MGMC steps
                // open later, and the blueprint name is built from this action id.
                fixtureActionStorage.writeDraft(
                    "combat/attack",
                    ActionAsset(
                        id = "combat/attack",
                        model = ActionModelBinding(MODEL.location.toString(), MODEL.type),
                        segments = listOf(
                            ActionAnimationSegment(animationName = "attack"),
                        ),
                        windows = listOf(
                            ActionWindow(
                                typeId = "dbe:default_window",
                                name = "MGMC Window",
                                startTime = 0.35,
                                endTime = 0.9,
                            ),
                        ),
                    ),
                ).getOrThrow()
                documentHost.typedRefreshActions()
            }
            .click("#animation-editor-tab-actions")
            .frames(3)
            .checkExists("#animation-editor-action-combat-attack")
            .click("#animation-editor-action-combat-attack")
            .step("verify legacy-owned action open") {
                // Opening the row must make combat/attack both the active action and the selected
                // action asset, and return focus to SELECTION.
                check(documentHost.document.activeActionId == "combat/attack") {
                    "Typed Action row must delegate to the existing legacy Navigator ActionLibrary"
                }
                check(documentHost.document.selectedActionAssetId == "combat/attack") {
                    "Typed Action row must update the shared Action selection"
                }
                check(documentHost.document.centralSelection.detailsFocus == DetailsFocus.SELECTION) {
                    "Opening an Action must return the shared Inspector to Selection focus"
                }
            }
            .frames(3)
            .screenshot("animation_editor_action_selection")
            .step("show typed Inspector for active Action") { ctx ->
                (ctx.mc().screen as AnimationEditorShellScreen)
                    .setInspectorVisibleForFixture(true)
            }
            .frames(3)
            .step("verify Action Inspector owner resets retained scroll") { ctx ->
                val scroller = ctx.el("#animation-editor-inspector-scroller")
                    .`as`(ScrollerView::class.java)
                // Earlier reveal steps scrolled the Inspector; opening the Action Inspector must
                // bring its scroller back to the top (normalized value below 0.0001).
                check(abs(scroller.verticalScroller.normalizedValue) < 0.0001f) {
                    "Switching to the Action Inspector owner must reset the retained ScrollerView offset"
                }
            }
            .checkExists("#animation-editor-inspector-selected-action")
            .checkExists("#animation-editor-inspector-action-enter-time")
            .checkExists("#animation-editor-inspector-action-root-enabled")
            .step("edit Action blend through typed LDLib2 Details") { ctx ->
                val screen = documentHost
                actionBlendEnterBeforeTypedEdit = screen.document.actionBlend.enterTime
                val field = ctx.el("#animation-editor-inspector-action-enter-time")
                    .`as`(TextField::class.java)
                // 0.12 then 0.18 in one field session; the value read back must be 0.18, and one
                // Undo must restore the recorded baseline.
                field.setText("0.12")
                field.setText("0.18")
            }
            .step("verify typed Action blend responder writes shared document") {
                val screen = documentHost
                check(abs(screen.document.actionBlend.enterTime - 0.18) < 1e-4) {
                    "Typed Action blend TextField must write " +
                        "AnimationEditorDocument.actionBlend"
                }
            }
            .click("#animation-editor-undo")
            .step("verify Action typed text edit collapses into one undo boundary") {
                val screen = documentHost
                check(
                    abs(
                        screen.document.actionBlend.enterTime -
                            actionBlendEnterBeforeTypedEdit,
                    ) < 1e-4,
                ) {
                    "One toolbar Undo must restore the Action blend value before " +
                        "the whole typed field edit session"
                }
            }
            .click("#animation-editor-redo")
            .step("verify Action typed text redo reapplies grouped edit") {
                val screen = documentHost
                check(abs(screen.document.actionBlend.enterTime - 0.18) < 1e-4) {
                    "Toolbar Redo must reapply the grouped Action Details transaction"
                }
            }
            .click("#animation-editor-undo")
            .step("restore Action blend fixture after grouped history round trip") {
                val screen = documentHost
                check(
                    abs(
                        screen.document.actionBlend.enterTime -
                            actionBlendEnterBeforeTypedEdit,
                    ) < 1e-4,
                )
            }
            .step("capture Action root-motion toggle baseline") {
                val screen = documentHost
                // Root-motion flag before the click; the click must flip it and a single Undo must
                // flip it back.
                actionRootMotionEnabledBeforeToggle = screen.document.actionRootMotion.enabled
            }
            .step("reveal Action Root Motion through Inspector scroller") { ctx ->
                val scroller = ctx.el("#animation-editor-inspector-scroller")
                    .`as`(ScrollerView::class.java)
                val target = ctx.el("#animation-editor-inspector-action-root-enabled")
                    .`as`(UIElement::class.java)
                revealInScroller(scroller, target)
            }
            .frames(2)
            .click("#animation-editor-inspector-action-root-enabled")
            .step("verify typed Action root-motion toggle writes document") {
                val screen = documentHost
                check(screen.document.actionRootMotion.enabled != actionRootMotionEnabledBeforeToggle) {
                    "Typed Root Motion button must mutate the shared Action document"
                }
            }
            .click("#animation-editor-undo")
            .step("verify discrete Action root-motion toggle undo") {
                val screen = documentHost
                check(screen.document.actionRootMotion.enabled == actionRootMotionEnabledBeforeToggle) {
                    "One Undo must revert the discrete Root Motion toggle"
                }
            }
            .frames(2)
            .step("reveal Action tag rules") { ctx ->
                val scroller = ctx.el("#animation-editor-inspector-scroller")
                    .`as`(ScrollerView::class.java)
                // The identity selector only appears after the tag rules section is expanded, so
                // the toggle is revealed and clicked first.
                revealInScroller(
                    scroller,
                    ctx.el("#animation-editor-inspector-action-tag-rules-toggle").`as`(UIElement::class.java),
                )
            }
            .frames(2)
            .step("expand Action tag rules through pointer dispatch") { ctx ->
                val toggle = ctx.el("#animation-editor-inspector-action-tag-rules-toggle").bounds()
                ctx.input().mouseDown(toggle.centerX(), toggle.centerY(), 0)
                ctx.input().mouseUp(toggle.centerX(), toggle.centerY(), 0)
            }
            .frames(2)
            .checkExists("#animation-editor-inspector-action-tag-identity")
            .step("reveal Action identity selector") { ctx ->
                val scroller = ctx.el("#animation-editor-inspector-scroller")
                    .`as`(ScrollerView::class.java)
                revealInScroller(
                    scroller,
                    ctx.el("#animation-editor-inspector-action-tag-identity").`as`(UIElement::class.java),
                )
            }
            .frames(2)
            .step("open Action identity picker") { ctx ->
                val selector = ctx.el("#animation-editor-inspector-action-tag-identity").bounds()
                // Clicking the identity selector must open the gameplay tag picker, which the next
                // step dismisses through its cancel button.
                ctx.input().mouseDown(selector.centerX(), selector.centerY(), 0)
                ctx.input().mouseUp(selector.centerX(), selector.centerY(), 0)
            }
            .frames(2)
            .checkExists("#gameplay-tag-picker")
            .screenshot("animation_editor_action_tag_picker")
            .step("cancel picker and return to Action") { ctx ->
                val cancel = ctx.el("#gameplay-tag-picker-cancel").bounds()
                ctx.input().mouseDown(cancel.centerX(), cancel.centerY(), 0)
                ctx.input().mouseUp(cancel.centerX(), cancel.centerY(), 0)
            }
            .frames(2)
            .screenshot("animation_editor_action_inspector_selection")
            .step("hide typed Inspector before MGMC") { ctx ->
                (ctx.mc().screen as AnimationEditorShellScreen)
                    .setInspectorVisibleForFixture(false)
            }
            .step("open action notify MGMC from Typed shell") { ctx ->
                typedShellBeforeMgmc = ctx.mc().screen as AnimationEditorShellScreen
                // Finds the node built from the action's MGMC Window and derives the blueprint
                // name from the action id and the node's notifyGraphRef, e.g.
                // action_notify/combat/attack/<ref>. No owned session may have been closed before
                // opening.
                val node = documentHost.document.nodes
                    .first { node -> node.name == "MGMC Window" }
                mgmcNodeGuid = node.guid
                mgmcBlueprintName = "action_notify/combat/attack/" + node.notifyGraphRef
                check(typedShellBeforeMgmc.ownedSessionCloseCountForFixture() == 0)
                check(documentHost.openNotifySubGraph(mgmcNodeGuid)) {
                    "Action notify graph must open MGMC from the Typed shell"
                }
            }
        // Fifth part of the chain: the MGMC child screen, its return to the shell, and the dialogs
        // and direct Action entry that follow.
        s.frames(3)
            .step("verify MGMC child parent is the typed Typed shell") { ctx ->
                val child = ctx.mc().screen
                    ?: error("MGMC child screen is missing")
                // The child class is compared by name because it is not referenced at compile time
                // here. Its private parent field is read by reflection: getDeclaredField throws
                // NoSuchFieldException when the class has no such field, and isAccessible lifts
                // the access check.
                check(child.javaClass.name == "ltd.opens.mg.mc.client.gui.screens.BlueprintScreen") {
                    "Expected real MGMC BlueprintScreen, got ${child.javaClass.name}"
                }
                val parentField = child.javaClass.getDeclaredField("parent").apply {
                    isAccessible = true
                }
                // The parent must be the recorded shell by identity, and the blueprint session
                // must be registered while the child is open.
                check(parentField.get(child) === typedShellBeforeMgmc) {
                    "MGMC child must return to the same typed Typed shell instance"
                }
                check(MgmcBlueprintEditorSession.get(mgmcBlueprintName) != null) {
                    "MGMC session must be registered while the child editor is open"
                }
                check(typedShellBeforeMgmc.ownedSessionCloseCountForFixture() == 0) {
                    "Opening MGMC must not close Typed-owned viewport/timeline sessions"
                }
            }
            .screenshot("animation_editor_mgmc_child")
            .step("return from MGMC to Typed shell") { ctx ->
                ctx.mc().screen?.onClose()
            }
            .frames(3)
            .step("verify Typed shell survived MGMC return") { ctx ->
                check(ctx.mc().screen === typedShellBeforeMgmc) {
                    "MGMC must return to the same Typed shell instance"
                }
                // After return the same shell is current, no owned session was closed, and get
                // returns null because closing the child released its session.
                check(typedShellBeforeMgmc.ownedSessionCloseCountForFixture() == 0) {
                    "MGMC return must preserve Typed-owned sessions"
                }
                check(MgmcBlueprintEditorSession.get(mgmcBlueprintName) == null) {
                    "Closing the MGMC child must release its per-blueprint session"
                }
            }
            .step("reopen action notify MGMC after return") {
                // The same node must open MGMC again after the first return.
                check(documentHost.openNotifySubGraph(mgmcNodeGuid)) {
                    "Typed shell must be able to reopen the same MGMC workflow after return"
                }
            }
            .frames(3)
            .step("verify reopened MGMC still returns to Typed owner") { ctx ->
                val child = ctx.mc().screen ?: error("Reopened MGMC child screen is missing")
                check(child.javaClass.name == "ltd.opens.mg.mc.client.gui.screens.BlueprintScreen")
                val parentField = child.javaClass.getDeclaredField("parent").apply {
                    isAccessible = true
                }
                check(parentField.get(child) === typedShellBeforeMgmc)
                check(typedShellBeforeMgmc.ownedSessionCloseCountForFixture() == 0)
                // Closes the reopened child directly; the next step checks the shell is current
                // again and still has closed no sessions.
                child.onClose()
            }
            .frames(3)
            .step("verify second MGMC return keeps owner alive") { ctx ->
                check(ctx.mc().screen === typedShellBeforeMgmc)
                check(typedShellBeforeMgmc.ownedSessionCloseCountForFixture() == 0)
            }
            .step("restore baseline inspector state") { ctx ->
                (ctx.mc().screen as AnimationEditorShellScreen)
                    .setInspectorVisibleForFixture(false)
            }
            .step("show empty navigator fixture") { ctx ->
                (ctx.mc().screen as AnimationEditorShellScreen)
                    .setEmptyStateVisible(true)
            }
            .frames(2)
            .screenshot("animation_editor_shell_empty")
            .step("Escape blurs search without leaving the editor") { ctx ->
                val screen = ctx.mc().screen
                // Focuses the search field and presses ESC. The screen must remain the same object
                // and the field must lose focus, so ESC is taken by the field rather than closing
                // the editor.
                val search = ctx.el("#animation-editor-navigator-search").`as`(TextField::class.java)
                search.focus()
                ctx.input().keyDown(GLFW.GLFW_KEY_ESCAPE, 0)
                ctx.input().keyUp(GLFW.GLFW_KEY_ESCAPE, 0)
                check(ctx.mc().screen === screen)
                check(!search.isFocused) { "Escape did not release search focus" }
            }
            .step("cancel action rename without changing the asset") { ctx ->
                val screen = ctx.mc().screen
                // The callback flips renamed and returns its input; it must never run when the
                // dialog is cancelled.
                var renamed = false
                documentHost.requestActionRename("cancel_probe") {
                    renamed = true
                    it
                }
                // Walks from the focused element up through parents to the first Dialog, so the
                // rename dialog must have taken focus; first() throws when no ancestor is a
                // Dialog.
                val dialog = generateSequence((screen as AnimationEditorShellScreen).modularUI.focusedElement) {
                    it.parent
                }.filterIsInstance<Dialog>().first()
                // A typed x followed by ESC: the screen must remain, the callback must not have
                // run, and the dialog must be detached, which the check reads as parent == null.
                ctx.input().charTyped('x', 0)
                ctx.input().keyDown(GLFW.GLFW_KEY_ESCAPE, 0)
                ctx.input().keyUp(GLFW.GLFW_KEY_ESCAPE, 0)
                check(ctx.mc().screen === screen)
                check(!renamed)
                check(dialog.parent == null) { "Escape did not close the rename dialog" }
            }
            .step("open typed action rename dialog") {
                // rename_probe is committed so the rename has a stored action to move; the
                // callback passes the new name through unchanged.
                fixtureActionStorage.writeDraft(
                    "rename_probe",
                    ActionAsset(
                        id = "rename_probe",
                        model = ActionModelBinding(MODEL.location.toString(), MODEL.type),
                    ),
                ).getOrThrow()
                check(fixtureActionStorage.commit("rename_probe").ok)
                documentHost.requestActionRename("rename_probe") { next -> next }
            }
            .frames(2)
            .screenshot("animation_editor_action_dialog")
            .step("rename action using real typing and backspace") { ctx ->
                ctx.input().keyDown(GLFW.GLFW_KEY_END, 0)
                ctx.input().keyUp(GLFW.GLFW_KEY_END, 0)
                // Trace from rename_probe: End puts the caret at the end, x gives rename_probex,
                // Backspace returns to rename_probe, and 2 gives rename_probe2, which Enter
                // submits.
                ctx.input().charTyped('x', 0)
                ctx.input().keyDown(GLFW.GLFW_KEY_BACKSPACE, 0)
                ctx.input().keyUp(GLFW.GLFW_KEY_BACKSPACE, 0)
                ctx.input().charTyped('2', 0)
                ctx.input().keyDown(GLFW.GLFW_KEY_ENTER, 0)
                ctx.input().keyUp(GLFW.GLFW_KEY_ENTER, 0)
            }
            .frames(2)
            .step("verify renamed action directory and stored name agree") {
                // The rename must move the directory and the stored name together: the old
                // action.json is gone, the new one exists and its display_name is rename_probe2.
                // The action is then deleted and committed.
                ZipFile(LocalPackRoots.root().resolve("default.zip").toFile())
                    .use { zip ->
                        check(zip.getEntry("files/actions/rename_probe/action.json") == null)
                        val entry = requireNotNull(zip.getEntry("files/actions/rename_probe2/action.json"))
                        val document = zip.getInputStream(entry).bufferedReader().use { it.readText() }
                        check(
                            JsonParser
                                .parseString(document)
                                .asJsonObject
                                .get("display_name")
                                .asString == "rename_probe2",
                        )
                    }
                check(fixtureActionStorage.deleteAndCommit("rename_probe2").ok)
            }
            .step("open typed notification rename dialog") {
                // Opens the notification rename dialog with a display name, an id and true, plus a
                // callback returning the display name unchanged; it is only screenshotted and
                // dismissed with ESC.
                documentHost.requestNotificationRename(
                    "UITest Notify",
                    "uitest_notify",
                    true,
                ) { displayName, _ -> displayName }
            }
            .frames(2)
            .screenshot("animation_editor_notification_dialog")
            .step("close typed notification dialog") { ctx ->
                ctx.input().keyDown(GLFW.GLFW_KEY_ESCAPE, 0)
                ctx.input().keyUp(GLFW.GLFW_KEY_ESCAPE, 0)
            }
            .frames(2)
            .step("open typed unsaved action dialog") { ctx ->
                val shell = ctx.mc().screen as AnimationEditorShellScreen
                // Both predicates answer true and the final action does nothing; the shell's
                // Boolean result must be true.
                check(shell.showActionUnsavedDialog(documentHost, { true }, { true }) {}) {
                    "Typed shell must own the Action unsaved decision dialog"
                }
            }
            .frames(2)
            .screenshot("animation_editor_unsaved_dialog")
            .step("close typed unsaved action dialog") { ctx ->
                ctx.input().keyDown(GLFW.GLFW_KEY_ESCAPE, 0)
                ctx.input().keyUp(GLFW.GLFW_KEY_ESCAPE, 0)
            }
            .frames(2)
            .openScreen("open Action through the workspace entry route") {
                // A fresh editor opened straight onto combat/attack becomes the new documentHost.
                // No parity fixture is installed here, so the document is built from the action
                // itself.
                val screen = AnimationEditorScreen(
                    CaptureParentScreen(),
                    MODEL,
                    actionId = "combat/attack",
                )
                documentHost = screen
                screen.createTypedTimelineShell()
            }
            .awaitScreen(AnimationEditorShellScreen::class.java)
            .awaitModularUI()
            .awaitElement("#animation-editor-action-create")
            .check("direct Action entry selects the Action page") {
                // The Actions tab must carry the selected class and the document must have
                // combat/attack active.
                it.el("#animation-editor-tab-actions").`as`(UIElement::class.java).hasClass("selected") &&
                    documentHost.document.activeActionId == "combat/attack"
            }
            .frames(3)
            .screenshot("animation_editor_direct_action_entry")
            .teardown("restore animation registry fixture even after a failed step") { ctx ->
                if (!fixturePrepared) return@teardown
                // The screen is cleared only when a world is loaded and the client is not on the
                // disconnected screen.
                if (ctx.mc().level != null && ctx.mc().screen !is DisconnectedScreen) {
                    ctx.mc().setScreen(null)
                }
                // Restores each registry entry, or removes the key when none existed before the
                // fixture.
                if (previousAnimationSet == null) {
                    AnimationClipSet.ORIGINS.remove(MODEL)
                } else {
                    AnimationClipSet.ORIGINS[MODEL] = previousAnimationSet!!
                }
                if (previousModel == null) {
                    ModelOrigin.ORIGINS.remove(MODEL)
                } else {
                    ModelOrigin.ORIGINS[MODEL] = previousModel!!
                }
                // The property is restored before clearForTests, so storages opened afterwards and
                // the tag reload read the original pack root.
                if (previousLocalPackRoot == null) {
                    System.clearProperty("dbe_npc.localPackRoot")
                } else {
                    System.setProperty("dbe_npc.localPackRoot", previousLocalPackRoot!!)
                }
                LocalPackStorageRegistry.clearForTests()
                GameplayTagRegistry.reloadFromLocalPacks()
            }
    }

    companion object {
        /**
         * Model key for the entity dbe:default; every registry swap, action binding and editor
         * screen in this scenario uses it.
         */
        private val MODEL = ModelIndex("entity", ResourceLocation.fromNamespaceAndPath("dbe", "default"))
    }

    /**
     * Class-level fields sharing names with define's locals; inside define the locals shadow them,
     * so these are read and written only by fixtureScreenFactory and the lambda helpers below.
     */
    private var previousAnimationSet: AnimationClipSet? = null

    private var previousModel: ModelOrigin? = null

    private var previousLocalPackRoot: String? = null

    private var fixturePrepared = false

    /**
     * A plain id string, unlike the CUSTOM storage id used in define; fixtureScreenFactory uses it
     * as both the draft id and the commit id.
     */
    private val editableNotificationFixtureId = "uitest-editable-notification"

    /**
     * Must be assigned before fixtureScreenFactory's lambda runs, since that lambda reads the
     * template's id, default length and default parameters.
     */
    private lateinit var defaultNotification: ActionWindowTypeDefinition

    private lateinit var fixtureActionStorage: ActionAssetStorage

    private lateinit var fixtureAnimationSet: AnimationClipSet

    private lateinit var documentHost: AnimationEditorScreen

    /**
     * Read with pointerNodeStartTime by timelineDragUndoCheck to find the dragged node and compare
     * its start time.
     */
    private lateinit var pointerNodeGuid: UUID

    private var pointerNodeStartTime = 0f

    /**
     * Set to true by renameCallback.
     */
    private var renamed = false

    /**
     * A clip with ONCE looping, the given length and empty maps; only its duration matters for the
     * navigator and playback checks.
     */
    private fun fixtureAnimation(duration: Float) =
        AnimationClip(AnimationLoop.ONCE, duration, linkedMapOf(), linkedMapOf())

    /**
     * 16 by 16 texture and three bones chained root, head, hat; the skeleton filter step depends
     * on the head bone.
     */
    private fun fixtureModel() = ModelOrigin(
        textureWidth = 16,
        textureHeight = 16,
        bones = linkedMapOf(
            "root" to fixtureBone("root", null),
            "head" to fixtureBone("head", "root"),
            "hat" to fixtureBone("hat", "head"),
        ),
    )

    /**
     * A bone with zero pivot and rotation and no cubes or locators; root passes null as its
     * parent.
     */
    private fun fixtureBone(name: String, parent: String?) = ModelOriginBone(
        name = name,
        parentName = parent,
        pivot = Vec3.ZERO,
        rotation = Vec3.ZERO,
        cubes = emptyList(),
        locators = linkedMapOf(),
    )

    /**
     * Replaces the document's nodes and tracks with a fixed set, so guids, names and times are
     * identical on every run.
     */
    private fun installLegacyParityFixture(screen: AnimationEditorScreen) {
        val document = screen.document
        document.nodes.clear()
        // Four track names; node track indices below run from 0 to 3 to match.
        document.trackNames.apply {
            clear()
            addAll(listOf("Movement", "Combat", "Effects", "Audio"))
        }
        // Eighteen notify nodes. Indices divisible by 4 (Event 1, 5, 9, 13, 17) are NOTIFY_STATE
        // lasting 0.45 s, the rest NOTIFY lasting 1/30 s. Track is index mod 4 and start is index
        // × 0.18 s, so Event 18 starts at 3.06 s. Even indices get the typed notify type, and
        // nameUUIDFromBytes gives the same guid for the same label each run.
        repeat(18) { index ->
            document.nodes.add(
                AnimationEditorNotifyNode(
                    guid = UUID.nameUUIDFromBytes("legacy-animation-node-$index".toByteArray()),
                    name = "Event ${index + 1}",
                    nodeType = if (index % 4 == 0) AnimationEditorNodeType.NOTIFY_STATE else AnimationEditorNodeType.NOTIFY,
                    trackIndex = index % 4,
                    startTime = index * 0.18f,
                    duration = if (index % 4 == 0) 0.45f else 1f / 30f,
                    typedNotifyType = if (index % 2 == 0) "spark:uitest_notify" else "",
                )
            )
        }
        // Two sync markers on track 0 with zero length, both at 2.5 s.
        listOf("LeftFoot", "RightFoot").forEachIndexed { index, name ->
            document.nodes.add(
                AnimationEditorNotifyNode(
                    guid = UUID.nameUUIDFromBytes("dense-sync-marker-$index".toByteArray()),
                    name = name,
                    nodeType = AnimationEditorNodeType.SYNC_MARKER,
                    trackIndex = 0,
                    startTime = 2.5f,
                    duration = 0f,
                )
            )
        }
        // Playhead at 0.8 s and a 0 to 4 s view, which contains every start time above.
        document.scrubTime = 0.8f
        document.viewStart = 0f
        document.viewEnd = 4f
    }

    // Prepares a temporary LocalPack with tag, action and notification fixtures, then opens the typed timeline shell.
    private fun fixtureScreenFactory(): (TestContext) -> Screen = {
        previousLocalPackRoot = System.getProperty("dbe_npc.localPackRoot")
        previousAnimationSet = AnimationClipSet.ORIGINS[MODEL]
        previousModel = ModelOrigin.ORIGINS[MODEL]
        fixturePrepared = true
        val actionFixtureRoot = Path.of("build", "ldlib2-uitest", "animation-editor-shell-gallery-action-fixture")
            .toAbsolutePath().toFile().apply { deleteRecursively(); mkdirs() }
        System.setProperty("dbe_npc.localPackRoot", actionFixtureRoot.toString())
        LocalPackStorageRegistry.clearForTests()
        GameplayTagAssetStorage().writeAndCommit(
            "default",
            GameplayTagLibraryAsset(
                id = "default",
                tags = listOf(
                    GameplayTagDefinition("Action.dodge"),
                    GameplayTagDefinition("Attack.heavy"),
                    GameplayTagDefinition("Input.attack.heavy"),
                    GameplayTagDefinition("Input.dodge.back"),
                    GameplayTagDefinition("Input.dodge.forward"),
                    GameplayTagDefinition("Input.dodge.left"),
                    GameplayTagDefinition("Input.dodge.right"),
                ),
            ),
        ).getOrThrow().also { check(it.ok) { "Gameplay Tag fixture must commit into the temporary LocalPack" } }
        fixtureActionStorage = ActionAssetStorage()
        NotificationLibraryStorage().apply {
            // Creates the editable notification draft from the default template's id, length and
            // parameters; the commit must report ok.
            createDraft(
                editableNotificationFixtureId,
                NotificationLibraryAsset(
                    displayName = "UI Test Window",
                    kind = ActionEntryKind.WINDOW,
                    typeId = defaultNotification.id,
                    defaultDuration = defaultNotification.defaultLengthSeconds,
                    parameters = defaultNotification.defaultParameters(),
                ),
            ).getOrThrow()
            check(commit(editableNotificationFixtureId).ok) {
                "Editable Notification fixture must commit into the temporary LocalPack"
            }
        }
        fixtureAnimationSet = AnimationClipSet(linkedMapOf())
        AnimationClipSet.ORIGINS[MODEL] = fixtureAnimationSet
        ModelOrigin.ORIGINS.remove(MODEL)

        AnimationEditorScreen(CaptureParentScreen(), MODEL).also { screen ->
            documentHost = screen
            // The parity fixture is installed before createTypedTimelineShell, as in define's
            // first step.
            installLegacyParityFixture(screen)
        }.createTypedTimelineShell()
    }

    /**
     * Lowercases with Locale.ROOT and replaces each character that is not a letter or digit with
     * '-': for example My:Window_1 becomes animation-editor-notification-my-window-1.
     */
    private fun notificationNavigatorRowId(notificationId: String): String =
        "animation-editor-notification-" + notificationId.lowercase(Locale.ROOT).map { character ->
            if (character.isLetterOrDigit()) character else '-'
        }.joinToString("")

    /**
     * Scrolls vertically by the smallest amount that brings the target fully into view, working in
     * pixels and converting back to the scroller's normalized position.
     */
    private fun revealInScroller(scroller: ScrollerView, target: UIElement) {
        // Scrollable range in pixels, never negative.
        val maxScroll =
            (scroller.containerHeight - scroller.viewPort.contentHeight).coerceAtLeast(0f)
        // Content that fits the viewport cannot scroll, and returning here also avoids dividing by
        // zero below.
        if (maxScroll <= 0f) return
        val viewportTop = scroller.viewPort.contentY
        val viewportBottom = viewportTop + scroller.viewPort.contentHeight
        // Current offset in pixels, e.g. 0.2 of a 300 px range is 60 px.
        val currentPixels = scroller.verticalScroller.normalizedValue * maxScroll
        val targetPixels =
            when {
                // Target above the top edge: scroll up by the gap between its top and the viewport
                // top.
                target.contentY < viewportTop -> currentPixels + target.contentY - viewportTop
                // Target below the bottom edge: scroll down by its overflow. With viewport 100 to
                // 300 and target 350 to 370, 60 + 70 gives 130 px.
                target.contentY + target.contentHeight > viewportBottom ->
                    currentPixels + target.contentY + target.contentHeight - viewportBottom
                else -> currentPixels
            }
        // Back to a fraction clamped to 0..1; 130 px of a 300 px range is about 0.433.
        scroller.verticalScroller.normalizedValue =
            (targetPixels / maxScroll).coerceIn(0f, 1f)
    }

    // Checks that the timeline drag moved the node forward and that undo restores its start time.
    private fun timelineDragUndoCheck(): (TestContext) -> Unit = { _ ->
        val node = documentHost.document.nodes.first { it.guid == pointerNodeGuid }
        check(node.startTime > pointerNodeStartTime) {
            "Real typed timeline drag must move Event 1 forward on the shared document timeline"
        }
        check(documentHost.document.canUndo) { "Typed timeline drag release must close an undo transaction" }
        check(documentHost.document.undo()) { "Typed timeline drag undo must restore the fixture" }
        val restored = documentHost.document.nodes.first { it.guid == pointerNodeGuid }
        check(abs(restored.startTime - pointerNodeStartTime) < 0.0001f) {
            "Undo after typed timeline drag must restore Event 1 start time"
        }
    }

    /**
     * Marks renamed and returns null for any name.
     */
    private fun renameCallback(): (String) -> String? = {
        renamed = true
        null
    }

    /**
     * Returns the element's parent, null at the top of the tree.
     */
    private fun parentOf(): (UIElement) -> UIElement? = { it.parent }

    // Reports the rename error message for a probe rename, or null when the name is accepted.
    private fun renameProbeValidator(): (String) -> String? = { next ->
        ActionRenamer.rename("default", "rename_probe", next).exceptionOrNull()?.message
    }

    /**
     * Accepts every pair of values by always returning null.
     */
    private fun acceptAnyValidator(): (String, String) -> String? = { _, _ -> null }

    /** The UI test's own LocalPack root under the build directory, created when missing. */
    private fun asGameUiTestResourceRoot(): String =
        Path.of("build", "ldlib2-uitest", "animation-editor-shell-gallery")
            .toAbsolutePath().toFile().apply { mkdirs() }.toString()
}
