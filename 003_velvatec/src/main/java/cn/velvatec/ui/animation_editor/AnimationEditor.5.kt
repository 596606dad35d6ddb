package cn.velvatec.ui.animation_editor

import cn.velvatec.action.editor.blueprint.ActionNotifyGraphDraftOwner
import cn.velvatec.ui.animation_editor.document.AnimationEditorDocument
import cn.velvatec.ui.animation_editor.document.AnimationEditorPreviewCameraMode
import cn.velvatec.ui.animation_editor.document.AnimationEditorPreviewCharacterMode
import cn.velvatec.ui.animation_editor.document.AnimationEditorPreviewLodMode
import cn.velvatec.ui.animation_editor.document.AnimationEditorPreviewProjection
import cn.velvatec.ui.animation_editor.document.AnimationEditorPreviewShowFlag
import cn.velvatec.ui.animation_editor.document.AnimationEditorPreviewViewMode
import cn.velvatec.ui.animation_editor.menu.AnimationEditorTypedContextMenuElement
import cn.velvatec.ui.animation_editor.shared.AnimationEditorI18n
import cn.velvatec.ui.animation_editor.shared.ContextMenu
import cn.velvatec.ui.animation_editor.shared.aeText
import cn.velvatec.ui.animation_editor.shared.leftAlignEditorText
import cn.velvatec.ui.editor.SparkEditor
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField
import java.util.Locale
import kotlin.math.abs
import net.minecraft.network.chat.Component

/**
 * Animation editor. Rebuilds the preview settings panel in the inspector when the
 * preview state changes, with small helpers that build its labels, buttons and float text.
 */
class AnimationEditor(private val legacyOwner: AnimationEditorScreen? = null) : SparkEditor(), ActionNotifyGraphDraftOwner {

    private val view = AnimationEditorViews()
    private var syncingPreviewPlaybackSpeed = false
    private val previewPlaybackSpeedField = TextField().apply {
        setId("animation-editor-preview-speed-field")
        addClass("animation-editor-inspector-control")
        layout { layout -> layout.widthPercent(100f).height(16f) }
        // Skipped while the panel writes the current speed into the field. Otherwise that write
        // would be parsed back and set on the document during a rebuild.
        setOnValueChanged { value: String ->
            if (syncingPreviewPlaybackSpeed) return@setOnValueChanged
            // Text that does not parse as a float is ignored, and the document keeps its speed.
            // The panel itself shows the speed as "x1.5", which this parse rejects, so only plain
            // numbers typed by the user take effect.
            value.toFloatOrNull()?.let { speed ->
                legacyOwner?.document?.let { document ->
                    document.playbackSpeed = speed
                    inspectorProjectionSignature = null
                    syncInspectorProjection(document)
                }
            }
        }
    }
    private var navigatorRowsSignature: String? = null
    private var inspectorProjectionSignature: String? = null
    private var childEditorTransitionPending = false
    private var ownedSessionCloseCount = 0
    private val navigatorContextMenu = AnimationEditorTypedContextMenuElement()

    private fun syncPreviewInspector(document: AnimationEditorDocument) {
        // Runs before the early return, so detaching happens on every sync, even when the controls
        // are kept.
        detachTypedDetailsOwners()
        // The signature lists every document value the panel shows. A value shown below but left
        // out of it will not update on screen, because an equal signature keeps the old controls.
        val signature = buildString {
            append("preview|").append(document.previewViewMode.name)
                .append('|').append(document.previewCameraMode.name)
                .append('|').append(document.previewProjection.name)
                .append('|').append(document.previewCharacterMode.name)
                .append('|').append(document.previewLodMode.name)
                .append('|').append(document.hasDefaultPreviewCamera)
                .append('|')
            AnimationEditorPreviewShowFlag.entries.forEach { flag ->
                append(flag.name).append('=').append(document.isPreviewShowFlagEnabled(flag)).append(';')
            }
            append('|').append(document.previewFloorOffset)
            append('|').append(document.previewCameraSpeed)
            append('|').append(document.previewTurnTable)
            append('|').append(document.playbackSpeed)
        }
        // Nothing the panel shows has changed, so keep the current controls.
        if (signature == inspectorProjectionSignature) {
            return
        }
        // Record the signature before rebuilding, so a sync reached from inside the rebuild sees
        // the panel as current and returns early.
        inspectorProjectionSignature = signature
        view.inspectorContent.clearAllChildren()
        view.inspectorContent.addChild(previewSectionLabel("animation-editor-preview-view-label", aeText("preview_settings.view")))
        AnimationEditorPreviewViewMode.entries.forEach { mode ->
            view.inspectorContent.addChild(previewControlButton("animation-editor-preview-view-${mode.name.lowercase(Locale.ROOT)}", mode.label, mode == document.previewViewMode) {
                document.previewViewMode = mode
                // Clearing the signature makes the next sync rebuild even if the signature still
                // matches, so each click refreshes the selected styling. Every handler below
                // follows the same steps.
                inspectorProjectionSignature = null
                syncInspectorProjection(document)
            })
        }

        view.inspectorContent.addChild(previewSectionLabel("animation-editor-preview-character-lod-label", aeText("preview_settings.character_lod")))
        AnimationEditorPreviewCharacterMode.entries.forEach { mode ->
            view.inspectorContent.addChild(previewControlButton("animation-editor-preview-character-${mode.name.lowercase(Locale.ROOT)}", mode.label, mode == document.previewCharacterMode) {
                document.previewCharacterMode = mode
                inspectorProjectionSignature = null
                syncInspectorProjection(document)
            })
        }
        AnimationEditorPreviewLodMode.entries.forEach { mode ->
            view.inspectorContent.addChild(previewControlButton("animation-editor-preview-lod-${mode.name.lowercase(Locale.ROOT)}", mode.label, mode == document.previewLodMode) {
                document.previewLodMode = mode
                inspectorProjectionSignature = null
                syncInspectorProjection(document)
            })
        }

        view.inspectorContent.addChild(previewSectionLabel("animation-editor-preview-camera-label", aeText("preview_settings.camera")))
        AnimationEditorPreviewCameraMode.entries.forEach { mode ->
            view.inspectorContent.addChild(previewControlButton("animation-editor-preview-camera-mode-${mode.name.lowercase(Locale.ROOT)}", mode.label, mode == document.previewCameraMode) {
                // Setting the camera mode can fail. In that case the status asks for an orbit
                // bone, and the panel is still rebuilt so the selected button matches what the
                // document kept.
                val activated = document.setPreviewCameraMode(mode)
                refreshStatus(if (activated) aeText("status.camera_mode", mode.label) else aeText("status.camera.select_orbit_bone"))
                inspectorProjectionSignature = null
                syncInspectorProjection(document)
            })
        }
        AnimationEditorPreviewProjection.entries.forEach { projection ->
            view.inspectorContent.addChild(previewControlButton("animation-editor-preview-projection-${projection.name.lowercase(Locale.ROOT)}", projection.label, projection == document.previewProjection) {
                document.previewProjection = projection
                inspectorProjectionSignature = null
                syncInspectorProjection(document)
            })
        }
        view.inspectorContent.addChild(previewControlButton("animation-editor-preview-camera-save", aeText("viewport.menu.save_cam")) {
            val saved = document.savePreviewCameraAsDefault()
            refreshStatus(if (saved) aeText("status.camera.saved") else aeText("status.camera.select_orbit_bone"))
            inspectorProjectionSignature = null
            syncInspectorProjection(document)
        })
        view.inspectorContent.addChild(previewControlButton("animation-editor-preview-camera-jump", aeText("viewport.menu.jump_cam")) {
            val jumped = document.jumpToDefaultPreviewCamera()
            refreshStatus(if (jumped) aeText("status.camera.jumped") else aeText("status.camera.none"))
            inspectorProjectionSignature = null
            syncInspectorProjection(document)
        })
        view.inspectorContent.addChild(previewControlButton("animation-editor-preview-camera-clear", aeText("viewport.menu.clear_cam")) {
            val cleared = document.clearDefaultPreviewCamera()
            refreshStatus(if (cleared) aeText("status.camera.cleared") else aeText("status.camera.none"))
            inspectorProjectionSignature = null
            syncInspectorProjection(document)
        })

        view.inspectorContent.addChild(previewSectionLabel("animation-editor-preview-show-label", aeText("preview_settings.show")))
        AnimationEditorPreviewShowFlag.entries.forEach { flag ->
            view.inspectorContent.addChild(previewControlButton("animation-editor-preview-show-${flag.name.lowercase(Locale.ROOT)}", flag.label, document.isPreviewShowFlagEnabled(flag)) {
                document.togglePreviewShowFlag(flag)
                inspectorProjectionSignature = null
                syncInspectorProjection(document)
            })
        }

        view.inspectorContent.addChild(previewSectionLabel("animation-editor-preview-scene-label", aeText("preview_settings.scene")))
        view.inspectorContent.addChild(previewControlButton("animation-editor-preview-floor-down", aeText("preview_settings.floor_down")) {
            document.nudgePreviewFloorOffset(-0.1f)
            inspectorProjectionSignature = null
            syncInspectorProjection(document)
        })
        view.inspectorContent.addChild(previewControlButton("animation-editor-preview-floor-zero", aeText("preview_settings.floor_zero")) {
            document.previewFloorOffset = 0f
            inspectorProjectionSignature = null
            syncInspectorProjection(document)
        })
        view.inspectorContent.addChild(previewControlButton("animation-editor-preview-floor-up", aeText("preview_settings.floor_up")) {
            document.nudgePreviewFloorOffset(0.1f)
            inspectorProjectionSignature = null
            syncInspectorProjection(document)
        })
        view.inspectorContent.addChild(previewControlButton("animation-editor-preview-camera-down", aeText("preview_settings.cam_down")) {
            document.nudgePreviewCameraSpeed(-0.1f)
            inspectorProjectionSignature = null
            syncInspectorProjection(document)
        })
        // The middle camera button shows the current camera speed and resets it to 1.0 on click.
        view.inspectorContent.addChild(previewControlButton("animation-editor-preview-camera-reset", "x${formatPreviewFloat(document.previewCameraSpeed)}") {
            document.previewCameraSpeed = 1.0f
            inspectorProjectionSignature = null
            syncInspectorProjection(document)
        })
        view.inspectorContent.addChild(previewControlButton("animation-editor-preview-camera-up", aeText("preview_settings.cam_up")) {
            document.nudgePreviewCameraSpeed(0.1f)
            inspectorProjectionSignature = null
            syncInspectorProjection(document)
        })
        view.inspectorContent.addChild(previewControlButton("animation-editor-preview-turntable", aeText("viewport.menu.turn", AnimationEditorI18n.onOff(document.previewTurnTable)), document.previewTurnTable) {
            document.togglePreviewTurnTable()
            inspectorProjectionSignature = null
            syncInspectorProjection(document)
        })

        view.inspectorContent.addChild(previewSectionLabel("animation-editor-preview-speed-label", aeText("preview_settings.playback_speed")))
        // Keeps the field's change listener from writing the shown value back to the document.
        syncingPreviewPlaybackSpeed = true;
        try {
            // Written with the "x" prefix to match the preset buttons. The finally block resets
            // the flag even if setText throws, so later user edits are not ignored.
            previewPlaybackSpeedField.setText("x" + formatPreviewFloat(document.playbackSpeed), false)
        } finally {
            syncingPreviewPlaybackSpeed = false
        }
        // The same field instance is added again on every rebuild. It survives clearAllChildren,
        // so its listener and id stay stable.
        view.inspectorContent.addChild(previewPlaybackSpeedField)
        // Each preset's id swaps the point for a dash, so 0.25 gives
        // "animation-editor-preview-speed-0-25". A preset is marked selected when the document
        // speed is within 0.0001 of it, so a speed typed or stored as 0.2500001 still highlights
        // it.
        listOf(0.1f, 0.25f, 0.5f, 0.75f, 1.0f, 2.0f, 5.0f, 10.0f).forEach { speed ->
            view.inspectorContent.addChild(previewControlButton("animation-editor-preview-speed-${speed.toString().replace('.', '-')}", "x$speed", abs(document.playbackSpeed - speed) < 0.0001f) {
                document.playbackSpeed = speed
                inspectorProjectionSignature = null
                syncInspectorProjection(document)
            })
        }
    }

    private fun previewSectionLabel(id: String, text: String): Label {
        return Label().apply {
            setId(id)
            addClass("animation-editor-inspector-muted")
            leftAlignEditorText(this)
            setText(Component.literal(text))
        }
    }

    /**
     * Buttons are fixed at 16 pixels high and full width, with overflow hidden. selected adds the
     * "selected" style class that marks the active option in a group.
     */
    private fun previewControlButton(id: String, text: String, selected: Boolean = false, click: () -> Unit): Button {
        return Button().apply {
            setId(id)
            addClass("animation-editor-inspector-control")
            if (selected) {
                addClass("selected")
            }
            layout { layout -> layout.widthPercent(100f).height(16f) }
            setOverflowVisible(false)
            leftAlignEditorText(this)
            setText(Component.literal(text))
            setOnClick { click() }
        }
    }

    /**
     * Prints three decimals, then strips trailing zeros and a bare point: 1.5 gives "1.500" then
     * "1.5", 2.0 gives "2.000" then "2", and 0.0 gives "0.000" then "0". Values under 0.0005 in
     * size round to zero and also come out as "0"; a small negative value can print as "-0".
     */
    private fun formatPreviewFloat(value: Float): String {
        return String.Companion.format(Locale.ROOT, "%.3f", value).trimEnd('0').trimEnd('.').ifBlank { "0" }
    }


    internal fun ownsLegacyOwner(owner: AnimationEditorScreen): Boolean {
        // Compared by identity, not equals, so only the exact screen instance counts as the owner.
        return legacyOwner === owner
    }

    internal fun markTransientChildTransition() {
        childEditorTransitionPending = true
    }

    internal fun openProjectedContextMenu(owner: AnimationEditorScreen, menu: ContextMenu): Boolean {
        // Only opens the menu for the screen this editor was built with. A false result tells the
        // caller the menu was not handled here.
        if (legacyOwner !== owner) return false
        navigatorContextMenu.open(menu)
        return true
    }

    internal fun editorOwner(): AnimationEditorScreen? = legacyOwner

    internal fun ownedSessionCloseCountForFixture(): Int = ownedSessionCloseCount

    /**
     * Does nothing without an owning screen and an open document. The navigator signature is
     * cleared only when the changed draft belongs to the active action, so only then are the
     * navigator rows rebuilt.
     */
    override fun onActionNotifyGraphDraftChanged(actionId: String, graphRef: String) {
        val owner = legacyOwner ?: return
        val document = owner.document ?: return
        owner.onActionNotifyGraphDraftChanged(actionId, graphRef)
        // Runs after the owner handles the change, so the dirty indicator reflects any edits that
        // handling made.
        view.dirtyStatus.setDisplay(document.dirty)
        if (document.activeActionId == actionId) {
            navigatorRowsSignature = null
        }
    }
}
