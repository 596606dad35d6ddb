/*
 * A non-pausing screen that previews a blend space on one client entity and lets the user orbit a
 * camera around it. On init it registers EditorCameraController on the NeoForge event bus and
 * enters the preview graph through DebugBridge unless that graph is already active. Mouse drag and
 * scroll change the private yaw, pitch and distance fields, which the IEditorCameraScreen
 * properties expose read-only. The ESC key, onClose and removed all lead to closePreview, which
 * the closed flag limits to one run.
 */
package cn.velvatec.ui.debug

import cn.velvatec.animation_graph.debug.overlay.DebugBridge
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3
import net.neoforged.neoforge.common.NeoForge
import org.lwjgl.glfw.GLFW

/**
 * 独立预览屏幕。
 *
 * 负责集中处理拖拽旋转、滚轮缩放、ESC 关闭和关闭时的清理逻辑。
 */
public class BlendSpacePreviewScreen(
    private val blendSpaceId: String,
    private val entityId: Int,
) : Screen(Component.literal("BlendSpace Preview")), IEditorCameraScreen {

    /**
     * The camera starts at yaw 180, pitch 15 degrees and distance 3, and only drag and scroll
     * change these values.
     */
    private var _cameraYaw: Float = 180f
    private var _cameraPitch: Float = 15f
    private var _cameraDistance: Float = 3.0f
    /**
     * Set by closePreview so that cleanup runs only once, even though both onClose and removed
     * call it.
     */
    private var closed: Boolean = false

    override val cameraYaw: Float get() = _cameraYaw
    override val cameraPitch: Float get() = _cameraPitch
    override val cameraDistance: Float get() = _cameraDistance
    override val targetEntityId: Int get() = entityId
    /**
     * Falls back to the origin when no level is loaded or no entity has this id.
     */
    override val cameraTarget: Vec3
        get() = Minecraft.getInstance().level?.getEntity(entityId)?.position() ?: Vec3.ZERO

    override fun init() {
        super.init()
        NeoForge.EVENT_BUS.register(EditorCameraController)
        // Avoids entering the preview graph a second time when one is already active for this
        // entity and blend space.
        if (!DebugBridge.isPreviewGraphActive(entityId, blendSpaceId)) {
            DebugBridge.enterBlendSpacePreviewGraph(blendSpaceId, entityId)
        }
    }

    override fun isPauseScreen(): Boolean = false

    override fun renderBackground(
        guiGraphics: GuiGraphics,
        mouseX: Int,
        mouseY: Int,
        partialTick: Float,
    ) {
        // 不绘制默认背景。
    }

    override fun render(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        // A missing level, a missing entity or an entity that isn't a LivingEntity all count as
        // unavailable.
        val entity = Minecraft.getInstance().level?.getEntity(entityId) as? LivingEntity

        if (entity == null) {
            // Dims the whole screen behind the message, then returns early so the hint line and
            // camera readout are not drawn.
            guiGraphics.fill(0, 0, width, height, 0xC0101010.toInt())
            guiGraphics.drawCenteredString(
                font, Component.literal("Entity not available"),
                width / 2, height / 2, 0xFFFFFF
            )
            super.render(guiGraphics, mouseX, mouseY, partialTick)
            return
        }

        guiGraphics.drawCenteredString(
            font, Component.literal("Drag to rotate - Scroll to zoom - ESC to close"),
            width / 2, 10, 0xAAAAAA
        )

        // Each value is rounded to one decimal, so a yaw of 180 shows as "180.0°".
        val cameraInfo = "Yaw: ${_cameraYaw.format(1)}\u00B0 Pitch: ${_cameraPitch.format(1)}\u00B0 Distance: ${_cameraDistance.format(1)}"
        guiGraphics.drawString(font, cameraInfo, 10, height - 20, 0x888888)

        super.render(guiGraphics, mouseX, mouseY, partialTick)
    }

    override fun mouseDragged(
        mouseX: Double, mouseY: Double, button: Int, dragX: Double, dragY: Double,
    ): Boolean {
        if (button == 0) {
            // Only the left button (0) rotates, at 0.5 degrees per pixel: a 20 px drag to the
            // right lowers yaw by 10, and yaw is never wrapped. Pitch is clamped to ±89.9, so the
            // camera never points straight up or down.
            _cameraYaw -= dragX.toFloat() * 0.5f
            _cameraPitch = (_cameraPitch + dragY.toFloat() * 0.5f).coerceIn(-89.9f, 89.9f)
            return true
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY)
    }

    override fun mouseScrolled(
        mouseX: Double, mouseY: Double, scrollX: Double, scrollY: Double,
    ): Boolean {
        val factor = 0.1f
        // Zoom is proportional to the current distance: one scroll step up at distance 3 subtracts
        // 0.3, giving 2.7. The result stays within 0.5 to 15, and every scroll event is consumed.
        _cameraDistance = (_cameraDistance - (scrollY * factor * _cameraDistance).toFloat())
            .coerceIn(0.5f, 15.0f)
        return true
    }

    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        // ESC goes through onClose so that cleanup happens before the screen closes.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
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
     * Also cleans up on this path, because removed runs when another screen replaces this one
     * without onClose being called.
     */
    override fun removed() {
        closePreview()
        super.removed()
    }

    /**
     * 从任意关闭路径调用，确保清理只执行一次。
     */
    private fun closePreview() {
        if (closed) return
        closed = true
        NeoForge.EVENT_BUS.unregister(EditorCameraController)
        // Clears the preview, then exits the graph, then reports the stop with the reason
        // "screen_closed".
        DebugBridge.clearBlendSpacePreview(blendSpaceId, entityId)
        DebugBridge.exitBlendSpacePreviewGraph(entityId)
        DebugBridge.notifyBlendSpacePreviewStopped(blendSpaceId, entityId, "screen_closed")
    }

    private fun Float.format(digits: Int): String {
        // Builds a pattern such as "%.1f" from the digit count and formats the receiver with it.
        return "%.${digits}f".format(this)
    }

    public companion object {
        /**
         * 打开独立预览屏幕。
         *
         * @param blendSpaceId 当前编辑中的混合空间标识。
         * @param entityId 用于预览的客户端实体 ID。
         */
        public fun open(blendSpaceId: String, entityId: Int) {
            // The new screen's init performs the preview setup once it is shown.
            Minecraft.getInstance().setScreen(BlendSpacePreviewScreen(blendSpaceId, entityId))
        }
    }
}
