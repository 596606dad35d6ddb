/*
 * Non-pausing screen that previews a blend space on one entity through DebugBridge and supplies an
 * orbit camera through IEditorCameraScreen. init starts a preview or re-enters its graph. Drag and
 * scroll change the yaw, pitch and distance that the camera reads, and render only draws text over
 * the world. onClose and removed both lead to closePreview.
 */
package cn.velvatec.ui.debug

import cn.velvatec.animation_graph.debug.overlay.DebugBridge
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3

class BlendSpacePreviewScreen(
    private val blendSpaceId: String,
    private val entityId: Int
) : Screen(Component.literal("BlendSpace Preview")), IEditorCameraScreen {

    /**
     * Starting orbit: yaw 180, pitch 15 degrees, distance 3, exposed through the overridden camera
     * properties.
     */
    private var _cameraYaw = 180f
    private var _cameraPitch = 15f
    private var _cameraDistance: Float = 3f
    private var closed = false

    override val cameraYaw: Float get() = _cameraYaw
    override val cameraPitch: Float get() = _cameraPitch
    override val cameraDistance: Float get() = _cameraDistance
    override val cameraTarget: Vec3
        get() = Minecraft.getInstance().level?.getEntity(entityId)?.position() ?: Vec3.ZERO
    override val targetEntityId: Int get() = entityId
    override fun init() {
        super.init()
        // A preview already running for this pair is reused; if its graph is inactive it is
        // re-entered rather than starting a second preview.
        if (!DebugBridge.isPreviewingBlendSpace(entityId, blendSpaceId)) {
            DebugBridge.startPreview(blendSpaceId, "BLEND_SPACE", entityId)
        } else if (!DebugBridge.isPreviewGraphActive(entityId, blendSpaceId)) {
            DebugBridge.enterBlendSpacePreviewGraph(blendSpaceId, entityId)
        }
    }

    override fun render(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        val level = Minecraft.getInstance().level
        val entity = level?.getEntity(entityId) as? LivingEntity

        // For a missing or non-living entity, dims the screen with a translucent fill and shows a
        // notice instead of the control hints.
        if (entity == null) {
            guiGraphics.fill(0, 0, width, height, 0xC0101010.toInt())
            guiGraphics.drawCenteredString(
                font,
                Component.literal("Entity not available"),
                width / 2,
                height / 2,
                0xFFFFFF
            )
            super.render(guiGraphics, mouseX, mouseY, partialTick)
            return
        }

        guiGraphics.drawCenteredString(
            font,
            Component.literal("Drag to rotate - Scroll to zoom - ESC to close"),
            width / 2,
            10,
            0xAAAAAA
        )

        val fmt = { v: Float -> "%.1f".format(v) }
        guiGraphics.drawString(
            font,
            "Yaw: ${fmt(_cameraYaw)}\u00b0 Pitch: ${fmt(_cameraPitch)}\u00b0 Distance: ${fmt(_cameraDistance)}",
            10,
            height - 20,
            0x888888
        )

        super.render(guiGraphics, mouseX, mouseY, partialTick)
    }

    override fun renderBackground(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        // Do nothing to allow 3D world rendering to show
    }

    override fun isPauseScreen(): Boolean = false

    override fun mouseDragged(mouseX: Double, mouseY: Double, button: Int, dragX: Double, dragY: Double): Boolean {
        if (button == 0) {
            // Half a degree per unit of drag, so dragging 10 right lowers yaw by 5; pitch is
            // clamped just short of ±90 so the view never points straight up or down.
            _cameraYaw -= dragX.toFloat() * 0.5f
            _cameraPitch += dragY.toFloat() * 0.5f
            _cameraPitch = _cameraPitch.coerceIn(-89.9f, 89.9f)
            return true
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY)
    }

    override fun mouseScrolled(mouseX: Double, mouseY: Double, scrollX: Double, scrollY: Double): Boolean {
        // Zoom scales with the current distance: at 3, one notch up (scrollY 1) subtracts 0.3,
        // giving 2.7; the result is clamped to 0.5–15.
        val zoomAmount = scrollY * 0.1f * _cameraDistance
        _cameraDistance = (_cameraDistance - zoomAmount.toFloat()).coerceIn(0.5f, 15f)
        return true
    }

    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        // ESC to close
        if (keyCode == 256) {
            onClose()
            return true
        }
        return super.keyPressed(keyCode, scanCode, modifiers)
    }

    override fun onClose() {
        closePreview()
        super.onClose()
    }

    /**
     * removed also runs when the screen is replaced without onClose, so teardown happens here too;
     * the closed flag stops a second teardown when both run.
     */
    override fun removed() {
        closePreview()
        super.removed()
    }

    private fun closePreview() {
        if (closed) return
        closed = true
        // A preview reported for this pair is stopped outright; otherwise the preview-graph state
        // is cleared, exited and reported stopped with reason screen_closed.
        if (DebugBridge.isPreviewingBlendSpace(entityId, blendSpaceId)) {
            DebugBridge.stopPreview(entityId)
        } else {
            DebugBridge.clearBlendSpacePreview(blendSpaceId, entityId)
            DebugBridge.exitBlendSpacePreviewGraph(entityId)
            DebugBridge.notifyBlendSpacePreviewStopped(blendSpaceId, entityId, "screen_closed")
        }
    }

    companion object {
        fun open(blendSpaceId: String, entityId: Int) {
            val mc = Minecraft.getInstance()
            mc.setScreen(BlendSpacePreviewScreen(blendSpaceId, entityId))
        }
    }
}
