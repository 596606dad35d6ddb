/*
 * Builds and keeps current the animation editor's preview-settings inspector, and holds the state
 * that inspector needs. AnimationEditorViews supplies the session document and the inspector
 * container. syncPreviewInspector turns the document's preview settings into a signature string
 * and rebuilds the container only when that string differs from the last one stored. Each
 * generated button writes to the document, clears the stored signature and calls
 * syncInspectorProjection, so the next rebuild cannot be skipped. The playback speed field writes
 * typed values straight into the document, guarded by a flag while the editor sets its text
 * itself.
 */
package cn.velvatec.ui.animation_editor

import cn.velvatec.action.editor.blueprint.ActionNotifyGraphDraftOwner
import cn.velvatec.tools.editor.SparkEditor
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField
import java.util.Locale
import kotlin.math.abs
import net.minecraft.network.chat.Component

internal class AnimationEditor @JvmOverloads constructor(
    initialGraph: BlueprintGraph? = null
) : SparkEditor(), ActionNotifyGraphDraftOwner {

    /**
     * The views object is created during construction with this editor and the configured preview
     * duration, so view.session and view.inspectorContent are ready before any inspector build
     * runs.
     */
    private val view = AnimationEditorViews(
        editor = this,
        duration = AnimationEditorConfig.previewDuration,
        initialGraph = initialGraph
    )
    /**
     * Compared by identity in ownsLegacyOwner and openProjectedContextMenu, and returned by
     * editorOwner.
     */
    private val legacyOwner: AnimationEditorScreen? = null

    /**
     * Last signature built by syncPreviewInspector; null means the next call must rebuild, which
     * is why every button handler resets it.
     */
    private var inspectorProjectionSignature: String? = null
    /**
     * Only set to true here, by markTransientChildTransition.
     */
    private var childEditorTransitionPending = false
    /**
     * Read only through ownedSessionCloseCountForFixture.
     */
    private var ownedSessionCloseCount = 0
    private val navigatorContextMenu = AnimationEditorTypedContextMenuElement(labelProvider = ::aeText)

    /**
     * True only while syncPreviewInspector assigns the field text, so the validator does not echo
     * the formatted value back into the document.
     */
    private var syncingPreviewPlaybackSpeed = false
    /**
     * A single field instance is reused across rebuilds: clearAllChildren detaches it and the
     * rebuild adds it again, so its validator is attached once.
     */
    private val previewPlaybackSpeedField = TextField().apply {
        setId("animation-editor-preview-speed-field")
        addClass("label-no-wrap")
        setOverflowVisible(false)
        layout { it.widthPercent(100.0f) }
        leftAlignEditorText(this)
        // Runs on text edits and writes to the document without rebuilding the inspector; because
        // playbackSpeed is part of the signature, the next sync will rebuild.
        editableUI().textEditor.addTextValidator {
            if (syncingPreviewPlaybackSpeed) {
                return@addTextValidator
            }
            // Accepts an optional leading x or X around spaces, for example " x1.5 " becomes 1.5
            // and "-2" becomes 0; non-numeric text, NaN and infinity yield null.
            val value = it.trim()
                .removePrefix("x")
                .removePrefix("X")
                .trim()
                .toFloatOrNull()
                ?.takeIf(Float::isFinite)
                ?.coerceAtLeast(0.0f)
            // Invalid text leaves the document's speed unchanged rather than resetting it.
            if (value != null) {
                view.session.document.playbackSpeed = value
            }
        }
    }

    // Rebuilds the preview settings inspector only when the preview state signature changes.
    private fun syncPreviewInspector(document: AnimationEditorDocument) {
        // Called before the signature check, so it runs on every sync even when the rebuild is
        // skipped.
        detachTypedDetailsOwners()
        // Concatenates each enum name, flag state and float value with separators, for example
        // "...|GRID=true;FLOOR=false;|0.0|1.0|false|1.0"; any change in one of them forces a full
        // rebuild.
        val signature = buildString {
            append("preview|")
            append(document.previewViewMode.name)
            append('|')
            append(document.previewCameraMode.name)
            append('|')
            append(document.previewProjection.name)
            append('|')
            append(document.previewCharacterMode.name)
            append('|')
            append(document.previewLodMode.name)
            append('|')
            append(document.hasDefaultPreviewCamera)
            append('|')
            // Iterates every show flag so that toggling any one of them alters the signature.
            AnimationEditorPreviewShowFlag.entries.forEach { flag ->
                append(flag.name)
                append('=')
                append(document.isPreviewShowFlagEnabled(flag))
                append(';')
            }
            append('|')
            append(document.previewFloorOffset)
            append('|')
            append(document.previewCameraSpeed)
            append('|')
            append(document.previewTurnTable)
            append('|')
            append(document.playbackSpeed)
        }
        if (signature == inspectorProjectionSignature) {
            return
        }
        inspectorProjectionSignature = signature
        // Removes all previous controls, including the shared speed field, before re-adding them
        // in a fixed order.
        view.inspectorContent.clearAllChildren()

        view.inspectorContent.addChild(
            previewSectionLabel(
                "animation-editor-preview-view-label",
                aeText("preview_settings.view")
            )
        )
        // One button per view mode; the one equal to the document's current mode gets the selected
        // class.
        AnimationEditorPreviewViewMode.entries.forEach { mode ->
            view.inspectorContent.addChild(
                previewControlButton(
                    "animation-editor-preview-view-${mode.name.lowercase()}",
                    mode.label,
                    selected = mode == document.previewViewMode
                ) {
                    document.previewViewMode = mode
                    inspectorProjectionSignature = null
                    syncInspectorProjection(document)
                }
            )
        }

        view.inspectorContent.addChild(
            previewSectionLabel(
                "animation-editor-preview-character-lod-label",
                aeText("preview_settings.character_lod")
            )
        )
        AnimationEditorPreviewCharacterMode.entries.forEach { mode ->
            view.inspectorContent.addChild(
                previewControlButton(
                    "animation-editor-preview-character-${mode.name.lowercase()}",
                    mode.label,
                    selected = mode == document.previewCharacterMode
                ) {
                    document.previewCharacterMode = mode
                    inspectorProjectionSignature = null
                    syncInspectorProjection(document)
                }
            )
        }
        AnimationEditorPreviewLodMode.entries.forEach { mode ->
            view.inspectorContent.addChild(
                previewControlButton(
                    "animation-editor-preview-lod-${mode.name.lowercase()}",
                    mode.label,
                    selected = mode == document.previewLodMode
                ) {
                    document.previewLodMode = mode
                    inspectorProjectionSignature = null
                    syncInspectorProjection(document)
                }
            )
        }

        view.inspectorContent.addChild(
            previewSectionLabel(
                "animation-editor-preview-camera-label",
                aeText("preview_settings.camera")
            )
        )
        AnimationEditorPreviewCameraMode.entries.forEach { mode ->
            view.inspectorContent.addChild(
                previewControlButton(
                    "animation-editor-preview-camera-mode-${mode.name.lowercase()}",
                    mode.label,
                    selected = mode == document.previewCameraMode
                ) {
                    // setPreviewCameraMode reports whether the mode was applied; when it was not,
                    // the status asks the user to pick an orbit bone instead of naming the mode.
                    val changed = document.setPreviewCameraMode(mode)
                    refreshStatus(
                        if (changed) {
                            aeText("status.camera_mode", mode.label)
                        } else {
                            aeText("status.camera.select_orbit_bone")
                        }
                    )
                    inspectorProjectionSignature = null
                    syncInspectorProjection(document)
                }
            )
        }
        AnimationEditorPreviewProjection.entries.forEach { projection ->
            view.inspectorContent.addChild(
                previewControlButton(
                    "animation-editor-preview-projection-${projection.name.lowercase()}",
                    projection.label,
                    selected = projection == document.previewProjection
                ) {
                    document.previewProjection = projection
                    inspectorProjectionSignature = null
                    syncInspectorProjection(document)
                }
            )
        }
        // The save, jump and clear camera buttons use the boolean result of the document call to
        // choose a success or a failure status message, then rebuild in either case.
        view.inspectorContent.addChild(
            previewControlButton(
                "animation-editor-preview-camera-save",
                aeText("viewport.menu.save_cam")
            ) {
                refreshStatus(
                    if (document.savePreviewCameraAsDefault()) {
                        aeText("status.camera.saved")
                    } else {
                        aeText("status.camera.select_orbit_bone")
                    }
                )
                inspectorProjectionSignature = null
                syncInspectorProjection(document)
            }
        )
        view.inspectorContent.addChild(
            previewControlButton(
                "animation-editor-preview-camera-jump",
                aeText("viewport.menu.jump_cam")
            ) {
                refreshStatus(
                    if (document.jumpToDefaultPreviewCamera()) {
                        aeText("status.camera.jumped")
                    } else {
                        aeText("status.camera.none")
                    }
                )
                inspectorProjectionSignature = null
                syncInspectorProjection(document)
            }
        )
        view.inspectorContent.addChild(
            previewControlButton(
                "animation-editor-preview-camera-clear",
                aeText("viewport.menu.clear_cam")
            ) {
                refreshStatus(
                    if (document.clearDefaultPreviewCamera()) {
                        aeText("status.camera.cleared")
                    } else {
                        aeText("status.camera.none")
                    }
                )
                inspectorProjectionSignature = null
                syncInspectorProjection(document)
            }
        )

        view.inspectorContent.addChild(
            previewSectionLabel(
                "animation-editor-preview-show-label",
                aeText("preview_settings.show")
            )
        )
        AnimationEditorPreviewShowFlag.entries.forEach { flag ->
            view.inspectorContent.addChild(
                previewControlButton(
                    "animation-editor-preview-show-${flag.name.lowercase()}",
                    flag.label,
                    selected = document.isPreviewShowFlagEnabled(flag)
                ) {
                    // Toggling flips the flag, and the rebuild re-reads isPreviewShowFlagEnabled
                    // to set the button's selected class.
                    document.togglePreviewShowFlag(flag)
                    inspectorProjectionSignature = null
                    syncInspectorProjection(document)
                }
            )
        }

        view.inspectorContent.addChild(
            previewSectionLabel(
                "animation-editor-preview-scene-label",
                aeText("preview_settings.scene")
            )
        )
        view.inspectorContent.addChild(
            previewControlButton(
                "animation-editor-preview-floor-down",
                aeText("preview_settings.floor_down")
            ) {
                // The floor buttons step by 0.1 in either direction or reset to zero; any clamping
                // is left to the document's nudge method.
                document.nudgePreviewFloorOffset(-0.1f)
                inspectorProjectionSignature = null
                syncInspectorProjection(document)
            }
        )
        view.inspectorContent.addChild(
            previewControlButton(
                "animation-editor-preview-floor-zero",
                aeText("preview_settings.floor_zero")
            ) {
                document.previewFloorOffset = 0.0f
                inspectorProjectionSignature = null
                syncInspectorProjection(document)
            }
        )
        view.inspectorContent.addChild(
            previewControlButton(
                "animation-editor-preview-floor-up",
                aeText("preview_settings.floor_up")
            ) {
                document.nudgePreviewFloorOffset(0.1f)
                inspectorProjectionSignature = null
                syncInspectorProjection(document)
            }
        )
        view.inspectorContent.addChild(
            previewControlButton(
                "animation-editor-preview-camera-down",
                aeText("preview_settings.cam_down")
            ) {
                document.nudgePreviewCameraSpeed(-0.1f)
                inspectorProjectionSignature = null
                syncInspectorProjection(document)
            }
        )
        // The middle camera-speed button shows the current speed, for example 1.25 renders as
        // "x1.25", and clicking it resets the speed to 1.
        view.inspectorContent.addChild(
            previewControlButton(
                "animation-editor-preview-camera-reset",
                "x${formatPreviewFloat(document.previewCameraSpeed)}"
            ) {
                document.previewCameraSpeed = 1.0f
                inspectorProjectionSignature = null
                syncInspectorProjection(document)
            }
        )
        view.inspectorContent.addChild(
            previewControlButton(
                "animation-editor-preview-camera-up",
                aeText("preview_settings.cam_up")
            ) {
                document.nudgePreviewCameraSpeed(0.1f)
                inspectorProjectionSignature = null
                syncInspectorProjection(document)
            }
        )
        // Label and selection both follow previewTurnTable, with AnimationEditorI18n.onOff
        // supplying the on or off word.
        view.inspectorContent.addChild(
            previewControlButton(
                "animation-editor-preview-turntable",
                aeText("viewport.menu.turn", AnimationEditorI18n.onOff(document.previewTurnTable)),
                selected = document.previewTurnTable
            ) {
                document.togglePreviewTurnTable()
                inspectorProjectionSignature = null
                syncInspectorProjection(document)
            }
        )

        view.inspectorContent.addChild(
            previewSectionLabel(
                "animation-editor-preview-speed-label",
                aeText("preview_settings.playback_speed")
            )
        )
        // Suppress the field's validator while the text is set programmatically.
        syncingPreviewPlaybackSpeed = true
        try {
            previewPlaybackSpeedField.setText("x${formatPreviewFloat(document.playbackSpeed)}", false)
        } finally {
            syncingPreviewPlaybackSpeed = false
        }
        view.inspectorContent.addChild(previewPlaybackSpeedField)
        // Preset buttons; ids replace the dot, so 0.25 becomes
        // "animation-editor-preview-speed-0-25", while the label keeps Float.toString, so 10 shows
        // as "x10.0".
        listOf(0.1f, 0.25f, 0.5f, 0.75f, 1.0f, 2.0f, 5.0f, 10.0f).forEach { speed ->
            view.inspectorContent.addChild(
                previewControlButton(
                    "animation-editor-preview-speed-${speed.toString().replace('.', '-')}",
                    "x$speed",
                    selected = abs(document.playbackSpeed - speed) < 0.0001f
                ) {
                    document.playbackSpeed = speed
                    inspectorProjectionSignature = null
                    syncInspectorProjection(document)
                }
            )
        }
    }

    /**
     * Muted, left-aligned heading placed above each group of controls.
     */
    private fun previewSectionLabel(
        id: String,
        text: String
    ): Label {
        return Label().apply {
            setId(id)
            addClass("animation-editor-inspector-muted")
            leftAlignEditorText(this)
            setText(Component.literal(text))
        }
    }

    /**
     * Every inspector control is a full-width button 16 units tall; selected adds the selected
     * class, and the click callback ignores the event argument.
     */
    private fun previewControlButton(
        id: String,
        text: String,
        selected: Boolean = false,
        click: () -> Unit
    ): Button {
        return Button().apply {
            setId(id)
            addClass("animation-editor-inspector-control")
            if (selected) {
                addClass("selected")
            }
            layout {
                it.widthPercent(100F)
                it.height(16F)
            }
            setOverflowVisible(false)
            leftAlignEditorText(this)
            setText(Component.literal(text))
            setOnClick { _ -> click() }
        }
    }

    /**
     * Formats with Locale.ROOT so the decimal separator is always a dot, which the trimming relies
     * on: 2.0 becomes "2.000", then "2.", then "2", and 1.5 becomes "1.5".
     */
    private fun formatPreviewFloat(value: Float): String {
        return String.format(Locale.ROOT, "%.3f", value)
            .trimEnd('0')
            .trimEnd('.')
            .ifBlank { "0" }
    }

    /**
     * Identity comparison, so an equal but distinct screen instance does not count as the owner.
     */
    internal fun ownsLegacyOwner(owner: AnimationEditorScreen): Boolean {
        return legacyOwner === owner
    }

    internal fun ownedSessionCloseCountForFixture(): Int {
        return ownedSessionCloseCount
    }

    internal fun editorOwner(): AnimationEditorScreen? {
        return legacyOwner
    }

    internal fun markTransientChildTransition() {
        childEditorTransitionPending = true
    }

    /**
     * Opens the menu in the navigator context menu element only for the matching owner instance
     * and returns whether it did so; a different owner leaves the menu closed and gets false.
     */
    internal fun openProjectedContextMenu(
        owner: AnimationEditorScreen,
        menu: ContextMenu
    ): Boolean {
        if (legacyOwner !== owner) {
            return false
        }
        navigatorContextMenu.open(menu)
        return true
    }
}
