/*
 * Drives the animation editor's typed shell through one long scripted UI scenario. The setup
 * lambda points the local pack root at a fresh build directory, commits gameplay tag and
 * notification libraries, and registers an empty clip set with no model for MODEL. It then opens a
 * shell built from an AnimationEditorScreen whose document installLegacyParityFixture has
 * replaced. Each later step sends real pointer, wheel or key input, or calls fixture hooks on the
 * shell, and checks the shared document reached through documentHost. Locals declared in define
 * are captured by the step lambdas, so values recorded by one step are read by later ones and step
 * order matters. Most edits are reversed in the same run, and the last step restores the saved
 * registries and system property.
 */
package cn.velvatec.ui.animation_editor.uitest

import cn.velvatec.action.asset.ActionAnimationSegment
import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.asset.ActionModelBinding
import cn.velvatec.action.asset.ActionWindow
import cn.velvatec.action.notifications.asset.NotificationLibraryAsset
import cn.velvatec.action.notifications.asset.NotificationLibraryAuthoringPolicy
import cn.velvatec.action.notifications.asset.NotificationLibraryLocation
import cn.velvatec.action.notifications.asset.NotificationLibrarySource
import cn.velvatec.action.notifications.registry.ActionEntryKind
import cn.velvatec.action.notifications.window.ActionWindowTypeRegistry
import cn.velvatec.action.storage.ActionAssetStorage
import cn.velvatec.animation.asset.AnimationClip
import cn.velvatec.animation.asset.AnimationClipSet
import cn.velvatec.animation.asset.AnimationLoop
import cn.velvatec.model.ModelIndex
import cn.velvatec.model.origin.ModelOrigin
import cn.velvatec.model.origin.ModelOriginBone
import cn.velvatec.tags.asset.GameplayTagDefinition
import cn.velvatec.tags.asset.GameplayTagLibraryAsset
import cn.velvatec.tools.blueprint.client.MgmcBlueprintEditorSession
import cn.velvatec.tools.storage.notification.NotificationLibraryStorage
import cn.velvatec.tools.storage.pack.LocalPackStorageRegistry
import cn.velvatec.tools.storage.tag.GameplayTagAssetStorage
import cn.velvatec.ui.animation_editor.AnimationEditorNodeType
import cn.velvatec.ui.animation_editor.AnimationEditorNotifyNode
import cn.velvatec.ui.animation_editor.AnimationEditorPlaybackMode
import cn.velvatec.ui.animation_editor.AnimationEditorPreviewProjection
import cn.velvatec.ui.animation_editor.AnimationEditorPreviewShowFlag
import cn.velvatec.ui.animation_editor.AnimationEditorScreen
import cn.velvatec.ui.animation_editor.AnimationEditorShellScreen
import cn.velvatec.ui.animation_editor.AnimationEditorTypedTimelineElement
import cn.velvatec.ui.animation_editor.AnimationEditorTypedViewportElement
import cn.velvatec.ui.animation_editor.DetailsFocus
import cn.velvatec.ui.animation_editor.TimelineTransportAction

import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.UIScenario

import net.minecraft.resources.ResourceLocation
import net.minecraft.world.phys.Vec3

import java.nio.charset.StandardCharsets
import java.nio.file.Path
import java.util.UUID

/**
 * Registers the scenario in the ldlib2:ui_scenario registry under the name
 * animation_editor_shell_gallery, in the spark group, for the DEV_ONLY registration environment
 * only.
 */
@LDLRegisterClient(
    name = "animation_editor_shell_gallery",
    registry = "ldlib2:ui_scenario",
    group = "spark",
    environment = RegistrationEnvironment.DEV_ONLY
)
/**
 * Holds no state of its own: every value the steps share lives in locals of define, and the
 * private helpers below only build fixture objects, derive selectors and compute scroll offsets.
 */
class AnimationEditorShellGalleryScenario : UIScenario {
    /**
     * Tags the scenario for filtering, requires a loaded world before it runs, and gives the whole
     * script 120_000 ms, which is two minutes, to finish.
     */
    override fun configure(options: ScenarioOptions) {
        options
            .tags("spark", "animation-editor", "gallery", "shell")
            .requiresWorld(true)
            .scenarioTimeoutMs(120_000)
    }

    /**
     * Builds the whole script as one builder chain. The lambdas run later, in chain order, when
     * the scenario executes. Reading a lateinit local before the openScreen lambda assigns it
     * throws UninitializedPropertyAccessException, so no step that touches documentHost,
     * fixtureAnimationSet or fixtureActionStorage may move ahead of openScreen.
     */
    override fun define(s: ScenarioBuilder) {
        // Host screen whose document every check reads; the shell is created from it during setup,
        // and the checks go through documentHost.document rather than asking the shell for state.
        lateinit var documentHost: AnimationEditorScreen
        // The exact instance put into AnimationClipSet.ORIGINS at setup, kept so the
        // populate-navigator step can add clips to that registered set later.
        lateinit var fixtureAnimationSet: AnimationClipSet
        // Constructed in setup only after the pack-root property points at the fixture directory;
        // the action-library step later writes the combat/attack draft through it.
        lateinit var fixtureActionStorage: ActionAssetStorage
        // Values saved before setup overwrites them, each null when nothing was there; the last
        // step puts each one back, or removes or clears it when the saved value is null.
        var previousAnimationSet: AnimationClipSet? = null
        var previousModel: ModelOrigin? = null
        var previousLocalPackRoot: String? = null
        // Show-flag states captured before the viewport toggles. The checks compare against them
        // instead of fixed values, so they pass whatever the defaults are: the first click must
        // flip a flag and the second must bring it back.
        var gridInitiallyEnabled = false
        var floorInitiallyEnabled = false
        var notifiesInitiallyEnabled = false
        // Resolved by name after the fixture is installed: Event 5 is the target for click
        // selection, Inspector editing and the context menu, and Event 1 is the target for the
        // drag.
        lateinit var selectionNodeGuid: UUID
        lateinit var pointerNodeGuid: UUID
        // Event 1's start time before the drag; after undo the restored value must be within
        // 0.0001 of it.
        var pointerNodeStartTime = 0f
        // View start and end pair captured before the wheel event; the step after the wheel
        // requires a different pair and then writes this one back with setTimelineView.
        var timelineViewBeforeWheel = 0f to 0f
        var rulerDragStartTime = 0f
        // Name taken from the curve that addCurve returns; the row lookup, selection checks and
        // timeline search all use this value rather than the requested label.
        var curveFixtureName = ""
        // Stored time of the curve key placed nearest 0.25, used as the reference for every moved
        // and restored check during the curve drag and its undo/redo round trip.
        var curveKeyStartTime = 0f
        // Node count just before Ctrl+C, so the paste check can require exactly one extra node.
        var nodeCountBeforeShortcutPaste = 0
        // Shell instance current before MGMC opens; it is compared by identity with the
        // BlueprintScreen's parent field and with the screen shown after each return.
        lateinit var typedShellBeforeMgmc: AnimationEditorShellScreen
        lateinit var mgmcNodeGuid: UUID
        // Blueprint name built from the action id and the node's notifyGraphRef; it is used to
        // look up the MGMC session while the child is open and again after it closes.
        var mgmcBlueprintName = ""
        // Baselines for the Action blend enter time and the root-motion flag, which the undo
        // checks compare against.
        var actionBlendEnterBeforeTypedEdit = 0.0
        var actionRootMotionEnabledBeforeToggle = false
        // Camera rotation pair read from the viewport before the orbit drag; the check afterwards
        // only needs the pair to differ.
        var viewportRotationBeforeDrag = 0f to 0f
        // First template of the standard window-type registry; first() throws
        // NoSuchElementException if the list is empty. Its localId names the default notification
        // row, and its id, duration and parameters shape the editable custom one.
        val defaultNotification = ActionWindowTypeRegistry.standard().defaultTemplates().first()
        // Storage id of the built-in window notification, made from the DEFAULT source, the WINDOW
        // kind and the template's localId; the Navigator row for it is found through the selector
        // derived next.
        val notificationFixtureId = NotificationLibraryLocation(
            NotificationLibrarySource.DEFAULT,
            ActionEntryKind.WINDOW,
            defaultNotification.localId
        ).storageId
        // Prefixing the row id from notificationNavigatorRowId with # gives an id selector; the
        // checkExists calls later require it to match the id the Navigator gives the row.
        val notificationFixtureSelector = "#${notificationNavigatorRowId(notificationFixtureId)}"
        // A CUSTOM window location that setup drafts and commits, so the Notifies tab has an
        // editable row next to the default one.
        val editableNotificationLocation = NotificationLibraryLocation(
            NotificationLibrarySource.CUSTOM,
            ActionEntryKind.WINDOW,
            "uitest_editable_window"
        )
        // Storage id for the custom notification; it is the key for createDraft and commit and the
        // value expected in selectedNotificationAssetId after the row is clicked.
        val editableNotificationFixtureId = editableNotificationLocation.storageId
        val editableNotificationFixtureSelector = "#${notificationNavigatorRowId(editableNotificationFixtureId)}"

        // Setup runs inside the openScreen lambda, so it happens just before the shell opens. The
        // order of steps is deliberate: the pack-root property is switched and the registry
        // cleared before any storage object is constructed, and both registries are changed before
        // AnimationEditorScreen is built.
        s.openScreen("Animation editor typed shell") { context ->
            previousLocalPackRoot = System.getProperty("dbe_npc.localPackRoot")
            // The relative build path is resolved to an absolute one before being stored in the
            // system property.
            val fixtureRoot = Path.of("build", "ldlib2-uitest", "animation-editor-shell-gallery-action-fixture")
                .toAbsolutePath()
                .toFile()
            // Deleting and then recreating the directory gives each run an empty pack root, so
            // drafts and commits from an earlier run are not present.
            fixtureRoot.deleteRecursively()
            fixtureRoot.mkdirs()
            // The property now names the fixture root. The registry is cleared only after this
            // switch, so nothing it held from the old root is left for the storage objects created
            // below; it is cleared again at the end, after the property is restored.
            System.setProperty("dbe_npc.localPackRoot", fixtureRoot.toString())
            LocalPackStorageRegistry.clearForTests()
            // Commits a default tag library holding seven tags, which the Action tag picker can
            // list later. getOrThrow rethrows a failed write, and the check then rejects a write
            // that returned but reported ok as false.
            val storage = GameplayTagAssetStorage()
            storage.writeAndCommit(
                "default",
                GameplayTagLibraryAsset(
                    libId = "default",
                    tags = listOf(
                        GameplayTagDefinition("Action.dodge"),
                        GameplayTagDefinition("Attack.heavy"),
                        GameplayTagDefinition("Input.attack.heavy"),
                        GameplayTagDefinition("Input.dodge.back"),
                        GameplayTagDefinition("Input.dodge.forward"),
                        GameplayTagDefinition("Input.dodge.left"),
                        GameplayTagDefinition("Input.dodge.right")
                    )
                )
            ).getOrThrow().also { result ->
                check(result.ok) { "Gameplay Tag fixture must commit into the temporary LocalPack" }
            }
            // Created after the property switch, so its drafts land under the fixture root as
            // well.
            fixtureActionStorage = ActionAssetStorage()
            // Drafts the editable window notification from the default template's id, duration and
            // parameters, so it has the same shape as a standard window, then commits it.
            val notificationStorage = NotificationLibraryStorage()
            notificationStorage.createDraft(
                editableNotificationFixtureId,
                NotificationLibraryAsset(
                    displayName = "UI Test Window",
                    type = ActionEntryKind.WINDOW,
                    windowTypeId = defaultNotification.id,
                    duration = defaultNotification.defaultDuration,
                    parameters = defaultNotification.defaultParameters()
                )
            ).getOrThrow()
            // The commit result is checked through its ok flag; a false value stops the scenario
            // with this message.
            check(notificationStorage.commit(editableNotificationFixtureId).ok) {
                "Editable Notification fixture must commit into the temporary LocalPack"
            }
            // Current registry entries for MODEL, each null if absent, saved before they are
            // replaced.
            previousAnimationSet = AnimationClipSet.ORIGINS[MODEL]
            previousModel = ModelOrigin.ORIGINS[MODEL]
            // Empty clip set backed by an empty linked map; the Assets tab has no animations to
            // list until the populate step fills this same object.
            fixtureAnimationSet = AnimationClipSet(linkedMapOf())
            // Register an empty animation set for the fixture model and drop any loaded model origin.
            AnimationClipSet.ORIGINS[MODEL] = fixtureAnimationSet
            // Removing the model leaves the Skeleton tab without bones until the populate-skeleton
            // step puts fixtureModel under MODEL.
            ModelOrigin.ORIGINS.remove(MODEL)
            // Builds the host, installs the 20-node fixture into its document before any shell
            // exists, and keeps the host in documentHost. The lambda's last expression is the
            // shell returned by createTypedTimelineShell, and awaitScreen then waits for an
            // AnimationEditorShellScreen.
            AnimationEditorScreen(CaptureParentScreen(), MODEL).also {
                documentHost = it
                installLegacyParityFixture(it)
            }.createTypedTimelineShell()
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
            .frames(2)
            .screenshot("animation_editor_shell_interaction")
            .step("hide empty fixture for initial shell") { context ->
                (context.mc().screen as AnimationEditorShellScreen).setEmptyStateVisible(false)
            }
            .frames(3)
            .screenshot("animation_editor_shell_initial")
            .step("click typed timeline forward transport") { context ->
                val timeline = context.el("#animation-editor-timeline-element")
                    .`as`(AnimationEditorTypedTimelineElement::class.java)
                // transportButtonRect can return null; checkNotNull turns that into a failure with
                // this message. The click goes to the rect's centre: for a button at x 100 with
                // width 20, x is 100 + 20 / 2 = 110.
                val button = checkNotNull(timeline.transportButtonRect(TimelineTransportAction.FORWARD)) {
                    "Forward transport button must be laid out by the typed timeline owner"
                }
                val x = button.x + button.width / 2f
                val y = button.y + button.height / 2f
                // A press and release at the same point with button 0 make a left click.
                context.input().mouseDown(x, y, 0)
                context.input().mouseUp(x, y, 0)
            }
            .step("verify typed timeline transport writes document") {
                // The first click is expected to move playback from STOPPED to FORWARD; the second
                // click below must return it to STOPPED, so the pair leaves playback as it was
                // found.
                check(documentHost.document.playbackMode == AnimationEditorPlaybackMode.FORWARD) {
                    "Typed timeline transport hit must set the shared document playback mode"
                }
            }
            .step("click typed timeline forward transport again") { context ->
                val timeline = context.el("#animation-editor-timeline-element")
                    .`as`(AnimationEditorTypedTimelineElement::class.java)
                val button = checkNotNull(timeline.transportButtonRect(TimelineTransportAction.FORWARD))
                val x = button.x + button.width / 2f
                val y = button.y + button.height / 2f
                context.input().mouseDown(x, y, 0)
                context.input().mouseUp(x, y, 0)
            }
            .step("verify typed timeline transport restores document") {
                // Confirms the transport acts as a toggle: a second hit on the same button undoes
                // the first.
                check(documentHost.document.playbackMode == AnimationEditorPlaybackMode.STOPPED) {
                    "Typed timeline transport hit must restore the shared document playback mode"
                }
            }
            .step("prepare typed timeline node pointer fixture") {
                // Event 5 is index 4 in installLegacyParityFixture, a NOTIFY_STATE on track 0
                // starting at 4 × 0.18 = 0.72; Event 1 is index 0 and starts at 0. Selection is
                // cleared so the click check can require Event 5 to be the only selected node.
                val document = documentHost.document
                selectionNodeGuid = document.nodes.first { it.name == "Event 5" }.guid
                val dragNode = document.nodes.first { it.name == "Event 1" }
                pointerNodeGuid = dragNode.guid
                pointerNodeStartTime = dragNode.startTime
                document.selectedNodeGuids.clear()
            }
            .frames(2)
            .step("click typed timeline node through semantic hit geometry") { context ->
                val timeline = context.el("#animation-editor-timeline-element")
                    .`as`(AnimationEditorTypedTimelineElement::class.java)
                // nodeHitRect exposes the node's hit geometry; the frames(2) wait after preparing
                // the fixture lets the timeline lay out before it is read. A null rect fails with
                // this message.
                val hit = checkNotNull(timeline.nodeHitRect(selectionNodeGuid)) {
                    "Typed timeline owner must expose rendered semantic hit geometry for Event 5"
                }
                val x = hit.x + hit.width / 2f
                val y = hit.y + hit.height / 2f
                context.input().mouseDown(x, y, 0)
                context.input().mouseUp(x, y, 0)
            }
            .step("verify typed timeline node click writes shared selection") {
                val document = documentHost.document
                // Set equality means Event 5 must be selected alone, and the Inspector focus must
                // move to SELECTION.
                check(document.selectedNodeGuids == setOf(selectionNodeGuid)) {
                    "Real pointer click on typed timeline node must select Event 5 in the shared document"
                }
                check(document.centralSelection.detailsFocus == DetailsFocus.SELECTION) {
                    "Timeline node selection must focus the shared Inspector selection owner"
                }
            }
            .step("show typed Inspector for timeline selection") {
                (it.mc().screen as AnimationEditorShellScreen).setInspectorVisibleForFixture(true)
            }
            .frames(2)
            .checkExists("#animation-editor-inspector-selected-node")
            .checkExists("#animation-editor-inspector-node-name")
            .checkExists("#animation-editor-inspector-node-start")
            .checkExists("#animation-editor-inspector-node-track")
            .step("edit typed Inspector node name through LDLib2 TextField") { context ->
                val field = context.el("#animation-editor-inspector-node-name").`as`(TextField::class.java)
                // Two setText calls act as one editing session. The undo check below expects them
                // to collapse into one history entry, so a single undo must return the name to
                // Event 5 and not to the intermediate text.
                field.setText("Event 5 edited")
                field.setText("Event 5 edited twice")
            }
            .step("verify typed Inspector responder writes the shared document") {
                val selected = documentHost.document.nodes.first { it.guid == selectionNodeGuid }
                check(selected.name == "Event 5 edited twice") {
                    "LDLib2 Details TextField must edit the selected node through AnimationEditorDocument"
                }
            }
            .click("#animation-editor-undo")
            .step("verify typed Inspector text transaction collapses into one undo boundary") {
                val selected = documentHost.document.nodes.first { it.guid == selectionNodeGuid }
                // One toolbar undo after both edits must land on the original name; redo must then
                // give back the final text.
                check(selected.name == "Event 5") {
                    "One toolbar Undo must restore the node name before the whole typed field edit session"
                }
            }
            .click("#animation-editor-redo")
            .step("verify typed Inspector redo reapplies the grouped field edit") {
                val selected = documentHost.document.nodes.first { it.guid == selectionNodeGuid }
                check(selected.name == "Event 5 edited twice") {
                    "Toolbar Redo must reapply the grouped typed Inspector field transaction"
                }
            }
            .click("#animation-editor-undo")
            .step("restore node-name fixture after typed Inspector history round trip") {
                val selected = documentHost.document.nodes.first { it.guid == selectionNodeGuid }
                // The extra undo after the redo returns the name to Event 5, so later steps start
                // from the original fixture.
                check(selected.name == "Event 5")
            }
            .frames(2)
            .screenshot("animation_editor_node_inspector_selection")
            .step("hide typed Inspector after timeline selection") {
                (it.mc().screen as AnimationEditorShellScreen).setInspectorVisibleForFixture(false)
            }
            .step("drag typed timeline node through LDLib2 pointer dispatch") { context ->
                val timeline = context.el("#animation-editor-timeline-element")
                    .`as`(AnimationEditorTypedTimelineElement::class.java)
                // Drags 36 pixels right of Event 1's centre. The check requires the start time to
                // grow, so moving right on the timeline has to mean later in time.
                val hit = checkNotNull(timeline.nodeHitRect(pointerNodeGuid))
                val startX = hit.x + hit.width / 2f
                val y = hit.y + hit.height / 2f
                val endX = startX + 36f
                // Press, drag and release share one y, so the motion is purely horizontal; the
                // release is expected to close the undo transaction that the next step checks.
                context.input().mouseDown(startX, y, 0)
                context.input().dragTo(endX, y, 0)
                context.input().mouseUp(endX, y, 0)
            }
            .step("verify typed timeline node drag mutates and closes history transaction") {
                val moved = documentHost.document.nodes.first { it.guid == pointerNodeGuid }
                check(moved.startTime > pointerNodeStartTime) {
                    "Real typed timeline drag must move Event 1 forward on the shared document timeline"
                }
                // The drag must have left something to undo, and document.undo(), which returns a
                // Boolean, must succeed.
                check(documentHost.document.canUndo) {
                    "Typed timeline drag release must close an undo transaction"
                }
                // The undo here calls the document directly rather than the toolbar button, and
                // Event 1's start must then be back within 0.0001 of the saved value.
                check(documentHost.document.undo()) {
                    "Typed timeline drag undo must restore the fixture"
                }
                val restored = documentHost.document.nodes.first { it.guid == pointerNodeGuid }
                check(kotlin.math.abs(restored.startTime - pointerNodeStartTime) < 0.0001f) {
                    "Undo after typed timeline drag must restore Event 1 start time"
                }
            }
            .frames(2)
            .step("open typed timeline node context menu through real right click") { context ->
                val timeline = context.el("#animation-editor-timeline-element")
                    .`as`(AnimationEditorTypedTimelineElement::class.java)
                val hit = checkNotNull(timeline.nodeHitRect(selectionNodeGuid))
                val x = hit.x + hit.width / 2f
                val y = hit.y + hit.height / 2f
                // Button 1 is the right button; the typed timeline is expected to open and own the
                // context menu on this click.
                context.input().mouseDown(x, y, 1)
                context.input().mouseUp(x, y, 1)
            }
            .step("verify typed timeline owns context menu lifecycle") { context ->
                val timeline = context.el("#animation-editor-timeline-element")
                    .`as`(AnimationEditorTypedTimelineElement::class.java)
                check(timeline.isContextMenuOpen()) {
                    "Real right click on a typed timeline node must open the context menu owned by the typed timeline element"
                }
            }
            .frames(2)
            .screenshot("animation_editor_timeline_context")
            .step("close typed timeline context menu through focused ESC") { context ->
                context.input().keyDown(KEY_ESCAPE, 0)
                context.input().keyUp(KEY_ESCAPE, 0)
            }
            .step("verify typed timeline context menu closes on ESC") { context ->
                val timeline = context.el("#animation-editor-timeline-element")
                    .`as`(AnimationEditorTypedTimelineElement::class.java)
                check(!timeline.isContextMenuOpen()) {
                    "Focused typed timeline must own ESC dismissal for its context menu"
                }
            }
            .step("open typed Find/Replace in central workspace") { context ->
                val document = documentHost.document
                // Takes the first NOTIFY or SYNC_MARKER node; in the order
                // installLegacyParityFixture adds nodes this is Event 2 (index 1, a NOTIFY).
                // prepareFindReplace must accept its type and name before the shell is asked to
                // show the panel, and both calls return a Boolean that is checked.
                val node = document.nodes.first {
                    it.nodeType == AnimationEditorNodeType.NOTIFY || it.nodeType == AnimationEditorNodeType.SYNC_MARKER
                }
                check(document.prepareFindReplace(node.nodeType, node.name)) {
                    "Find/Replace fixture must resolve to a supported managed notify type"
                }
                val shell = context.mc().screen as AnimationEditorShellScreen
                check(shell.showFindReplacePanel(documentHost)) {
                    "Typed shell must own Find/Replace when the typed workspace is active"
                }
            }
            .frames(2)
            .checkExists("#animation-editor-find-replace-search")
            .checkExists("#animation-editor-find-replace-replacement")
            .checkExists("#animation-editor-find-replace-replace-selected")
            .step("edit typed Find/Replace replacement") { context ->
                context.el("#animation-editor-find-replace-replacement")
                    .`as`(TextField::class.java)
                    .setText("Event 5 replacement")
            }
            .step("verify typed Find/Replace responder writes document") {
                // The replacement text must reach the document verbatim; after the close button,
                // the timeline must be displayed again.
                check(documentHost.document.findReplaceReplacement == "Event 5 replacement") {
                    "Typed Find/Replace replacement TextField must write AnimationEditorDocument"
                }
            }
            .frames(2)
            .screenshot("animation_editor_find_replace")
            .click("#animation-editor-find-replace-close")
            .frames(2)
            .step("verify typed Find/Replace returns to timeline") { context ->
                val timeline = context.el("#animation-editor-timeline-element")
                    .`as`(AnimationEditorTypedTimelineElement::class.java)
                check(timeline.isDisplayed()) {
                    "Closing typed Find/Replace must restore the typed timeline"
                }
            }
            .step("pan typed timeline ruler through real wheel input") { context ->
                val timeline = context.el("#animation-editor-timeline-element")
                    .`as`(AnimationEditorTypedTimelineElement::class.java)
                // Saves the view range, then scrolls by -1.0 at the ruler's centre. The next step
                // only requires the range to change and then writes the saved pair back, so later
                // steps see the original view.
                timelineViewBeforeWheel = timeline.timelineViewRange()
                val ruler = timeline.timeRulerRect()
                context.input().scroll(
                    ruler.x + ruler.width / 2f,
                    ruler.y + ruler.height / 2f,
                    -1.0
                )
            }
            .step("verify typed timeline wheel mutates shared view and restore fixture") { context ->
                val timeline = context.el("#animation-editor-timeline-element")
                    .`as`(AnimationEditorTypedTimelineElement::class.java)
                val after = timeline.timelineViewRange()
                check(after != timelineViewBeforeWheel) {
                    "Real wheel input over the typed time ruler must pan the shared timeline view"
                }
                // setTimelineView takes the saved start and end, undoing the pan without going
                // through history.
                documentHost.document.setTimelineView(timelineViewBeforeWheel.first, timelineViewBeforeWheel.second)
            }
            .step("drag the time ruler through real pointer input") { context ->
                val timeline = context.el("#animation-editor-timeline-element")
                    .`as`(AnimationEditorTypedTimelineElement::class.java)
                val ruler = timeline.timeRulerRect()
                // Pressing two pixels above the ruler's bottom edge keeps the press inside the
                // ruler. The drag runs from 25% to 75% of its width; for a ruler at x 0 and 200
                // pixels wide that is 50 to 150.
                val y = ruler.bottom - 2f
                rulerDragStartTime = documentHost.document.scrubTime
                context.input().mouseDown(ruler.x + ruler.width * 0.25f, y, 0)
                context.input().dragTo(ruler.x + ruler.width * 0.75f, y, 0)
                context.input().mouseUp(ruler.x + ruler.width * 0.75f, y, 0)
            }
            .step("verify ruler drag scrubs instead of starting marquee selection") {
                // A changed scrub time shows the ruler drag moved playback; the check fails if the
                // scrub time stayed at rulerDragStartTime.
                check(documentHost.document.scrubTime != rulerDragStartTime) {
                    "Dragging the time ruler must move playback instead of starting box selection"
                }
            }
            .step("copy a timeline marker through the real keyboard route") { context ->
                val document = documentHost.document
                // Picks the first node that is neither an action section nor a NOTIFY_STATE,
                // selects only it, and moves the playhead to 60% of the timeline length before
                // copying. The node count is recorded at this point, so the copy itself must add
                // nothing.
                document.nodes.first { !it.isActionSection && it.nodeType != AnimationEditorNodeType.NOTIFY_STATE }
                    .let { node ->
                        document.selectOnly(node.guid)
                        document.scrubTo(document.timelineLength * 0.6f)
                        nodeCountBeforeShortcutPaste = document.nodes.size
                    }
                // KEY_C pressed with MODIFIER_CONTROL forms Ctrl+C; the key release is sent
                // without modifiers. The paste step uses the same pattern with KEY_V.
                context.input().keyDown(KEY_C, MODIFIER_CONTROL)
                context.input().keyUp(KEY_C, 0)
            }
            .frames(2)
            .screenshot("animation_editor_copy_status")
            .step("paste the copied marker through the real keyboard route") { context ->
                context.input().keyDown(KEY_V, MODIFIER_CONTROL)
                context.input().keyUp(KEY_V, 0)
            }
            .step("verify shortcut paste mutates the shared timeline") {
                // Exactly one new node is required: a paste that adds none, or more than one,
                // fails.
                check(documentHost.document.nodes.size == nodeCountBeforeShortcutPaste + 1) {
                    "Ctrl+V must paste the copied timeline marker through the typed shell"
                }
            }
            .frames(2)
            .step("prepare deterministic Typed curve fixture") {
                // Adds a curve and places keys requested at (0.25, 0.25) and (0.75, 0.75); each
                // setSelectedCurveKeyAt must report success. The stored time may differ from the
                // request, so the reference is the stored key nearest 0.25: with keys stored at
                // 0.25 and 0.75 the distances are 0 and 0.5, so 0.25 is chosen. When there are no
                // keys, minByOrNull yields null and checkNotNull reports it.
                val document = documentHost.document
                curveFixtureName = document.addCurve("UITest Curve").name
                check(document.setSelectedCurveKeyAt(0.25f, 0.25f))
                check(document.setSelectedCurveKeyAt(0.75f, 0.75f))
                // Capture the stored key time nearest to the requested 0.25 input.
                curveKeyStartTime = checkNotNull(
                    document.selectedCurveKeyTimes().minByOrNull { kotlin.math.abs(it - 0.25f) }
                ) { "Curve fixture must expose the snapped first key time" }
                // The timeline search is set to the curve name here and cleared in the restore
                // step once the curve lane is closed.
                document.timelineSearchQuery = curveFixtureName
            }
            .frames(2)
            .step("open typed Curve navigator through the production drawer flow") { context ->
                val shell = context.mc().screen as AnimationEditorShellScreen
                // showCurveNavigator returns a Boolean; false fails the step. The following
                // checkExists requires the row for the added curve.
                check(shell.showCurveNavigator(documentHost)) {
                    "Typed shell must open the programmatic Curves drawer without adding a fifth connected tab"
                }
            }
            .frames(2)
            .checkExists("#animation-editor-curve-uitest-curve")
            .step("filter typed Curve navigator") { context ->
                (context.mc().screen as AnimationEditorShellScreen).setNavigatorQuery("UITest")
                check(documentHost.document.curveSearchQuery == "UITest") {
                    "Typed Curves search must write through to the shared document owner"
                }
            }
            .frames(2)
            .checkExists("#animation-editor-curve-uitest-curve")
            .step("clear typed Curve navigator filter") { context ->
                (context.mc().screen as AnimationEditorShellScreen).setNavigatorQuery("")
            }
            .click("#animation-editor-curve-uitest-curve")
            .step("verify typed Curve navigator selection") {
                // Clicking the curve row must make it the document's selected curve and move
                // Inspector focus to SELECTION.
                val document = documentHost.document
                check(document.selectedCurveName == curveFixtureName) {
                    "Typed Curve row must select through the shared AnimationEditorDocument"
                }
                check(document.centralSelection.detailsFocus == DetailsFocus.SELECTION)
            }
            .step("open Typed curve lane through real timeline row click") { context ->
                val timeline = context.el("#animation-editor-timeline-element")
                    .`as`(AnimationEditorTypedTimelineElement::class.java)
                // curveRowRect is null when the row has no layout; the click at its centre must
                // open the curve lane and keep the same curve selected.
                val row = checkNotNull(timeline.curveRowRect(curveFixtureName)) {
                    "Deterministic Curve row must be visible through production timeline row geometry"
                }
                context.input().mouseDown(row.x + row.width / 2f, row.y + row.height / 2f, 0)
                context.input().mouseUp(row.x + row.width / 2f, row.y + row.height / 2f, 0)
            }
            .step("verify Typed curve lane owner opened") { context ->
                val timeline = context.el("#animation-editor-timeline-element")
                    .`as`(AnimationEditorTypedTimelineElement::class.java)
                check(timeline.isCurveLaneOpen()) {
                    "Real pointer click on the Curve row must open the Typed-owned Curve lane session"
                }
                check(documentHost.document.selectedCurveName == curveFixtureName)
            }
            .frames(2)
            .screenshot("animation_editor_curve_lane")
            .step("drag Typed curve key through real LDLib2 pointer dispatch") { context ->
                val timeline = context.el("#animation-editor-timeline-element")
                    .`as`(AnimationEditorTypedTimelineElement::class.java)
                // Drags the key found at the reference time to 65% across the time ruler. Two
                // checks run before release: the press must start a curve drag session, and after
                // dragTo no stored key may remain within 0.0001 of the original time, so the key
                // has to move during the drag and not only on mouseUp. The failure message prints
                // both rects and x positions.
                val hit = checkNotNull(timeline.curveGraphKeyRect(curveKeyStartTime)) {
                    "Typed Curve lane must expose the rendered graph-key hit geometry"
                }
                val startX = hit.x + hit.width / 2f
                val y = hit.y + hit.height / 2f
                val ruler = timeline.timeRulerRect()
                val endX = ruler.x + ruler.width * 0.65f
                context.input().mouseDown(startX, y, 0)
                check(timeline.hasActiveCurvePointerDragForFixture()) {
                    "Typed Curve graph-key press must start the typed drag session"
                }
                context.input().dragTo(endX, y, 0)
                check(documentHost.document.selectedCurveKeyTimes().none { kotlin.math.abs(it - curveKeyStartTime) < 0.0001f }) {
                    "Typed Curve drag event did not move the key: hit=$hit ruler=$ruler start=$startX end=$endX"
                }
                context.input().mouseUp(endX, y, 0)
            }
            .step("verify Typed curve drag mutates shared history") {
                val document = documentHost.document
                // After release the key must still be away from its original time, and the
                // finished drag must have left an undo entry.
                check(document.selectedCurveKeyTimes().none { kotlin.math.abs(it - curveKeyStartTime) < 0.0001f }) {
                    "Real Typed Curve drag must move the original key time"
                }
                check(document.canUndo) {
                    "Typed Curve key release must close its undo transaction"
                }
            }
            .click("#animation-editor-undo")
            .step("verify typed toolbar undo restores Curve key") {
                // Toolbar undo must put a key back at the original time and make redo available;
                // redo must then move it away again, and one more undo restores it.
                val document = documentHost.document
                check(document.selectedCurveKeyTimes().any { kotlin.math.abs(it - curveKeyStartTime) < 0.0001f }) {
                    "Typed toolbar Undo must restore the original Typed Curve key time"
                }
                check(document.canRedo) {
                    "Typed toolbar Undo must populate the shared redo history"
                }
            }
            .click("#animation-editor-redo")
            .step("verify typed toolbar redo reapplies Curve key drag") {
                val document = documentHost.document
                check(document.selectedCurveKeyTimes().none { kotlin.math.abs(it - curveKeyStartTime) < 0.0001f }) {
                    "Typed toolbar Redo must reapply the Typed Curve key drag"
                }
            }
            .click("#animation-editor-undo")
            .step("restore Curve fixture after toolbar history round trip") { context ->
                val document = documentHost.document
                // Requires the restored key, then closes the lane, clears the timeline search set
                // during curve setup, and removes the curve. removeSelectedCurve acts on the
                // current selection, so this relies on the UITest curve still being selected.
                check(document.selectedCurveKeyTimes().any { kotlin.math.abs(it - curveKeyStartTime) < 0.0001f })
                val timeline = context.el("#animation-editor-timeline-element")
                    .`as`(AnimationEditorTypedTimelineElement::class.java)
                timeline.closeCurveLaneForFixture()
                document.timelineSearchQuery = ""
                document.removeSelectedCurve()
            }
            .frames(2)
            .step("record typed viewport toolbar state") {
                // Reads the three show flags before any viewport button is clicked.
                val document = documentHost.document
                gridInitiallyEnabled = document.isPreviewShowFlagEnabled(AnimationEditorPreviewShowFlag.GRID)
                floorInitiallyEnabled = document.isPreviewShowFlagEnabled(AnimationEditorPreviewShowFlag.FLOOR)
                notifiesInitiallyEnabled = document.isPreviewShowFlagEnabled(AnimationEditorPreviewShowFlag.NOTIFIES)
            }
            .click("#animation-editor-viewport-grid")
            .step("verify typed grid toggle writes document") {
                // Each flag must differ from its baseline after the first click and equal it after
                // the second, so the toolbar is left as found.
                check(documentHost.document.isPreviewShowFlagEnabled(AnimationEditorPreviewShowFlag.GRID) != gridInitiallyEnabled) {
                    "LDLib2 Grid viewport button must toggle the shared AnimationEditorDocument flag"
                }
            }
            .click("#animation-editor-viewport-grid")
            .step("verify typed grid toggle restores document") {
                check(documentHost.document.isPreviewShowFlagEnabled(AnimationEditorPreviewShowFlag.GRID) == gridInitiallyEnabled) {
                    "LDLib2 Grid viewport button must restore the shared AnimationEditorDocument flag"
                }
            }
            .click("#animation-editor-viewport-floor")
            .step("verify typed floor toggle writes document") {
                check(documentHost.document.isPreviewShowFlagEnabled(AnimationEditorPreviewShowFlag.FLOOR) != floorInitiallyEnabled) {
                    "LDLib2 Floor viewport button must toggle the shared AnimationEditorDocument flag"
                }
            }
            .click("#animation-editor-viewport-floor")
            .step("verify typed floor toggle restores document") {
                check(documentHost.document.isPreviewShowFlagEnabled(AnimationEditorPreviewShowFlag.FLOOR) == floorInitiallyEnabled) {
                    "LDLib2 Floor viewport button must restore the shared AnimationEditorDocument flag"
                }
            }
            .click("#animation-editor-viewport-notifies")
            .step("verify typed notifies toggle writes document") {
                check(documentHost.document.isPreviewShowFlagEnabled(AnimationEditorPreviewShowFlag.NOTIFIES) != notifiesInitiallyEnabled) {
                    "LDLib2 Notifies viewport button must toggle the shared AnimationEditorDocument flag"
                }
            }
            .click("#animation-editor-viewport-notifies")
            .step("verify typed notifies toggle restores document") {
                check(documentHost.document.isPreviewShowFlagEnabled(AnimationEditorPreviewShowFlag.NOTIFIES) == notifiesInitiallyEnabled) {
                    "LDLib2 Notifies viewport button must restore the shared AnimationEditorDocument flag"
                }
            }
            .step("record typed viewport camera rotation") { context ->
                viewportRotationBeforeDrag = context.el("#animation-editor-viewport-element")
                    .`as`(AnimationEditorTypedViewportElement::class.java)
                    .cameraRotationForFixture()
            }
            .step("orbit typed viewport through real left drag") { context ->
                val viewport = context.el("#animation-editor-viewport-element")
                    .`as`(AnimationEditorTypedViewportElement::class.java)
                // Presses at 55% across and 45% down the viewport's content area, then drags 42
                // pixels right and 18 down with the left button. For content at (0, 0) sized 400 ×
                // 300, the press is at (220, 135) and the release at (262, 153).
                val startX = viewport.getContentX() + viewport.getContentWidth() * 0.55f
                val startY = viewport.getContentY() + viewport.getContentHeight() * 0.45f
                context.input().mouseDown(startX, startY, 0)
                context.input().dragTo(startX + 42f, startY + 18f, 0)
                context.input().mouseUp(startX + 42f, startY + 18f, 0)
            }
            .step("verify typed viewport drag changes orbit camera") { context ->
                val after = context.el("#animation-editor-viewport-element")
                    .`as`(AnimationEditorTypedViewportElement::class.java)
                    .cameraRotationForFixture()
                // The rotation pair only needs to differ from the one read before the drag.
                check(after != viewportRotationBeforeDrag) {
                    "Real left drag on the central Typed viewport must orbit the preview camera"
                }
            }
            .frames(2)
            .screenshot("animation_editor_viewport_orbit")
            .click("#animation-editor-tab-assets")
            .step("restore legacy timeline baseline navigator state") { context ->
                val shell = context.mc().screen as AnimationEditorShellScreen
                // Both setting and clearing the Assets query must reach assetSearchQuery; the
                // empty state is then shown again for the selection screenshot.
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
                val document = documentHost.document
                // Selects the first three nodes in list order (Events 1 to 3 as the fixture adds
                // them) and puts the playhead at 1.25 for the timeline-selection screenshot.
                document.selectedNodeGuids.clear()
                document.selectedNodeGuids.addAll(document.nodes.take(3).map { it.guid })
                document.scrubTime = 1.25f
            }
            .frames(3)
            .screenshot("animation_editor_timeline_selection")
            .step("populate document-backed navigator fixture") { context ->
                fixtureAnimationSet.putAllAnimations(
                    linkedMapOf(
                        "attack" to fixtureAnimation(1.0f),
                        "idle" to fixtureAnimation(2.0f),
                        "walk" to fixtureAnimation(1.5f)
                    )
                )
                (context.mc().screen as AnimationEditorShellScreen).clearEmptyStateFixtureOverride()
            }
            .frames(3)
            .checkExists("#animation-editor-asset-attack")
            .click("#animation-editor-asset-attack")
            .step("verify document-backed asset click opens and starts animation") { context ->
                val document = documentHost.document
                // The populate step before this click added attack (1.0 s), idle (2.0 s) and walk
                // (1.5 s) clips to fixtureAnimationSet and cleared the empty-state override, which
                // is what gives the attack row. A single click must select attack, open it, start
                // forward playback, and move Inspector focus to ASSET.
                check(document.selectedAssetName == "attack") {
                    "Typed asset row must select the legacy document asset"
                }
                check(document.currentAnimationName == "attack") {
                    "Typed asset row must open the selected animation, not only highlight it"
                }
                check(document.playbackMode == AnimationEditorPlaybackMode.FORWARD) {
                    "Opening an animation from the Typed Assets tab must start forward playback"
                }
                check(document.centralSelection.detailsFocus == DetailsFocus.ASSET) {
                    "Asset selection must focus the shared Inspector asset owner"
                }
                (context.mc().screen as AnimationEditorShellScreen).setInspectorVisibleForFixture(true)
            }
            .frames(3)
            .step("verify opened animation is actually advancing") {
                // After three frames of forward playback the scrub time must be positive.
                check(documentHost.document.scrubTime > 0f) {
                    "Auto-played animation must advance the shared scrub time after opening"
                }
            }
            .step("press Space to pause typed animation editor") { context ->
                context.input().keyDown(KEY_SPACE, 0)
                // With no text field focused, Space is expected to switch between STOPPED and
                // FORWARD, so the two presses leave playback running as it was after the animation
                // opened.
                context.input().keyUp(KEY_SPACE, 0)
            }
            .step("verify Space pauses playback") {
                check(documentHost.document.playbackMode == AnimationEditorPlaybackMode.STOPPED) {
                    "Space must pause the animation when no typed text field owns focus"
                }
            }
            .step("press Space to resume typed animation editor") { context ->
                context.input().keyDown(KEY_SPACE, 0)
                context.input().keyUp(KEY_SPACE, 0)
            }
            .step("verify Space resumes playback") {
                check(documentHost.document.playbackMode == AnimationEditorPlaybackMode.FORWARD) {
                    "Space must resume forward playback when no typed text field owns focus"
                }
            }
            .frames(3)
            .checkExists("#animation-editor-inspector-selected-asset")
            .screenshot("animation_editor_asset_selection")
            // Switch the Inspector from Details to Preview Settings by pointer click.
            .click("#animation-editor-inspector-preview")
            .frames(2)
            .checkExists("#animation-editor-preview-projection-perspective")
            .checkExists("#animation-editor-preview-show-floor")
            .checkExists("#animation-editor-preview-speed-1-0")
            .step("reveal typed Preview projection through Inspector scroller") { context ->
                val scroller = context.el("#animation-editor-inspector-scroller")
                    .`as`(ScrollerView::class.java)
                // The projection button can lie outside the Inspector viewport, so it is scrolled
                // into view before the pointer click targets it.
                revealInScroller(
                    scroller,
                    context.el("#animation-editor-preview-projection-front").`as`(UIElement::class.java)
                )
            }
            .frames(2)
            .click("#animation-editor-preview-projection-front")
            .step("verify typed Preview projection writes document") {
                // FRONT must reach the document; the second click must then leave PERSPECTIVE.
                check(documentHost.document.previewProjection == AnimationEditorPreviewProjection.FRONT) {
                    "Typed Preview Settings projection must mutate the shared document"
                }
            }
            .click("#animation-editor-preview-projection-perspective")
            .step("verify typed Preview projection restores fixture") {
                check(documentHost.document.previewProjection == AnimationEditorPreviewProjection.PERSPECTIVE)
            }
            .step("scroll typed Preview settings through Inspector scroller") { context ->
                val scroller = context.el("#animation-editor-inspector-scroller")
                    .`as`(ScrollerView::class.java)
                revealInScroller(
                    scroller,
                    context.el("#animation-editor-preview-floor-up").`as`(UIElement::class.java)
                )
            }
            .frames(2)
            .click("#animation-editor-preview-floor-up")
            .step("verify typed Preview scene control writes document") {
                // The floor-up button must make the offset positive, and the zero button must
                // bring it back within 0.0001 of zero.
                check(documentHost.document.previewFloorOffset > 0f) {
                    "Typed Preview Settings floor control must mutate shared preview state"
                }
            }
            .click("#animation-editor-preview-floor-zero")
            .step("verify typed Preview scene control restores fixture") {
                check(kotlin.math.abs(documentHost.document.previewFloorOffset) < 0.0001f)
            }
            .screenshot("animation_editor_preview_settings")
            .click("#animation-editor-inspector-details")
            .frames(2)
            .checkExists("#animation-editor-inspector-selected-asset")
            .step("populate document-backed skeleton fixture") { context ->
                ModelOrigin.ORIGINS[MODEL] = fixtureModel()
                (context.mc().screen as AnimationEditorShellScreen).setInspectorVisibleForFixture(false)
            }
            .click("#animation-editor-tab-skeleton")
            .step("filter document-backed skeleton") { context ->
                (context.mc().screen as AnimationEditorShellScreen).setNavigatorQuery("head")
                // Bones exist only after the step above puts fixtureModel under MODEL. The query
                // head must reach skeletonSearchQuery, and the head row must stay visible under
                // it.
                check(documentHost.document.skeletonSearchQuery == "head") {
                    "Typed Skeleton search must write through to the legacy document owner"
                }
            }
            .frames(2)
            .checkExists("#animation-editor-bone-head")
            .step("clear skeleton filter") { context ->
                (context.mc().screen as AnimationEditorShellScreen).setNavigatorQuery("")
            }
            .click("#animation-editor-bone-head")
            .step("verify document-backed bone selection") { context ->
                val document = documentHost.document
                // Selecting a bone after the asset click must move focus from ASSET to SELECTION.
                check(document.selectedBone == "head") {
                    "Typed Skeleton row must select the legacy document bone"
                }
                check(document.centralSelection.detailsFocus == DetailsFocus.SELECTION) {
                    "Skeleton selection must replace stale Asset focus with shared Selection focus"
                }
                (context.mc().screen as AnimationEditorShellScreen).setInspectorVisibleForFixture(true)
            }
            .frames(3)
            .checkExists("#animation-editor-inspector-selected-bone")
            .screenshot("animation_editor_skeleton_inspector_selection")
            .step("hide typed Inspector after skeleton selection") {
                (it.mc().screen as AnimationEditorShellScreen).setInspectorVisibleForFixture(false)
            }
            .screenshot("animation_editor_skeleton_selection")
            .click("#animation-editor-tab-notifies")
            .frames(3)
            .checkExists(notificationFixtureSelector)
            .step("filter typed notification library") { context ->
                (context.mc().screen as AnimationEditorShellScreen)
                    .setNavigatorQuery(defaultNotification.localId)
                // The query is the default template's localId; it must reach the notification
                // library's search query, and the default row must still exist under the filter.
                check(documentHost.typedNotificationSearchQuery() == defaultNotification.localId) {
                    "Typed Notification search must write through to the existing NotificationLibrary owner"
                }
            }
            .frames(2)
            .checkExists(notificationFixtureSelector)
            .step("clear typed notification library filter") { context ->
                (context.mc().screen as AnimationEditorShellScreen).setNavigatorQuery("")
            }
            .frames(2)
            .step("reveal default Notification row through Navigator scroller") { context ->
                val scroller = context.el("#animation-editor-navigator-scroller")
                    .`as`(ScrollerView::class.java)
                // Scrolls the Navigator so the default row is inside its viewport before it is
                // clicked.
                revealInScroller(
                    scroller,
                    context.el(notificationFixtureSelector).`as`(UIElement::class.java)
                )
            }
            .frames(2)
            .click(notificationFixtureSelector)
            .step("verify document-owned notification selection") { context ->
                val document = documentHost.document
                // Clicking the default row must make its storage id the selected notification and
                // move focus to NOTIFICATION_LIBRARY.
                check(document.selectedNotificationAssetId == notificationFixtureId) {
                    "Typed Notification row must select through document.centralSelection"
                }
                check(document.centralSelection.detailsFocus == DetailsFocus.NOTIFICATION_LIBRARY) {
                    "Notification selection must focus the shared Notification Inspector owner"
                }
                (context.mc().screen as AnimationEditorShellScreen).setInspectorVisibleForFixture(true)
            }
            .frames(3)
            .checkExists("#animation-editor-inspector-selected-notification")
            .step("verify default Notification Details respects central authoring policy") {
                // typedSelectedNotificationDetails can be null, which checkNotNull reports. The
                // row's editable flag must equal
                // NotificationLibraryAuthoringPolicy.defaultWindowEditingEnabled, whichever value
                // that holds.
                val selected = documentHost.typedSelectedNotificationDetails()
                checkNotNull(selected) { "Selected default Notification details are missing" }
                check(
                    selected.item.editable ==
                        NotificationLibraryAuthoringPolicy.defaultWindowEditingEnabled
                ) { "Default Window editability must follow NotificationLibraryAuthoringPolicy" }
            }
            .screenshot("animation_editor_notification_selection")
            .step("hide default notification Inspector before editable fixture selection") { context ->
                (context.mc().screen as AnimationEditorShellScreen).setInspectorVisibleForFixture(false)
            }
            .checkExists(editableNotificationFixtureSelector)
            .step("reveal editable Notification row through Navigator scroller") { context ->
                val scroller = context.el("#animation-editor-navigator-scroller")
                    .`as`(ScrollerView::class.java)
                revealInScroller(
                    scroller,
                    context.el(editableNotificationFixtureSelector).`as`(UIElement::class.java)
                )
            }
            .frames(2)
            .click(editableNotificationFixtureSelector)
            .step("show typed Inspector for editable custom notification") { context ->
                val document = documentHost.document
                // The custom row must become the selected notification; its name and duration
                // fields must then exist in the Inspector.
                check(document.selectedNotificationAssetId == editableNotificationFixtureId) {
                    "Custom Notification row must select through document.centralSelection"
                }
                (context.mc().screen as AnimationEditorShellScreen).setInspectorVisibleForFixture(true)
            }
            .frames(3)
            .checkExists("#animation-editor-inspector-notification-name")
            .checkExists("#animation-editor-inspector-notification-duration")
            .step("edit custom Notification name through typed LDLib2 Details") { context ->
                context.el("#animation-editor-inspector-notification-name")
                    .`as`(TextField::class.java)
                    .setText("UI Test Window Edited")
            }
            .step("verify typed Notification Details writes the existing library owner") {
                // The safe-call chain yields null when no details are selected, which fails the
                // comparison like a wrong name.
                val selected = documentHost.typedSelectedNotificationDetails()
                check(selected?.item?.displayName == "UI Test Window Edited") {
                    "Typed Notification Details must persist through AnimationEditorNotificationLibrary"
                }
            }
            .frames(2)
            .screenshot("animation_editor_notification_editable_details")
            .step("hide typed Inspector after notification selection") { context ->
                (context.mc().screen as AnimationEditorShellScreen).setInspectorVisibleForFixture(false)
            }
            .step("populate legacy-owned action library fixture") { _ ->
                fixtureActionStorage.writeDraft(
                    "combat/attack",
                    ActionAsset(
                        id = "combat/attack",
                        model = ActionModelBinding(MODEL.location.toString(), MODEL.type),
                        animations = listOf(ActionAnimationSegment(animationKey = "attack")),
                        windows = listOf(
                            ActionWindow(
                                windowTypeId = "dbe:default_window",
                                name = "MGMC Window",
                                typedStartTime = 0.35,
                                duration = 0.9
                            )
                        )
                    )
                ).getOrThrow()
                // The draft written just above binds combat/attack to MODEL by location string and
                // type, uses the attack clip, and carries one window named MGMC Window starting at
                // 0.35 and lasting 0.9; getOrThrow rethrows a failed write. After
                // typedRefreshActions, the row is expected under the id
                // animation-editor-action-combat-attack.
                documentHost.typedRefreshActions()
            }
            .click("#animation-editor-tab-actions")
            .frames(3)
            .checkExists("#animation-editor-action-combat-attack")
            .click("#animation-editor-action-combat-attack")
            .step("verify legacy-owned action open") {
                val document = documentHost.document
                // Opening the action must set both the active and the selected action id to
                // combat/attack and move focus to SELECTION.
                check(document.activeActionId == "combat/attack") {
                    "Typed Action row must delegate to the existing legacy Navigator ActionLibrary"
                }
                check(document.selectedActionAssetId == "combat/attack") {
                    "Typed Action row must update the shared Action selection"
                }
                check(document.centralSelection.detailsFocus == DetailsFocus.SELECTION) {
                    "Opening an Action must return the shared Inspector to Selection focus"
                }
            }
            .frames(3)
            .screenshot("animation_editor_action_selection")
            .step("show typed Inspector for active Action") { context ->
                (context.mc().screen as AnimationEditorShellScreen).setInspectorVisibleForFixture(true)
            }
            .frames(3)
            .step("verify Action Inspector owner resets retained scroll") { context ->
                val scroller = context.el("#animation-editor-inspector-scroller")
                    .`as`(ScrollerView::class.java)
                // A normalized vertical value within 0.0001 of zero means the scroller is at the
                // top after the switch to the Action owner, even though earlier steps scrolled it.
                check(kotlin.math.abs(scroller.verticalScroller.getNormalizedValue()) < 0.0001f) {
                    "Switching to the Action Inspector owner must reset the retained ScrollerView offset"
                }
            }
            .checkExists("#animation-editor-inspector-selected-action")
            .checkExists("#animation-editor-inspector-action-enter-time")
            .checkExists("#animation-editor-inspector-action-root-enabled")
            .step("edit Action blend through typed LDLib2 Details") { context ->
                actionBlendEnterBeforeTypedEdit = documentHost.document.actionBlend.enterTime
                // The baseline is read just above. The two setText calls, 0.12 then 0.18, form one
                // edit session, so one undo must return to the baseline rather than to 0.12.
                // Values are doubles compared with a 0.0001 tolerance.
                val field = context.el("#animation-editor-inspector-action-enter-time")
                    .`as`(TextField::class.java)
                field.setText("0.12")
                field.setText("0.18")
            }
            .step("verify typed Action blend responder writes shared document") {
                check(kotlin.math.abs(documentHost.document.actionBlend.enterTime - 0.18) < 0.0001) {
                    "Typed Action blend TextField must write AnimationEditorDocument.actionBlend"
                }
            }
            .click("#animation-editor-undo")
            .step("verify Action typed text edit collapses into one undo boundary") {
                check(
                    kotlin.math.abs(documentHost.document.actionBlend.enterTime - actionBlendEnterBeforeTypedEdit) < 0.0001
                ) { "One toolbar Undo must restore the Action blend value before the whole typed field edit session" }
            }
            .click("#animation-editor-redo")
            .step("verify Action typed text redo reapplies grouped edit") {
                // Redo must give back 0.18, and the undo that follows must land on the baseline
                // again.
                check(kotlin.math.abs(documentHost.document.actionBlend.enterTime - 0.18) < 0.0001) {
                    "Toolbar Redo must reapply the grouped Action Details transaction"
                }
            }
            .click("#animation-editor-undo")
            .step("restore Action blend fixture after grouped history round trip") {
                check(
                    kotlin.math.abs(documentHost.document.actionBlend.enterTime - actionBlendEnterBeforeTypedEdit) < 0.0001
                )
            }
            .step("capture Action root-motion toggle baseline") {
                // Baseline for the root-motion flag, read before the button is scrolled into view
                // and clicked.
                actionRootMotionEnabledBeforeToggle = documentHost.document.actionRootMotion.enabled
            }
            .step("reveal Action Root Motion through Inspector scroller") { context ->
                val scroller = context.el("#animation-editor-inspector-scroller")
                    .`as`(ScrollerView::class.java)
                revealInScroller(
                    scroller,
                    context.el("#animation-editor-inspector-action-root-enabled").`as`(UIElement::class.java)
                )
            }
            .frames(2)
            .click("#animation-editor-inspector-action-root-enabled")
            .step("verify typed Action root-motion toggle writes document") {
                // The click must flip the flag, and one undo must bring it back, since the toggle
                // is a single history entry.
                check(documentHost.document.actionRootMotion.enabled != actionRootMotionEnabledBeforeToggle) {
                    "Typed Root Motion button must mutate the shared Action document"
                }
            }
            .click("#animation-editor-undo")
            .step("verify discrete Action root-motion toggle undo") {
                check(documentHost.document.actionRootMotion.enabled == actionRootMotionEnabledBeforeToggle) {
                    "One Undo must revert the discrete Root Motion toggle"
                }
            }
            .frames(2)
            // Tag Rules are hidden until the disclosure is pressed. Reveal that
            // disclosure through the Inspector viewport, press it, then reveal
            // the identity selector it exposed.
            .step("scroll typed Action Details to Tag Rules through Inspector scroller") { context ->
                val scroller = context.el("#animation-editor-inspector-scroller")
                    .`as`(ScrollerView::class.java)
                revealInScroller(
                    scroller,
                    context.el("#animation-editor-inspector-action-tag-rules-toggle").`as`(UIElement::class.java)
                )
            }
            .frames(3)
            .step("toggle typed Action Tag Rules through real pointer dispatch") { context ->
                val toggleBounds = context.el("#animation-editor-inspector-action-tag-rules-toggle").bounds()
                // Presses and releases at the centre of the toggle's bounds; two frames later the
                // identity and section-name rows must exist.
                context.input().mouseDown(toggleBounds.centerX(), toggleBounds.centerY(), 0)
                context.input().mouseUp(toggleBounds.centerX(), toggleBounds.centerY(), 0)
            }
            .frames(2)
            .checkExists("#animation-editor-inspector-action-tag-identity")
            .checkExists("#animation-editor-inspector-action-section-name")
            .screenshot("animation_editor_action_inspector_selection")
            .step("reveal Action identity tag selector after expanding Tag Rules") { context ->
                val scroller = context.el("#animation-editor-inspector-scroller")
                    .`as`(ScrollerView::class.java)
                revealInScroller(
                    scroller,
                    context.el("#animation-editor-inspector-action-tag-identity-select").`as`(UIElement::class.java)
                )
            }
            .frames(2)
            // Open the tag picker by pointer and close it again through its cancel button.
            .step("open Action identity tag picker through real pointer dispatch") { context ->
                val selectorBounds = context.el("#animation-editor-inspector-action-tag-identity-select").bounds()
                // A click at the centre of the identity selector must open the picker with id
                // gameplay-tag-picker; the next step closes it with a click on its cancel button.
                context.input().mouseDown(selectorBounds.centerX(), selectorBounds.centerY(), 0)
                context.input().mouseUp(selectorBounds.centerX(), selectorBounds.centerY(), 0)
            }
            .frames(2)
            .checkExists("#gameplay-tag-picker")
            .screenshot("animation_editor_action_tag_picker")
            .step("close Action identity tag picker through real pointer dispatch") { context ->
                val cancelBounds = context.el("#gameplay-tag-picker-cancel").bounds()
                context.input().mouseDown(cancelBounds.centerX(), cancelBounds.centerY(), 0)
                context.input().mouseUp(cancelBounds.centerX(), cancelBounds.centerY(), 0)
            }
            .frames(2)
            .step("hide typed Inspector before MGMC") { context ->
                (context.mc().screen as AnimationEditorShellScreen).setInspectorVisibleForFixture(false)
            }
            .step("open action notify MGMC from Typed shell") { context ->
                typedShellBeforeMgmc = context.mc().screen as AnimationEditorShellScreen
                // Opening combat/attack gives the document a node named MGMC Window; first throws
                // NoSuchElementException if there is none. The blueprint name is
                // action_notify/combat/attack/ followed by that node's notifyGraphRef. The close
                // counter must start at zero so later checks can show that MGMC closed no
                // shell-owned sessions.
                val node = documentHost.document.nodes.first { it.name == "MGMC Window" }
                mgmcNodeGuid = node.guid
                mgmcBlueprintName = "action_notify/combat/attack/${node.notifyGraphRef}"
                check(typedShellBeforeMgmc.ownedSessionCloseCountForFixture() == 0)
                check(documentHost.openNotifySubGraph(mgmcNodeGuid)) {
                    "Action notify graph must open MGMC from the Typed shell"
                }
            }
            .frames(3)
            .step("verify MGMC child parent is the typed Typed shell") { context ->
                val mgmc = context.mc().screen
                checkNotNull(mgmc) { "MGMC child screen is missing" }
                // The class is matched by its name string, so no compile-time reference to it is
                // needed here. The parent is read reflectively: getDeclaredField sees only fields
                // declared on that exact class, and isAccessible = true allows a non-public field
                // to be read. === requires the very same shell instance, not an equal one.
                check(mgmc.javaClass.name == "ltd.opens.mg.mc.client.gui.screens.BlueprintScreen") {
                    "Expected real MGMC BlueprintScreen, got ${mgmc.javaClass.name}"
                }
                val parent = mgmc.javaClass.getDeclaredField("parent").apply {
                    isAccessible = true
                }.get(mgmc)
                check(parent === typedShellBeforeMgmc) {
                    "MGMC child must return to the same typed Typed shell instance"
                }
                // A session under the blueprint name must exist while the child is open, and the
                // close counter must still be zero.
                check(
                    MgmcBlueprintEditorSession.get(mgmcBlueprintName) != null
                ) { "MGMC session must be registered while the child editor is open" }
                check(typedShellBeforeMgmc.ownedSessionCloseCountForFixture() == 0) {
                    "Opening MGMC must not close Typed-owned viewport/timeline sessions"
                }
            }
            .screenshot("animation_editor_mgmc_child")
            .step("return from MGMC to Typed shell") { context ->
                context.mc().screen?.onClose()
            }
            .frames(3)
            .step("verify Typed shell survived MGMC return") { context ->
                val restored = context.mc().screen
                // After onClose on the child, the current screen must be the same shell instance,
                // its counter still zero, and the blueprint's session gone.
                check(restored === typedShellBeforeMgmc) {
                    "MGMC must return to the same Typed shell instance"
                }
                check(typedShellBeforeMgmc.ownedSessionCloseCountForFixture() == 0) {
                    "MGMC return must preserve Typed-owned sessions"
                }
                check(
                    MgmcBlueprintEditorSession.get(mgmcBlueprintName) == null
                ) { "Closing the MGMC child must release its per-blueprint session" }
            }
            .step("reopen action notify MGMC after return") {
                // Opening the same node a second time must succeed and lead to the same parent
                // checks as the first open.
                check(documentHost.openNotifySubGraph(mgmcNodeGuid)) {
                    "Typed shell must be able to reopen the same MGMC workflow after return"
                }
            }
            .frames(3)
            .step("verify reopened MGMC still returns to Typed owner") { context ->
                val mgmc = context.mc().screen
                checkNotNull(mgmc) { "Reopened MGMC child screen is missing" }
                check(mgmc.javaClass.name == "ltd.opens.mg.mc.client.gui.screens.BlueprintScreen")
                val parent = mgmc.javaClass.getDeclaredField("parent").apply {
                    isAccessible = true
                }.get(mgmc)
                check(parent === typedShellBeforeMgmc)
                check(typedShellBeforeMgmc.ownedSessionCloseCountForFixture() == 0)
                // Closes the reopened child directly; the next step requires the shell to be
                // current again with no owned sessions closed.
                mgmc.onClose()
            }
            .frames(3)
            .step("verify second MGMC return keeps owner alive") { context ->
                check(context.mc().screen === typedShellBeforeMgmc)
                check(typedShellBeforeMgmc.ownedSessionCloseCountForFixture() == 0)
            }
            .step("restore baseline inspector state") {
                (it.mc().screen as AnimationEditorShellScreen).setInspectorVisibleForFixture(false)
            }
            .step("show empty navigator fixture") {
                (it.mc().screen as AnimationEditorShellScreen).setEmptyStateVisible(true)
            }
            .frames(2)
            .screenshot("animation_editor_shell_empty")
            .step("open typed action rename dialog") {
                // Opens the action rename dialog with a callback that always returns null; ESC
                // closes it afterwards. The notification rename and unsaved dialogs below follow
                // the same open, screenshot and ESC pattern.
                documentHost.requestActionRename("uitest_action") { null }
            }
            .frames(2)
            .screenshot("animation_editor_action_dialog")
            .step("close typed action dialog") {
                it.input().keyDown(KEY_ESCAPE, 0)
                it.input().keyUp(KEY_ESCAPE, 0)
            }
            .frames(2)
            .step("open typed notification rename dialog") {
                // The notification rename dialog takes a display name, an id and a true flag, with
                // a two-argument callback that always returns null.
                documentHost.requestNotificationRename("UITest Notify", "uitest_notify", true) { _, _ -> null }
            }
            .frames(2)
            .screenshot("animation_editor_notification_dialog")
            .step("close typed notification dialog") {
                it.input().keyDown(KEY_ESCAPE, 0)
                it.input().keyUp(KEY_ESCAPE, 0)
            }
            .frames(2)
            .step("open typed unsaved action dialog") {
                // showActionUnsavedDialog gets two callbacks that return true and one that does
                // nothing; a false return means the shell did not open the dialog, and the step
                // fails.
                val shell = it.mc().screen as AnimationEditorShellScreen
                check(
                    shell.showActionUnsavedDialog(
                        documentHost,
                        { true },
                        { true },
                        {}
                    )
                ) { "Typed shell must own the Action unsaved decision dialog" }
            }
            .frames(2)
            .screenshot("animation_editor_unsaved_dialog")
            .step("close typed unsaved action dialog") {
                it.input().keyDown(KEY_ESCAPE, 0)
                it.input().keyUp(KEY_ESCAPE, 0)
            }
            .frames(2)
            .step("restore animation registry fixture") {
                // Puts each saved value back, or removes it when none was saved. The let body
                // yields Unit, which is not null, so the ?: branch runs only when the saved value
                // is null. The registry is cleared last, after the property is restored.
                previousAnimationSet?.let { AnimationClipSet.ORIGINS[MODEL] = it }
                    ?: AnimationClipSet.ORIGINS.remove(MODEL)
                previousModel?.let { ModelOrigin.ORIGINS[MODEL] = it }
                    ?: ModelOrigin.ORIGINS.remove(MODEL)
                previousLocalPackRoot?.let { System.setProperty("dbe_npc.localPackRoot", it) }
                    ?: System.clearProperty("dbe_npc.localPackRoot")
                LocalPackStorageRegistry.clearForTests()
            }
    }

    /**
     * A play-once clip with the given length and no bone tracks; the three fixture clips differ
     * only in length.
     */
    private fun fixtureAnimation(lengthSeconds: Float): AnimationClip = AnimationClip(
        loop = AnimationLoop.ONCE,
        length = lengthSeconds,
        boneAnimations = linkedMapOf(),
        leftBoneAnimations = linkedMapOf()
    )

    /**
     * A 16 by 16 model with the chain root, head, hat expressed through parent names only; every
     * bone's children list is empty. head is the bone the Skeleton filter and click target.
     */
    private fun fixtureModel(): ModelOrigin = ModelOrigin(
        width = 16,
        height = 16,
        bones = linkedMapOf(
            "root" to fixtureBone("root", null),
            "head" to fixtureBone("head", "root"),
            "hat" to fixtureBone("hat", "head")
        )
    )

    /**
     * Bone with zero pivot and rotation, no cubes and no children, linked to its parent by name.
     */
    private fun fixtureBone(name: String, parent: String?): ModelOriginBone = ModelOriginBone(
        name = name,
        parent = parent,
        pivot = Vec3.ZERO,
        rotation = Vec3.ZERO,
        cubes = linkedMapOf(),
        children = emptyList()
    )

    /**
     * Replaces the document's nodes, tracks, scrub time and view range with a
     * dense legacy baseline fixture.
     */
    private fun installLegacyParityFixture(screen: AnimationEditorScreen) {
        // Works on the document before any shell exists. Guids come from UUID.nameUUIDFromBytes, a
        // name-based type 3 UUID, so the same index gives the same guid on every run.
        val document = screen.document
        document.nodes.clear()
        // Four tracks, matching trackIndex = index % 4 below.
        document.trackNames.apply {
            clear()
            addAll(listOf("Movement", "Combat", "Effects", "Audio"))
        }
        // Eighteen events. Indices where index % 4 == 0 (0, 4, 8, 12, 16) become NOTIFY_STATE
        // nodes lasting 0.45, and the rest are short NOTIFY nodes. Start times step by 0.18, so
        // Event 18 (index 17) starts at 3.06 and the last state, index 16, spans 2.88 to 3.33.
        // Even indices carry the notify name spark:uitest_notify, odd ones an empty name.
        repeat(18) { index ->
            document.nodes.add(
                AnimationEditorNotifyNode(
                    guid = UUID.nameUUIDFromBytes("legacy-animation-node-$index".toByteArray(StandardCharsets.UTF_8)),
                    name = "Event ${index + 1}",
                    nodeType = if (index % 4 == 0) AnimationEditorNodeType.NOTIFY_STATE else AnimationEditorNodeType.NOTIFY,
                    trackIndex = index % 4,
                    startTime = index * 0.18f,
                    duration = if (index % 4 == 0) 0.45f else 0.033333335f,
                    notifyName = if (index % 2 == 0) "spark:uitest_notify" else ""
                )
            )
        }
        // Two zero-length sync markers, both at 2.5 on track 0, bring the total to 20 nodes.
        listOf("LeftFoot", "RightFoot").forEachIndexed { index, name ->
            document.nodes.add(
                AnimationEditorNotifyNode(
                    guid = UUID.nameUUIDFromBytes("dense-sync-marker-$index".toByteArray(StandardCharsets.UTF_8)),
                    name = name,
                    nodeType = AnimationEditorNodeType.SYNC_MARKER,
                    trackIndex = 0,
                    startTime = 2.5f,
                    duration = 0f
                )
            )
        }
        // Puts the playhead at 0.8 and the view from 0 to 4, which contains every start time and
        // the end of the longest state at 3.33.
        document.scrubTime = 0.8f
        document.viewStart = 0f
        document.viewEnd = 4f
    }

    /**
     * Lowercases the id and replaces every character that is not a letter or digit with a dash,
     * then adds the prefix. For example, ab_C1 becomes animation-editor-notification-ab-c1.
     * Distinct ids can map to the same row id when they differ only in such characters or in case.
     */
    private fun notificationNavigatorRowId(notificationId: String): String =
        "animation-editor-notification-${
            notificationId.lowercase().map { character ->
                if (character.isLetterOrDigit()) character else '-'
            }.joinToString("")
        }"

    /**
     * Brings [target] into [scroller]'s viewport by adjusting the normalized
     * vertical scroll value.
     */
    private fun revealInScroller(scroller: ScrollerView, target: UIElement) {
        // maximum is the scrollable distance in pixels. When the content fits, it is zero and the
        // method returns without scrolling. The current pixel offset is rebuilt from the
        // normalized value.
        val maximum = (scroller.getContainerHeight() - scroller.viewPort.getContentHeight()).coerceAtLeast(0f)
        if (maximum <= 0f) return
        val viewportTop = scroller.viewPort.getContentY()
        val viewportBottom = viewportTop + scroller.viewPort.getContentHeight()
        val currentPixels = scroller.verticalScroller.getNormalizedValue() * maximum
        val targetTop = target.getContentY()
        val targetBottom = target.getContentY() + target.getContentHeight()
        // Scrolls by only as much as needed. With container 500 and viewport 200 the maximum is
        // 300; take a viewport from y 100 to 300 at normalized 0.5, so 150 pixels. A target from
        // 350 to 380 is below, giving 150 + 80 = 230, or about 0.767; a target whose top is 60 is
        // above, giving 150 - 40 = 110.
        val nextPixels = when {
            targetTop < viewportTop -> currentPixels + targetTop - viewportTop
            targetBottom > viewportBottom -> currentPixels + targetBottom - viewportBottom
            else -> currentPixels
        }
        // Dividing by maximum converts back to the normalized scale, and the 0..1 clamp keeps a
        // target near either end from pushing the value out of range.
        scroller.verticalScroller.setNormalizedValue((nextPixels / maximum).coerceIn(0f, 1f))
    }

    companion object {
        /**
         * These match GLFW's key and modifier codes, which Minecraft's input handling uses:
         * Escape, Control, Space, C and V.
         */
        private const val KEY_ESCAPE = 256
        private const val MODIFIER_CONTROL = 2
        private const val KEY_SPACE = 32
        private const val KEY_C = 67
        private const val KEY_V = 86
        /**
         * Key for both registries and for the action's model binding: the entity type with
         * location dbe:default.
         */
        private val MODEL = ModelIndex("entity", ResourceLocation.fromNamespaceAndPath("dbe", "default"))
    }
}
