/*
 * Drives the animation editor's preview viewport. It keeps an orbit camera locally as yaw, pitch
 * and distance: left-dragging inside the stage rect turns the camera, and the wheel zooms it. tick
 * advances the document's playback by a fixed step and turns the camera while the turntable is on.
 * The viewport context menu reaches the document through the factory Host overrides. The default
 * camera moves the local orbit to the document and back as a Triple.
 */
package cn.velvatec.ui.animation_editor

import net.minecraft.client.gui.GuiGraphics
import kotlin.math.pow

/**
 * The preview viewport of the animation editor: the orbit camera the pointer turns and the wheel
 * zooms, the show flags and preview settings its menu changes, and the playback it advances each
 * tick. Drawing goes through the Host; the model itself is drawn by the host's renderer.
 */
internal class AnimationEditorViewportComponent(
    private val host: Host,
    private val showStatus: (String) -> Unit = {},
) : AnimationEditorComponent, AnimationEditorViewportContextMenuFactory.Host {

    /** What the viewport may reach in the editor: the document, the client and the text and panel helpers. */
    interface Host {
        val document: AnimationEditorDocument
        val viewportMinecraft: net.minecraft.client.Minecraft
        fun panel(graphics: GuiGraphics, rect: Rect)
        fun drawUiString(graphics: GuiGraphics, text: String, x: Int, y: Int, color: Int, shadow: Boolean)
        fun drawCenteredUiString(graphics: GuiGraphics, text: String, centerX: Int, y: Int, color: Int)
        fun drawScaledString(graphics: GuiGraphics, text: String, x: Int, y: Int, color: Int, scale: Float, shadow: Boolean)
        fun fitText(value: String, maxWidth: Int): String
        fun fitScaledText(value: String, maxWidth: Int, scale: Float): String
        fun uiTextWidth(text: String): Int
        fun scaledTextWidth(text: String, scale: Float): Int
        fun border(graphics: GuiGraphics, rect: Rect, color: Int)
        fun formatFloat(value: Float): String
    }

    private val document: AnimationEditorDocument get() = host.document

    // The camera state is held only in this component. Only saving and jumping to the default
    // camera exchange it with the document.
    private var yaw = DEFAULT_YAW
    private var pitch = DEFAULT_PITCH
    private var distance = DEFAULT_DISTANCE
    private var dragging = false

    override fun render(graphics: GuiGraphics, layout: EditorLayout, mouseX: Int, mouseY: Int, partialTick: Float) {
        // The geometry is recomputed from layout.viewport on every call, so it follows any change
        // in layout.
        val geometry = AnimationEditorViewportLayout.compute(layout.viewport)
        host.panel(graphics, geometry.contentRect)
        // The label is the lowercased camera mode name followed by the playback speed, for example
        // "... 1.5x".
        val label = aeText("viewport.toolbar.camera.tooltip", document.previewCameraMode.name.lowercase()) +
            "  " + host.formatFloat(document.playbackSpeed) + "x"
        host.drawUiString(graphics, host.fitText(label, geometry.toolbarRect.width), geometry.toolbarRect.x, geometry.toolbarRect.y + 2, 0xFFA8A8A8.toInt(), false)
    }

    override fun mouseClicked(layout: EditorLayout, mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (!AnimationEditorViewportLayout.compute(layout.viewport).stageRect.contains(mouseX, mouseY)) return false
        // Any click inside the stage is consumed, but only button 0 starts a drag; a click with
        // another button clears dragging.
        dragging = button == 0
        return true
    }

    override fun mouseDragged(layout: EditorLayout, mouseX: Double, mouseY: Double, button: Int, dragX: Double, dragY: Double): Boolean {
        if (!dragging || button != 0) return false
        // Each dragged pixel turns the camera by 0.5 degrees times the camera speed; with speed 1,
        // yaw 30 and dragX 20 give 40. Kotlin's % keeps the sign, so dragging left gives yaw
        // values in (-360, 0].
        yaw = (yaw + dragX.toFloat() * ROTATE_DEGREES_PER_PIXEL * document.previewCameraSpeed) % 360f
        // With pitch 80, dragY 40 and speed 1, the result would be 100, but it is clamped to 89.
        pitch = (pitch + dragY.toFloat() * ROTATE_DEGREES_PER_PIXEL * document.previewCameraSpeed).coerceIn(-MAX_PITCH, MAX_PITCH)
        return true
    }

    override fun mouseReleased(layout: EditorLayout, mouseX: Double, mouseY: Double, button: Int): Boolean {
        // The release is consumed only if a drag was in progress.
        val wasDragging = dragging
        dragging = false
        return wasDragging
    }

    /** Each wheel step moves the camera 10 % nearer or farther, within the distance bounds. */
    override fun mouseScrolled(layout: EditorLayout, mouseX: Double, mouseY: Double, scrollX: Double, scrollY: Double): Boolean {
        if (scrollY == 0.0 || !AnimationEditorViewportLayout.compute(layout.viewport).stageRect.contains(mouseX, mouseY)) return false
        // The distance is multiplied by 0.9 to the power scrollY: from 4, one step up gives 3.6
        // and one step down about 4.44. The result is clamped to 0.5 through 64.
        distance = (distance * ZOOM_STEP.pow(scrollY.toFloat())).coerceIn(MIN_DISTANCE, MAX_DISTANCE)
        return true
    }

    /** Advances playback by one client tick and turns the camera while the turntable is on. */
    fun tick() {
        // Each call advances playback by one twentieth of a second, matching the client's 20 ticks
        // per second; the step does not depend on the frame rate.
        if (document.playbackMode != AnimationEditorPlaybackMode.STOPPED) document.stepPlayback(TICK_SECONDS)
        // At 1.5 degrees per tick, the turntable turns 30 degrees per second.
        if (document.previewTurnTable) yaw = (yaw + TURNTABLE_DEGREES_PER_TICK) % 360f
    }

    // Clears the drag so that a release missed while the viewport was gone does not leave dragging
    // set.
    fun removed() {
        dragging = false
    }

    fun isShowFlagEnabled(flag: AnimationEditorPreviewShowFlag): Boolean = document.isPreviewShowFlagEnabled(flag)

    override fun toggleShowFlag(flag: AnimationEditorPreviewShowFlag) {
        document.togglePreviewShowFlag(flag)
    }

    // There is one flag state per enum entry, in declaration order.
    fun contextMenuState(): AnimationEditorViewportContextMenuState = AnimationEditorViewportContextMenuState(
        flagStates = AnimationEditorPreviewShowFlag.entries.map {
            AnimationEditorViewportShowFlagState(it, it.label, document.isPreviewShowFlagEnabled(it))
        },
        lodLabel = document.previewLodMode.label,
        hasDefaultCamera = document.hasDefaultPreviewCamera,
        playbackSpeedLabel = host.formatFloat(document.playbackSpeed) + "x",
        turnTable = document.previewTurnTable,
    )

    /** The camera's yaw and pitch in degrees. */
    fun cameraRotationForFixture(): Pair<Float, Float> = yaw to pitch

    fun showContextStatus(message: String) = showStatus(message)

    override fun cycleLodMode() = document.cyclePreviewLodMode()

    override fun saveDefaultCamera() {
        // The orbit is saved as (yaw, pitch, distance). The status appears only if the document
        // accepts the save.
        if (document.savePreviewCameraAsDefault(Triple(yaw, pitch, distance))) showStatus(aeText("status.camera_saved"))
    }

    override fun jumpDefaultCamera() {
        if (document.jumpToDefaultPreviewCamera()) {
            // The local camera is restored only if defaultPreviewOrbit is non-null. The jumped
            // status is shown either way.
            document.defaultPreviewOrbit?.let { (savedYaw, savedPitch, savedDistance) -> yaw = savedYaw; pitch = savedPitch; distance = savedDistance }
            showStatus(aeText("status.camera_jumped"))
        }
    }

    override fun clearDefaultCamera() {
        if (document.clearDefaultPreviewCamera()) showStatus(aeText("status.camera_cleared"))
    }

    override fun cyclePlaybackSpeedPreset() {
        // Unlike the camera commands, cycling the speed preset shows no status message.
        document.cyclePlaybackSpeedPreset()
    }

    override fun toggleTurnTable() = document.togglePreviewTurnTable()

    private companion object {
        // Angles are in degrees. Distances use the same units as the orbit stored by the document.
        const val DEFAULT_YAW = 30f
        const val DEFAULT_PITCH = 15f
        const val DEFAULT_DISTANCE = 4f
        const val MIN_DISTANCE = 0.5f
        const val MAX_DISTANCE = 64f
        const val MAX_PITCH = 89f
        const val ZOOM_STEP = 0.9f
        const val ROTATE_DEGREES_PER_PIXEL = 0.5f
        const val TURNTABLE_DEGREES_PER_TICK = 1.5f
        const val TICK_SECONDS = 1f / 20f
    }
}
