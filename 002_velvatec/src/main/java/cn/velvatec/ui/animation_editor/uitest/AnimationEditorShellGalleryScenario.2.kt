package cn.velvatec.ui.animation_editor.uitest

import cn.velvatec.action.authoring.ActionRenamer
import cn.velvatec.action.notifications.asset.NotificationLibraryAsset
import cn.velvatec.action.notifications.registry.ActionEntryKind
import cn.velvatec.action.notifications.window.ActionWindowTypeDefinition
import cn.velvatec.action.storage.ActionAssetStorage
import cn.velvatec.animation.asset.AnimationClip
import cn.velvatec.animation.asset.AnimationClipSet
import cn.velvatec.animation.asset.AnimationLoop
import cn.velvatec.model.ModelIndex
import cn.velvatec.model.origin.ModelOrigin
import cn.velvatec.model.origin.ModelOriginBone
import cn.velvatec.tags.asset.GameplayTagDefinition
import cn.velvatec.tags.asset.GameplayTagLibraryAsset
import cn.velvatec.tools.storage.notification.NotificationLibraryStorage
import cn.velvatec.tools.storage.pack.LocalPackStorageRegistry
import cn.velvatec.tools.storage.tag.GameplayTagAssetStorage
import cn.velvatec.ui.animation_editor.AnimationEditorScreen
import cn.velvatec.ui.animation_editor.document.AnimationEditorNodeType
import cn.velvatec.ui.animation_editor.document.AnimationEditorNotifyNode
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.TestContext
import com.lowdragmc.lowdraglib2.uitest.UIScenario
import java.nio.file.Path
import java.util.Locale
import java.util.UUID
import kotlin.math.abs
import net.minecraft.client.gui.screens.Screen
import net.minecraft.world.phys.Vec3

@LDLRegisterClient(
    registry = "ldlib2:ui_scenario",
    name = "animation_editor_shell_gallery",
    group = "spark",
    environment = RegistrationEnvironment.DEV_ONLY,
)
class AnimationEditorShellGalleryScenario : UIScenario {
    /**
     * Previous registry entries and the local pack root property are captured so they can be
     * restored after the scenario; fixturePrepared marks that capture as done.
     */
    private var previousAnimationSet: AnimationClipSet? = null
    private var previousModel: ModelOrigin? = null
    private var previousLocalPackRoot: String? = null
    private var fixturePrepared = false
    private val editableNotificationFixtureId = "uitest-editable-notification"
    private lateinit var defaultNotification: ActionWindowTypeDefinition
    private lateinit var fixtureActionStorage: ActionAssetStorage
    private lateinit var fixtureAnimationSet: AnimationClipSet
    private lateinit var documentHost: AnimationEditorScreen
    private lateinit var pointerNodeGuid: UUID
    private var pointerNodeStartTime = 0f
    private var renamed = false

    private fun fixtureAnimation(duration: Float) =
        AnimationClip(AnimationLoop.ONCE, duration, linkedMapOf(), linkedMapOf())

    private fun fixtureModel() = ModelOrigin(
        textureWidth = 16,
        textureHeight = 16,
        bones = linkedMapOf(
            "root" to fixtureBone("root", null),
            "head" to fixtureBone("head", "root"),
            "hat" to fixtureBone("hat", "head"),
        ),
    )

    private fun fixtureBone(name: String, parent: String?) = ModelOriginBone(
        name = name,
        parent = parent,
        origin = Vec3.ZERO,
        rotation = Vec3.ZERO,
        linkedMapOf(),
        emptyList(),
    )

    /**
     * Replaces all nodes and track names on the screen's document with a fixed set; name-based
     * UUIDs keep node guids the same across runs.
     */
    private fun installLegacyParityFixture(screen: AnimationEditorScreen) {
        val document = screen.document
        document.nodes.clear()
        document.trackNames.apply {
            clear()
            addAll(listOf("Movement", "Combat", "Effects", "Audio"))
        }
        // Eighteen nodes cycle through four tracks; every fourth is a NOTIFY_STATE lasting 0.45s,
        // the rest last one frame at 30 fps, and start times step by 0.18s, so Event 18 starts at
        // 3.06s.
        repeat(18) { index ->
            document.nodes.add(
                AnimationEditorNotifyNode(
                    guid = UUID.nameUUIDFromBytes("legacy-animation-node-$index".toByteArray()),
                    name = "Event ${index + 1}",
                    type = if (index % 4 == 0) AnimationEditorNodeType.NOTIFY_STATE else AnimationEditorNodeType.NOTIFY,
                    track = index % 4,
                    startTime = index * 0.18f,
                    duration = if (index % 4 == 0) 0.45f else 1f / 30f,
                    notificationId = if (index % 2 == 0) "spark:uitest_notify" else "",
                )
            )
        }
        // Two sync markers share track 0 at 2.5s with zero duration, so the timeline holds
        // overlapping markers at the same instant.
        listOf("LeftFoot", "RightFoot").forEachIndexed { index, name ->
            document.nodes.add(
                AnimationEditorNotifyNode(
                    guid = UUID.nameUUIDFromBytes("dense-sync-marker-$index".toByteArray()),
                    name = name,
                    type = AnimationEditorNodeType.SYNC_MARKER,
                    track = 0,
                    startTime = 2.5f,
                    duration = 0f,
                )
            )
        }
        // The scrub time and the 0..4s view window cover every node start time, the last at 3.06s,
        // and both markers.
        document.scrubTime = 0.8f
        document.viewStart = 0f
        document.viewEnd = 4f
    }

    companion object {
        /**
         * MODEL is read by the screen factory before any assignment within this class, so it must
         * be set beforehand or lateinit access throws.
         */
        private lateinit var MODEL: ModelIndex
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
                namespace = "default",
                definitions = listOf(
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
            // The notification draft is built from defaultNotification, so that property must be
            // initialised before this factory runs, or lateinit access throws.
            createDraft(
                editableNotificationFixtureId,
                NotificationLibraryAsset(
                    name = "UI Test Window",
                    entryType = ActionEntryKind.WINDOW,
                    subtypeId = defaultNotification.id,
                    duration = defaultNotification.defaultDuration,
                    parameters = defaultNotification.defaultParameters(),
                ),
            ).getOrThrow()
            // A failed commit stops the scenario here instead of letting later steps run against a
            // LocalPack without the notification.
            check(commit(editableNotificationFixtureId).ok) {
                "Editable Notification fixture must commit into the temporary LocalPack"
            }
        }
        fixtureAnimationSet = AnimationClipSet(linkedMapOf())
        AnimationClipSet.ORIGINS[MODEL] = fixtureAnimationSet
        ModelOrigin.ORIGINS.remove(MODEL)

        AnimationEditorScreen(CaptureParentScreen(), MODEL).also { screen ->
            documentHost = screen
            // The fixture is installed before the shell is created, so the shell is built over the
            // prepared document.
            installLegacyParityFixture(screen)
        }.createTypedTimelineShell()
    }

    /**
     * Row ids lowercase the id with Locale.ROOT and replace each non-letter, non-digit character
     * with '-', so "UI Test:1" becomes "animation-editor-notification-ui-test-1".
     */
    private fun notificationNavigatorRowId(notificationId: String): String =
        "animation-editor-notification-" + notificationId.lowercase(Locale.ROOT).map { character ->
            if (character.isLetterOrDigit()) character else '-'
        }.joinToString("")

    /**
     * Scrolls the scroller vertically just enough to bring the target fully into view; a target
     * already inside the viewport leaves the scroll position unchanged.
     */
    private fun revealInScroller(scroller: ScrollerView, target: UIElement) {
        val maxScroll =
            (scroller.containerHeight - scroller.viewPort.contentHeight).coerceAtLeast(0f)
        // Content that fits the viewport has nothing to scroll, and returning here also avoids
        // dividing by zero below.
        if (maxScroll <= 0f) return
        val viewportTop = scroller.viewPort.contentY
        val viewportBottom = viewportTop + scroller.viewPort.contentHeight
        // The scroller's normalized value from 0 to 1 maps linearly onto 0..maxScroll pixels, so
        // 0.5 with maxScroll 200 is 100 pixels scrolled.
        val currentPixels = scroller.verticalScroller.normalizedValue * maxScroll
        val targetPixels =
            when {
                // Above the viewport: scroll up by the gap, e.g. current 100, target at 40,
                // viewport top 60 gives 80.
                target.contentY < viewportTop -> currentPixels + target.contentY - viewportTop
                // Below the viewport: scroll down until the target's bottom edge lines up with the
                // viewport bottom.
                target.contentY + target.contentHeight > viewportBottom ->
                    currentPixels + target.contentY + target.contentHeight - viewportBottom
                else -> currentPixels
            }
        // Clamped because a target outside the scrollable range would otherwise produce a value
        // below 0 or above 1.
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
     * Records that a rename was requested; returning null reports no error.
     */
    private fun renameCallback(): (String) -> String? = {
        renamed = true
        null
    }

    private fun parentOf(): (UIElement) -> UIElement? = { it.parent }

    // Reports the rename error message for a probe rename, or null when the name is accepted.
    private fun renameProbeValidator(): (String) -> String? = { next ->
        ActionRenamer.rename("default", "rename_probe", next).exceptionOrNull()?.message
    }

    /**
     * Accepts every pair of values without returning an error.
     */
    private fun acceptAnyValidator(): (String, String) -> String? = { _, _ -> null }
}
