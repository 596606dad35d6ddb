/*
 * Runs a client-side editor mode that frees the mouse, switches to a third-person view, registers
 * EditorCameraController, and keeps orbit-camera yaw, pitch and distance state exposed through
 * IEditorCameraScreen. Gizmos live in a concurrent map keyed by id. On each AFTER_ENTITIES render
 * pass the system advances the camera drag and view rotation, rebuilds the bone-axes and IK-trace
 * gizmos from DebugBridge data, and moves IK target gizmos to world positions using
 * component-space samples taken on physics ticks. It then updates drag and hover by casting a ray
 * from the mouse, and renders each visible gizmo with a block-occlusion flag. Mouse, key and
 * scroll handlers start and end drags, orbit or zoom the camera, shift the debug FOV, or toggle
 * gizmos through a HUD button. Disabling the mode cancels any drag and sends cleared IK overrides
 * to the server.
 */
package cn.velvatec.animation_graph.debug.gizmo

import cn.velvatec.animation.AnimationAnimatable
import cn.velvatec.animation.ik.space.IkSpaceSolver
import cn.velvatec.animation.playback.data.AnimationPlaybackKeyData
import cn.velvatec.animation.root_motion.policy.RootMotionAxisMask
import cn.velvatec.animation_graph.GraphPoseSpace
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.debug.PoseDataSnapshot
import cn.velvatec.animation_graph.debug.overlay.DebugBridge
import cn.velvatec.ui.debug.EditorCameraController
import cn.velvatec.ui.debug.IEditorCameraScreen
import cn.velvatec.animation_graph.debug.sync.IkOverrideSyncPayload
import cn.velvatec.animation_graph.debug.sync.IkPoleOverrideSyncPayload
import cn.velvatec.animation_graph.debug.sync.IkTraceSettingsSyncPayload
import cn.velvatec.model.origin.ModelOrigin
import cn.velvatec.model.origin.ModelOriginBone
import cn.velvatec.physics.event.PhysicsLevelTickEvent
import cn.velvatec.tools.util.math.toVec3

import java.util.concurrent.ConcurrentHashMap

import net.minecraft.client.Camera
import net.minecraft.client.CameraType
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.world.entity.Entity
import net.minecraft.world.level.ClipContext
import net.minecraft.world.phys.HitResult
import net.minecraft.world.phys.Vec3
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.client.event.InputEvent
import net.neoforged.neoforge.client.event.RenderGuiEvent
import net.neoforged.neoforge.client.event.RenderLevelStageEvent
import net.neoforged.neoforge.common.NeoForge

import org.joml.Matrix4f
import org.joml.Quaternionf
import org.lwjgl.glfw.GLFW
import org.slf4j.LoggerFactory

/**
 * 调试 Gizmo 系统 - 基于 Gizmo 的编辑器模式入口
 *
 * 提供：
 * - 调试相机（EditorCameraController 控制）
 * - Gizmo 注册/渲染/交互
 */
@OnlyIn(Dist.CLIENT)
object DebugGizmoSystem : IEditorCameraScreen {
    private val logger = LoggerFactory.getLogger(DebugGizmoSystem::class.java)
    /**
     * onPhysicsTick samples gizmo positions only when the physics tick count is a multiple of this
     * value, so ticks 0, 3 and 6 sample while 1, 2, 4 and 5 are skipped.
     */
    private const val PHYSICS_SUBSTEPS_PER_TICK = 3
    /**
     * Squared-distance threshold for debug logging of gizmo world jumps: 1.0e-4 means a move of
     * more than 0.01 blocks between frames is reported.
     */
    private const val LOG_WORLD_JUMP_SQR = 1.0e-4
    /**
     * Stores, per gizmo id, the game time at which a jump was last logged, so each gizmo logs at
     * most one jump per game tick.
     */
    private val lastWorldJumpLoggedGameTime = ConcurrentHashMap<String, Long>()

    private val mc: Minecraft get() = Minecraft.getInstance()

    // ==================== 状态 ====================
    
    @Volatile
    var enabled: Boolean = false
        private set

    /** 是否显示 Gizmo（IKTarget、骨骼坐标轴等），默认隐藏 */
    @Volatile
    var gizmosVisible: Boolean = false
        private set

    /** 是否显示 IK Trace Up/Down 预览 Gizmo（默认关闭） */
    @Volatile
    var ikTraceGizmosVisible: Boolean = false
        private set

    private const val IK_TRACE_UP_GIZMO_ID = "ik_trace_up"
    private const val IK_TRACE_DOWN_GIZMO_ID = "ik_trace_down"

    private const val GIZMO_BUTTON_WIDTH = 92
    private const val GIZMO_BUTTON_HEIGHT = 18
    private const val GIZMO_BUTTON_MARGIN = 8
    
    // Gizmo 注册表
    private val gizmos = ConcurrentHashMap<String, Gizmo>()
    
    // 当前悬停/拖拽的 Gizmo
    private var hoveredGizmo: Gizmo? = null
    private var draggingGizmo: Gizmo? = null
    private var lastRayDirection: Vec3? = null
    
    // 中键拖拽旋转视角状态
    private var isRotatingView: Boolean = false
    private var viewRotateStartX: Double = 0.0
    private var viewRotateStartY: Double = 0.0

    // 调试 FOV
    @Volatile
    var debugFovOffset: Float = 0f
        private set
    private const val FOV_SCROLL_SENSITIVITY = 2.0f
    private const val VIEW_ROTATE_SENSITIVITY = 0.5f
    
    // ==================== 相机状态 (IEditorCameraScreen 实现) ====================
    
    @Volatile
    override var cameraDistance: Float = 3.0f
        private set
    
    @Volatile
    override var cameraYaw: Float = 180.0f
        private set
    
    @Volatile
    override var cameraPitch: Float = 15.0f
        private set
    
    /**
     * The value -1 means no target; cameraTarget then resolves to no entity and falls back to the
     * world origin.
     */
    override var targetEntityId: Int = -1
        private set
    
    /**
     * Resolved again on every read, so a target that despawns or a missing level yields Vec3.ZERO
     * instead of a stale position.
     */
    override val cameraTarget: Vec3 get() {
        val entity = mc.level?.getEntity(targetEntityId)
        return entity?.position() ?: Vec3.ZERO
    }
    
    /**
     * Left-drag orbit state: yaw and pitch are recomputed from these start values on every frame,
     * not accumulated frame by frame.
     */
    private var isCameraDragging = false
    private var cameraDragStartX = 0.0
    private var cameraDragStartY = 0.0
    private var cameraDragStartYaw = 0f
    private var cameraDragStartPitch = 0f
    /**
     * mouseReleased records that this system released the cursor. mouseGrabbedBeforeEnable lets
     * disable() restore the grab only when one existed before the mode was entered.
     */
    private var mouseReleased = false
    private var mouseGrabbedBeforeEnable = false
    
    // ==================== 公共 API ====================
    
    /**
     * 启用编辑器模式
     */
    fun enable(showGizmos: Boolean = false) {
        // A second enable() call while already active only refreshes the target entity and the
        // gizmo visibility. It does not touch the mouse state saved on first entry.
        if (enabled) {
            val entity = DebugBridge.targetEntity
            targetEntityId = entity?.id ?: (mc.player?.id ?: -1)
            setGizmosVisible(showGizmos)
            return
        }

        enabled = true
        setGizmosVisible(showGizmos)
        // Must be read before releaseMouse(); otherwise it would always read false and disable()
        // would never grab the mouse again.
        mouseGrabbedBeforeEnable = mc.mouseHandler.isMouseGrabbed
        mc.mouseHandler.releaseMouse()
        mouseReleased = true
        
        // 设置目标实体
        val entity = DebugBridge.targetEntity
        // The target falls back from the DebugBridge entity to the local player, and then to -1
        // when neither exists.
        targetEntityId = entity?.id ?: (mc.player?.id ?: -1)
        
        // 设置第三人称视角
        mc.options.cameraType = CameraType.THIRD_PERSON_BACK
        
        // 注册相机控制器
        NeoForge.EVENT_BUS.register(EditorCameraController)

        logger.info("Gizmo 调试模式已启用，gizmoVisible={}，目标实体ID: {}", gizmosVisible, targetEntityId)
    }
    
    /**
     * 禁用编辑器模式
     */
    fun disable() {
        // Local interaction state is reset before the controller is unregistered, so no hover,
        // drag or orbit survives into normal play. Any active drag is reported to its gizmo as
        // cancelled.
        enabled = false
        gizmosVisible = false
        ikTraceGizmosVisible = false
        hoveredGizmo?.hovered = false
        hoveredGizmo = null
        draggingGizmo?.onDragEnd(cancelled = true)
        draggingGizmo = null
        isCameraDragging = false
        isRotatingView = false
        
        // 注销相机控制器
        NeoForge.EVENT_BUS.unregister(EditorCameraController)
        
        // 恢复鼠标捕获
        if (mouseReleased && mouseGrabbedBeforeEnable) {
            mc.mouseHandler.grabMouse()
        }
        mouseReleased = false

        // Runs after the local reset but while the gizmo map is still filled; disable() does not
        // clear the map, so the IK gizmos are still there to identify which overrides to clear.
        clearAllIKOverridesOnServer()
        clearIkTraceOverrideOnServer()
        
        logger.info("Gizmo 调试模式已禁用")
    }

    /**
     * 退出编辑器时清除服务端上所有 IK 相关调试覆盖
     */
    private fun clearAllIKOverridesOnServer() {
        // For each IkTargetGizmo whose animatable reference still resolves, the id prefix
        // "ik_pole_" selects the pole path instead of the target path. Each path clears the
        // controller override, clears the DebugBridge copy, and sends a null payload.
        val ikGizmos = gizmos.values.filterIsInstance<IkTargetGizmo>()
        for (gizmo in ikGizmos) {
            val animatableRef = gizmo.animatableRef ?: continue
            val animatable = animatableRef.get() ?: continue
            // Animatables that are not entities get -1 here, so only their local overrides are
            // cleared and nothing is sent to the server.
            val entityId = (animatable.animatable as? Entity)?.id ?: -1
            val isPole = gizmo.id.startsWith("ik_pole_")
            if (isPole) {
                animatable.animController.clearIKPoleTargetDebugOverride(gizmo.nodeId)
                DebugBridge.clearIKPoleTargetOverride(gizmo.nodeId)
                if (entityId >= 0) {
                    IkPoleOverrideSyncPayload.sendToServer(entityId, gizmo.nodeId, null)
                }
            } else {
                animatable.animController.clearIKDebugOverride(gizmo.nodeId)
                DebugBridge.clearIKTargetOverride(gizmo.nodeId)
                if (entityId >= 0) {
                    IkOverrideSyncPayload.sendToServer(entityId, gizmo.nodeId, null)
                }
            }
        }
    }
    private fun clearIkTraceOverrideOnServer() {
        // Returns early when no target is set, when the target is not animatable, or when the
        // controller has no trace override, so a sync packet is sent only when an override
        // actually existed.
        val entity = DebugBridge.targetEntity ?: return
        if (entity !is AnimationAnimatable<*>) return
        val controller = entity.animController
        if (!controller.hasIkTraceDebugOverride()) return
        controller.clearIkTraceDebugOverride()
        IkTraceSettingsSyncPayload.sendToServer(entity.id, null, null)
    }

    /**
     * 切换编辑器模式
     */
    fun toggle() {
        // enable() is called with its default argument here, so toggling on always starts with
        // gizmos hidden.
        if (enabled) disable() else enable()
    }
    
    /**
     * 控制 Gizmo 的显示/隐藏（例如骨骼坐标轴、IK 目标点等）
     */
    fun setGizmosVisible(visible: Boolean) {
        // The early return on an unchanged value avoids a repeated log line and avoids cancelling
        // a drag when nothing changed.
        if (gizmosVisible == visible) return
        gizmosVisible = visible
        // When hiding, hover and drag are dropped so invisible gizmos no longer capture clicks,
        // and an active drag is reported as cancelled.
        if (!visible) {
            // 隐藏时清除悬停与拖拽状态，避免隐藏状态仍然拦截操作
            hoveredGizmo?.hovered = false
            hoveredGizmo = null
            draggingGizmo?.onDragEnd(cancelled = true)
            draggingGizmo = null
        }

        logger.info("Gizmo 显示已{}", if (visible) "开启" else "关闭")
    }
    
    /**
     * 切换 Gizmo 显示状态
     */
    fun toggleGizmosVisible() {
        setGizmosVisible(!gizmosVisible)
    }

    fun setIkTraceGizmosVisible(visible: Boolean) {
        // Hiding removes both trace gizmos right away. Showing them needs no action here, because
        // updateIkTraceGizmos recreates them on the next render pass.
        ikTraceGizmosVisible = visible
        if (!visible) {
            gizmos.remove(IK_TRACE_UP_GIZMO_ID)
            gizmos.remove(IK_TRACE_DOWN_GIZMO_ID)
        }
    }

    fun toggleIkTraceGizmos() {
        setIkTraceGizmosVisible(!ikTraceGizmosVisible)
    }

    /**
     * Unlike clearIkTraceOverrideOnServer, this clears and sends null settings without first
     * checking for an override. Removing the gizmos drops their callbacks and drag state; they are
     * rebuilt on the next frame if trace gizmos are visible.
     */
    fun resetIkTraceSettings() {
        val entity = DebugBridge.targetEntity ?: return
        if (entity !is AnimationAnimatable<*>) return
        entity.animController.clearIkTraceDebugOverride()
        IkTraceSettingsSyncPayload.sendToServer(entity.id, null, null)
        gizmos.remove(IK_TRACE_UP_GIZMO_ID)
        gizmos.remove(IK_TRACE_DOWN_GIZMO_ID)
    }
    
    /**
     * 注册 Gizmo
     */
    fun registerGizmo(gizmo: Gizmo) {
        // Registering an id that already exists replaces the earlier entry in the map.
        gizmos[gizmo.id] = gizmo
        logger.debug("注册 Gizmo: {}", gizmo.id)
    }
    
    /**
     * 注销 Gizmo
     */
    fun unregisterGizmo(id: String) {
        // Hover and drag references are cleared only when they point to the removed instance.
        // onDragEnd is not called here.
        gizmos.remove(id)?.let {
            if (hoveredGizmo == it) hoveredGizmo = null
            if (draggingGizmo == it) draggingGizmo = null
            logger.debug("注销 Gizmo: {}", id)
        }
    }
    
    /**
     * 获取 Gizmo
     */
    fun getGizmo(id: String): Gizmo? = gizmos[id]
    
    /**
     * 清除所有 Gizmo
     */
    fun clearAllGizmos() {
        // Overrides are cleared before the map is emptied, because the IK gizmos in the map are
        // the only record of which nodes have overrides.
        clearAllIKOverridesOnServer()
        gizmos.clear()
        hoveredGizmo = null
        draggingGizmo = null
    }
    
    // ==================== 渲染 ====================

    
    /**
     * 世界渲染事件 - 渲染 Gizmo
     */
    @SubscribeEvent
    fun onRenderLevel(event: RenderLevelStageEvent) {
        // Only the AFTER_ENTITIES stage is handled, so this work runs once per frame.
        if (event.stage != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return
        if (!enabled) return
        
        // 持续拖拽相机
        tickCameraDrag()
        
        // 持续拖拽旋转视角
        tickViewRotation()
        
        // 确保鼠标已释放（防止某些情况下被重新捕获）
        updateMouseGrab()

        if (!gizmosVisible) return
        
        val poseStack = event.poseStack
        val camera = event.camera
        val cameraPos = camera.position
        // Converts the event's delta tracker into the partial-tick fraction used to interpolate
        // entity and gizmo positions.
        val partialTick = event.partialTick.getGameTimeDeltaPartialTick(true)
        
        // 更新骨骼坐标轴、IK Trace 及 IK 目标 Gizmo
        updateBoneAxesGizmo(partialTick)
        // These updates may add or remove gizmos, which is why the empty check follows them rather
        // than coming first.
        updateIkTraceGizmos(partialTick)
        refreshAnimatableGizmoPositions(partialTick)
        
        if (gizmos.isEmpty()) return
        
        val bufferSource = mc.renderBuffers().bufferSource()
        
        // 更新拖拽和悬停
        if (draggingGizmo != null) {
            tickDrag()
        }
        if (draggingGizmo == null) {
            updateHoveredGizmo(camera)
        }
        
        // 渲染所有启用的 Gizmo
        for (gizmo in gizmos.values) {
            if (!gizmo.visible) continue
            // Occlusion is computed in world space before the pose stack is translated, then
            // passed to the gizmo so it can choose how to draw itself when hidden behind blocks.
            val occluded = checkOcclusion(cameraPos, gizmo.position)
            try {
                poseStack.pushPose()
                // World-stage rendering uses camera-relative coordinates, so each gizmo is
                // translated by its offset from the camera and renders around its own origin.
                val relPos = gizmo.position.subtract(cameraPos)
                poseStack.translate(relPos.x, relPos.y, relPos.z)
                gizmo.render(poseStack, bufferSource, cameraPos, partialTick, occluded)
                poseStack.popPose()
            } catch (e: Exception) {
                logger.debug("Gizmo {} 渲染异常", gizmo.id, e)
            }
        }
        
        // All gizmo geometry is buffered into the shared buffer source and flushed once after the
        // loop.
        bufferSource.endBatch()
    }
    
    /**
     * 更新悬停的 Gizmo
     */
    private fun updateHoveredGizmo(camera: Camera) {
        // Window pixel coordinates are used here, which matches the window width and height passed
        // to screenToWorldRay.
        val mouseX = mc.mouseHandler.xpos()
        val mouseY = mc.mouseHandler.ypos()
        val screenWidth = mc.window.width.toDouble()
        val screenHeight = mc.window.height.toDouble()

        val (rayOrigin, rayDirection) = screenToWorldRay(mouseX, mouseY, screenWidth, screenHeight, camera)

        var closestGizmo: Gizmo? = null
        var closestDistance = Double.MAX_VALUE

        // The visible gizmo with the smallest raycast hit distance wins. On an exact tie, the
        // first gizmo in map iteration order is kept.
        for (gizmo in gizmos.values) {
            if (!gizmo.visible) continue
            val distance = gizmo.raycast(rayOrigin, rayDirection)
            if (distance != null && distance < closestDistance) {
                closestDistance = distance
                closestGizmo = gizmo
            }
        }
        
        // Hover flags are written only when the winner changes, so the old gizmo is un-hovered and
        // the new one hovered exactly once per change.
        if (hoveredGizmo != closestGizmo) {
            hoveredGizmo?.hovered = false
            closestGizmo?.hovered = true
            hoveredGizmo = closestGizmo
        }
        
        lastRayDirection = rayDirection
    }
    
    /**
     * 鼠标点击事件 - 开始/结束拖拽
     */
    @SubscribeEvent
    fun onMouseButton(event: InputEvent.MouseButton.Pre) {
        if (!enabled) return
        if (mc.screen != null) return

        // The HUD button is checked before anything else, so a click on it never starts a gizmo
        // drag or a camera orbit.
        if (event.button == GLFW.GLFW_MOUSE_BUTTON_LEFT &&
            event.action == GLFW.GLFW_PRESS &&
            handleHudButtonClick()
        ) {
            event.isCanceled = true
            return
        }
        
        when (event.button) {
            GLFW.GLFW_MOUSE_BUTTON_LEFT -> {
                when (event.action) {
                    GLFW.GLFW_PRESS -> {
                        val hovered = hoveredGizmo
                        // While gizmos are hidden, any left press goes to the else branch and
                        // starts a camera orbit, even if a stale hover reference exists.
                        if (gizmosVisible && hovered != null) {
                            val camera = mc.gameRenderer.mainCamera
                            val mouseX = mc.mouseHandler.xpos()
                            val mouseY = mc.mouseHandler.ypos()
                            val screenWidth = mc.window.width.toDouble()
                            val screenHeight = mc.window.height.toDouble()
                            val (rayOrigin, rayDirection) = screenToWorldRay(mouseX, mouseY, screenWidth, screenHeight, camera)
                            
                            // The hovered gizmo is raycast again to get the exact hit point for
                            // onDragStart. If this second raycast misses, no drag starts and the
                            // event is not cancelled.
                            val hitDistance = hovered.raycast(rayOrigin, rayDirection)
                            if (hitDistance != null) {
                                val hitPoint = rayOrigin.add(rayDirection.scale(hitDistance))
                                // camera.lookVector is a JOML vector, so it is converted to Vec3
                                // before being handed to the gizmo.
                                hovered.onDragStart(hitPoint, camera.position, camera.lookVector.let(::Vec3))
                                draggingGizmo = hovered
                                event.isCanceled = true
                            }
                        } else {
                            // 没有悬停 Gizmo，开始相机拖拽
                            isCameraDragging = true
                            // The start cursor position and start angles are recorded so
                            // tickCameraDrag can compute absolute angles from the total mouse
                            // offset.
                            cameraDragStartX = mc.mouseHandler.xpos()
                            cameraDragStartY = mc.mouseHandler.ypos()
                            cameraDragStartYaw = cameraYaw
                            cameraDragStartPitch = cameraPitch
                            event.isCanceled = true
                        }
                    }
                    GLFW.GLFW_RELEASE -> {
                        val dragging = draggingGizmo
                        if (dragging != null) {
                            // A normal release ends the drag with cancelled = false, as opposed to
                            // the ESC key and the hide paths.
                            dragging.onDragEnd(cancelled = false)
                            draggingGizmo = null
                            event.isCanceled = true
                        } else if (isCameraDragging) {
                            isCameraDragging = false
                            event.isCanceled = true
                        }
                    }
                }
            }
            GLFW.GLFW_MOUSE_BUTTON_MIDDLE -> {
                when (event.action) {
                    GLFW.GLFW_PRESS -> {
                        // 如果已经在拖拽或悬停 Gizmo，跳过视角旋转
                        if (gizmosVisible && hoveredGizmo != null || draggingGizmo != null) return
                        isRotatingView = true
                        viewRotateStartX = mc.mouseHandler.xpos()
                        viewRotateStartY = mc.mouseHandler.ypos()
                        event.isCanceled = true
                    }
                    GLFW.GLFW_RELEASE -> {
                        if (isRotatingView) {
                            isRotatingView = false
                            event.isCanceled = true
                        }
                    }
                }
            }
        }
    }
    
    /**
     * 每帧更新视角旋转
     */
    private fun tickViewRotation() {
        if (!isRotatingView) return
        val player = mc.player ?: return
        
        val mouseX = mc.mouseHandler.xpos()
        val mouseY = mc.mouseHandler.ypos()
        val deltaX = mouseX - viewRotateStartX
        val deltaY = mouseY - viewRotateStartY
        
        if (deltaX != 0.0 || deltaY != 0.0) {
            player.yRot += deltaX.toFloat() * VIEW_ROTATE_SENSITIVITY
            player.xRot = (player.xRot + deltaY.toFloat() * VIEW_ROTATE_SENSITIVITY).coerceIn(-90f, 90f)
            
            viewRotateStartX = mouseX
            viewRotateStartY = mouseY
        }
    }
    
    /**
     * 每帧更新相机拖拽
     */
    private fun tickCameraDrag() {
        if (!isCameraDragging) return
        
        val mouseX = mc.mouseHandler.xpos()
        val mouseY = mc.mouseHandler.ypos()
        val deltaX = mouseX - cameraDragStartX
        val deltaY = mouseY - cameraDragStartY
        
        if (deltaX != 0.0 || deltaY != 0.0) {
            cameraYaw = (cameraDragStartYaw - deltaX.toFloat() * 0.5f) % 360f
            cameraPitch = (cameraDragStartPitch + deltaY.toFloat() * 0.5f)
                .coerceIn(-89.9f, 89.9f)
        }
    }
    
    /**
     * 更新鼠标捕获状态 - 确保鼠标在编辑器模式下已释放
     */
    private fun updateMouseGrab() {
        // Runs every frame while the mode is on, so the cursor is released again if anything else
        // grabs it. It also sets mouseReleased, which lets disable() restore the grab.
        if (mc.mouseHandler.isMouseGrabbed) {
            mc.mouseHandler.releaseMouse()
            mouseReleased = true
            logger.debug("鼠标已释放用于 Gizmo 交互")
        }
    }
    
    /**
     * 鼠标滚轮事件 - Alt + 滚轮缩放 FOV，否则调整相机距离
     */
    @SubscribeEvent
    fun onMouseScroll(event: InputEvent.MouseScrollingEvent) {
        if (!enabled) return
        if (mc.screen != null) return
        
        // Alt is read directly from GLFW for the window handle, because the scroll event carries
        // no modifier state.
        val window = mc.window.window
        val altHeld = GLFW.glfwGetKey(window, GLFW.GLFW_KEY_LEFT_ALT) == GLFW.GLFW_PRESS ||
                      GLFW.glfwGetKey(window, GLFW.GLFW_KEY_RIGHT_ALT) == GLFW.GLFW_PRESS
        
        if (altHeld) {
            val delta = event.scrollDeltaY.toFloat()
            // One notch up (delta 1) adds 2 degrees of offset, and the total is clamped to ±40.
            debugFovOffset = (debugFovOffset + delta * FOV_SCROLL_SENSITIVITY).coerceIn(-40f, 40f)
            logger.debug("FOV offset: {}", debugFovOffset)
            event.isCanceled = true
        } else {
            // 滚轮控制相机距离
            val delta = event.scrollDeltaY.toFloat()
            // The zoom step is proportional to the current distance, so each notch changes
            // distance by about 10%. At distance 3, one notch forward gives 2.7. The result is
            // clamped to the range 0.5 to 15.
            val zoomAmount = delta * 0.1f * cameraDistance
            cameraDistance = (cameraDistance - zoomAmount)
                .coerceIn(0.5f, 15f)
            event.isCanceled = true
        }
    }
    
    /**
     * 重置调试 FOV 偏移
     */
    fun resetDebugFov() {
        debugFovOffset = 0f
        logger.info("调试 FOV 偏移已重置")
    }
    
    /**
     * 获取实际使用的 FOV 值
     */
    fun getEffectiveFov(): Double {
        val baseFov = mc.options.fov().get().toDouble()
        // The clamp applies to the sum. A base of 70 with +40 gives 110; a base of 100 with +40
        // would give 140 and is clamped to 110.
        return (baseFov + debugFovOffset).coerceIn(30.0, 110.0)
    }
    
    /**
     * 每帧更新 Gizmo 拖拽
     */
    fun tickDrag() {
        // Public and a no-op without an active drag. Each call casts a fresh mouse ray and passes
        // the Shift and Ctrl states, read from GLFW, so the gizmo itself decides what the
        // modifiers do.
        val dragging = draggingGizmo ?: return
        
        val camera = mc.gameRenderer.mainCamera
        val mouseX = mc.mouseHandler.xpos()
        val mouseY = mc.mouseHandler.ypos()
        val screenWidth = mc.window.width.toDouble()
        val screenHeight = mc.window.height.toDouble()
        
        val (rayOrigin, rayDirection) = screenToWorldRay(
            mouseX, mouseY, screenWidth, screenHeight, camera
        )
        
        val window = mc.window.window
        val shiftHeld = GLFW.glfwGetKey(window, GLFW.GLFW_KEY_LEFT_SHIFT) == GLFW.GLFW_PRESS ||
                       GLFW.glfwGetKey(window, GLFW.GLFW_KEY_RIGHT_SHIFT) == GLFW.GLFW_PRESS
        val ctrlHeld = GLFW.glfwGetKey(window, GLFW.GLFW_KEY_LEFT_CONTROL) == GLFW.GLFW_PRESS ||
                      GLFW.glfwGetKey(window, GLFW.GLFW_KEY_RIGHT_CONTROL) == GLFW.GLFW_PRESS
        
        dragging.onDragUpdate(rayOrigin, rayDirection, shiftHeld, ctrlHeld)
    }
    
    /**
     * ESC 取消拖拽
     */
    @SubscribeEvent
    fun onKeyInput(event: InputEvent.Key) {
        if (!enabled) return
        
        // ESC cancels only an active drag. It does not leave editor mode, and the key event is not
        // cancelled.
        if (event.key == GLFW.GLFW_KEY_ESCAPE && event.action == GLFW.GLFW_PRESS) {
            draggingGizmo?.let { gizmo ->
                gizmo.onDragEnd(cancelled = true)
                draggingGizmo = null
            }
        }
    }

    /**
     * HUD 叠加层：Gizmo 显示开关按钮
     */
    @SubscribeEvent
    fun onRenderGui(event: RenderGuiEvent.Post) {
        if (!enabled) return
        // The button is skipped while a screen is open. onMouseButton uses the same condition, so
        // the button can be clicked only while it is drawn.
        if (mc.screen != null) return
        renderGizmoToggleButton(event.guiGraphics)
    }

    private fun renderGizmoToggleButton(guiGraphics: GuiGraphics) {
        val bounds = gizmoButtonBounds()
        val x = bounds.x
        val y = bounds.y
        val width = bounds.width
        val height = bounds.height

        val mouse = currentGuiMouse()
        val hovered = isInside(mouse.first, mouse.second, x, y, width, height)
        val on = gizmosVisible

        // The fill color has four states (on or off, each hovered or not). The border and text
        // color depend only on the on state.
        val fillColor = when {
            on && hovered -> 0xD04B7C2D.toInt()
            on -> 0xC03D6B24.toInt()
            hovered -> 0xD03F4349.toInt()
            else -> 0xC02A2E34.toInt()
        }
        val borderColor = if (on) 0xFF8BC34A.toInt() else 0xFF7A7F87.toInt()
        val text = if (on) "Gizmo: ON" else "Gizmo: OFF"
        val textColor = if (on) 0xFFE6FFD0.toInt() else 0xFFE5E7EB.toInt()

        // The background is filled first. The 1-pixel border is then drawn as four thin fills
        // along the top, bottom, left and right edges.
        guiGraphics.fill(x, y, x + width, y + height, fillColor)
        guiGraphics.fill(x, y, x + width, y + 1, borderColor)
        guiGraphics.fill(x, y + height - 1, x + width, y + height, borderColor)
        guiGraphics.fill(x, y, x + 1, y + height, borderColor)
        guiGraphics.fill(x + width - 1, y, x + width, y + height, borderColor)

        val textX = x + width / 2
        // The text is centered vertically assuming an 8-pixel font height: (18 - 8) / 2 = 5 pixels
        // below the top edge.
        val textY = y + (height - 8) / 2
        guiGraphics.drawCenteredString(mc.font, text, textX, textY, textColor)
    }

    /**
     * Returns true only when the cursor is over the button, after toggling visibility; the caller
     * then cancels the click.
     */
    private fun handleHudButtonClick(): Boolean {
        val bounds = gizmoButtonBounds()
        val mouse = currentGuiMouse()
        if (!isInside(mouse.first, mouse.second, bounds.x, bounds.y, bounds.width, bounds.height)) {
            return false
        }
        toggleGizmosVisible()
        return true
    }

    private fun gizmoButtonBounds(): ButtonBounds {
        // The button sits in the top-right corner. With a GUI-scaled width of 480, x = 480 - 92 -
        // 8 = 380 and y = 8.
        val x = mc.window.guiScaledWidth - GIZMO_BUTTON_WIDTH - GIZMO_BUTTON_MARGIN
        val y = GIZMO_BUTTON_MARGIN
        return ButtonBounds(x, y, GIZMO_BUTTON_WIDTH, GIZMO_BUTTON_HEIGHT)
    }

    private fun currentGuiMouse(): Pair<Double, Double> {
        // The cursor arrives in window pixels and is rescaled to GUI units. For a window 1920 wide
        // with a GUI width of 480, xpos 1600 maps to 400. The clamp to 1 avoids dividing by zero
        // for a zero-sized window.
        val windowWidth = mc.window.width.toDouble().coerceAtLeast(1.0)
        val windowHeight = mc.window.height.toDouble().coerceAtLeast(1.0)
        val mouseX = mc.mouseHandler.xpos() * mc.window.guiScaledWidth / windowWidth
        val mouseY = mc.mouseHandler.ypos() * mc.window.guiScaledHeight / windowHeight
        return mouseX to mouseY
    }

    private fun isInside(mouseX: Double, mouseY: Double, x: Int, y: Int, width: Int, height: Int): Boolean {
        // The bounds are half-open, so the right and bottom edge pixels count as outside.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height
    }

    /**
     * 屏幕坐标转世界射线
     */
    private fun screenToWorldRay(
        mouseX: Double,
        mouseY: Double,
        screenWidth: Double,
        screenHeight: Double,
        camera: Camera
    ): Pair<Vec3, Vec3> {
        // Converts the cursor to normalized device coordinates, with y flipped because window y
        // grows downward. The window center maps to (0, 0); the top-left corner maps to (-1, 1).
        val ndcX = (2.0 * mouseX / screenWidth - 1.0).toFloat()
        val ndcY = (1.0 - 2.0 * mouseY / screenHeight).toFloat()
        
        val fov = getEffectiveFov()
        // The projection is built with getEffectiveFov, so picking follows the debug FOV offset.
        val projectionMatrix = mc.gameRenderer.getProjectionMatrix(fov)
        
        // The view matrix is just the conjugated camera rotation, without translation, because
        // only a direction is needed; the ray origin is the camera position itself.
        val viewMatrix = Matrix4f().rotation(camera.rotation().conjugate(Quaternionf()))
        
        val invProjection = Matrix4f(projectionMatrix).invert()
        val invView = Matrix4f(viewMatrix).invert()
        
        val clipCoords = org.joml.Vector4f(ndcX, ndcY, -1f, 1f)
        val eyeCoords = invProjection.transform(clipCoords)
        // Setting z to -1 and w to 0 turns the unprojected point into a forward-pointing
        // direction, so the inverse view transform rotates it without translating it.
        eyeCoords.z = -1f
        eyeCoords.w = 0f
        val worldCoords = invView.transform(eyeCoords)
        
        val direction = Vec3(
            worldCoords.x.toDouble(),
            worldCoords.y.toDouble(),
            worldCoords.z.toDouble()
        ).normalize()
        
        return camera.position to direction
    }

    // ==================== 遮挡检测 ====================

    /** 按钮边界框 */
    private data class ButtonBounds(val x: Int, val y: Int, val width: Int, val height: Int)

    /**
     * 检测从相机到 Gizmo 位置之间是否有方块遮挡
     */
    private fun checkOcclusion(cameraPos: Vec3, gizmoPos: Vec3): Boolean {
        /**
         * Returns false when no level or player exists. The player is required as the collision
         * context entity for ClipContext.
         */
        val level = mc.level ?: return false
        val distance = cameraPos.distanceTo(gizmoPos)
        val player = mc.player ?: return false
        
        val hitResult = level.clip(ClipContext(
            cameraPos, gizmoPos,
            ClipContext.Block.VISUAL,
            ClipContext.Fluid.NONE,
            player
        ))
        
        /**
         * Hits within 0.1 blocks of the gizmo do not count. For a gizmo 5 blocks away, a hit at
         * 4.95 leaves it visible, while a hit at 3 marks it occluded.
         */
        if (hitResult.type == HitResult.Type.BLOCK) {
            val blockDist = cameraPos.distanceTo(hitResult.location)
            return blockDist < distance - 0.1
        }
        return false
    }
    
    // ==================== 骨骼坐标轴 ====================
    
    private const val BONE_AXES_GIZMO_ID = "bone_axes"
    
    /**
     * 更新/创建骨骼坐标轴 Gizmo
     */
    private fun updateBoneAxesGizmo(partialTick: Float) {
        // With no selected bone, a model without an origin, or a bone missing from the pose, the
        // gizmo is removed. A missing snapshot, final pose or animatable target only returns
        // early, which leaves the previous gizmo as it was.
        val boneName = DebugBridge.selectedBoneName
        if (boneName == null) {
            gizmos.remove(BONE_AXES_GIZMO_ID)
            return
        }
        
        val snapshot = DebugBridge.currentSnapshot ?: return
        val finalPose = snapshot.evaluatePhase.finalPose ?: return
        val entity = DebugBridge.targetEntity ?: return
        if (entity !is AnimationAnimatable<*>) return
        
        val model = entity.modelController.model
        val origin = model?.origin
        if (origin == null) {
            gizmos.remove(BONE_AXES_GIZMO_ID)
            return
        }
        
        // 获取骨骼全局 Transform
        val poseSpace = try {
            // An unrecognized pose-space name falls back to LOCAL instead of aborting the update.
            GraphPoseSpace.valueOf(finalPose.poseSpace)
        } catch (e: Exception) {
            GraphPoseSpace.LOCAL
        }
        val boneTransformsAnim = finalPose.boneTransforms.mapValues { (_, poseBone) ->
            AnimationPlaybackKeyData(poseBone.position, poseBone.rotation, poseBone.scale)
        }
        val poseData = PoseData(poseSpace, boneTransformsAnim)
        
        // Forward kinematics expects local-space transforms, so COMPONENT poses are converted
        // using the model origin first.
        val localPose = if (poseData.space == GraphPoseSpace.COMPONENT) {
            poseData.toLocalSpace(origin)
        } else {
            poseData
        }
        
        // A fresh cache map is passed on each call, so no global transforms are reused between
        // frames.
        val globalTransform = IkSpaceSolver.computeGlobalTransform(localPose, boneName, origin, mutableMapOf())
        if (globalTransform == null) {
            logger.debug("骨头 {} 在当前 Pose/Model 中不存在", boneName)
            gizmos.remove(BONE_AXES_GIZMO_ID)
            return
        }
        
        // globalTransform 位于模型空间，需要通过实体世界位置矩阵转换到世界坐标
        val entityMatrix = entity.getWorldPositionMatrix(partialTick)
        val pivotWorld = globalTransform.pivotPosition
        val pivotJoml = org.joml.Vector3f(
            pivotWorld.x.toFloat(),
            pivotWorld.y.toFloat(),
            pivotWorld.z.toFloat()
        )
        // The bone pivot is in model space and is carried into world space by the entity's
        // interpolated world matrix.
        entityMatrix.transformPosition(pivotJoml)
        val worldPos = Vec3(pivotJoml.x.toDouble(), pivotJoml.y.toDouble(), pivotJoml.z.toDouble())
        
        // 计算世界旋转（entityRotation * boneGlobalRotation）
        val entityRotation = org.joml.Quaternionf()
        entityMatrix.getNormalizedRotation(entityRotation)
        // The world rotation is the entity rotation followed by the bone's model-space rotation,
        // with the quaternions multiplied in that order.
        val worldRotation = org.joml.Quaternionf(entityRotation).mul(globalTransform.rotation)
        
        // 复用已有 Gizmo 实例
        var gizmo = gizmos[BONE_AXES_GIZMO_ID] as? BoneAxesGizmo
        // The instance is kept only when it shows the same bone. Selecting a different bone
        // replaces it with a new gizmo.
        if (gizmo != null && gizmo.boneName == boneName) {
            gizmo.position = worldPos
        } else {
            gizmo = BoneAxesGizmo(BONE_AXES_GIZMO_ID, worldPos, boneName)
            gizmos[BONE_AXES_GIZMO_ID] = gizmo
            logger.debug("创建骨骼坐标轴 Gizmo: {}", boneName)
        }
        gizmo.rotation = worldRotation
    }

    /**
     * The pivot is the first entry of the "default" IK target group, falling back to the
     * controller's left-foot IK bone. It falls back to the entity position when no model or bone
     * pose exists.
     */
    private fun resolveIkTracePivotWorld(entity: Entity, animatable: AnimationAnimatable<*>): Vec3 {
        val model = animatable.modelController.model ?: return entity.position()
        val groupedTargets = animatable.animController.resolveIkTargetGroups(model)
        val defaultTargets = groupedTargets["default"]
        val footBoneName = defaultTargets?.first
            ?: animatable.animController.leftFootBoneNameForIk

        val footBone = model.pose.bonePoses[footBoneName]
        val pivotWorld = footBone?.getWorldBonePivotInternal(Vec3.ZERO)?.toVec3()
        return pivotWorld ?: entity.position()
    }

    private fun updateIkTraceGizmos(partialTick: Float) {
        // Every early exit removes both trace gizmos, so stale trace handles never outlive their
        // visibility setting or their target.
        if (!ikTraceGizmosVisible) {
            gizmos.remove(IK_TRACE_UP_GIZMO_ID)
            gizmos.remove(IK_TRACE_DOWN_GIZMO_ID)
            return
        }

        val entity = DebugBridge.targetEntity
        if (entity == null) {
            gizmos.remove(IK_TRACE_UP_GIZMO_ID)
            gizmos.remove(IK_TRACE_DOWN_GIZMO_ID)
            return
        }
        if (entity !is AnimationAnimatable<*>) {
            gizmos.remove(IK_TRACE_UP_GIZMO_ID)
            gizmos.remove(IK_TRACE_DOWN_GIZMO_ID)
            return
        }

        val controller = entity.animController
        val pivotWorld = resolveIkTracePivotWorld(entity, entity)
        // The handles sit straight above and below the pivot. With a pivot y of 64, up 0.5 and
        // down 1.2, they are placed at 64.5 and 62.8.
        val upWorldPos = pivotWorld.add(0.0, controller.ikTraceUp.toDouble(), 0.0)
        val downWorldPos = pivotWorld.add(0.0, -controller.ikTraceDown.toDouble(), 0.0)

        var upGizmo = gizmos[IK_TRACE_UP_GIZMO_ID] as? IkTargetGizmo
        if (upGizmo == null) {
            upGizmo = IkTargetGizmo(
                IK_TRACE_UP_GIZMO_ID,
                upWorldPos,
                IK_TRACE_UP_GIZMO_ID,
                0xFFFBBF24.toInt(),
                0xFFFFE08A.toInt(),
                0xFFFBBF24.toInt(),
                0xFFFBBF24.toInt(),
                0xFFFBBF24.toInt()
            )
            gizmos[IK_TRACE_UP_GIZMO_ID] = upGizmo
        }

        var downGizmo = gizmos[IK_TRACE_DOWN_GIZMO_ID] as? IkTargetGizmo
        if (downGizmo == null) {
            downGizmo = IkTargetGizmo(
                IK_TRACE_DOWN_GIZMO_ID,
                downWorldPos,
                IK_TRACE_DOWN_GIZMO_ID,
                0xFF8B5CF6.toInt(),
                0xFFC4B5FD.toInt(),
                0xFF8B5CF6.toInt(),
                0xFF8B5CF6.toInt(),
                0xFF8B5CF6.toInt()
            )
            gizmos[IK_TRACE_DOWN_GIZMO_ID] = downGizmo
        }

        // 拖拽中不覆盖位置（拖拽由 Gizmo 自身管理），仅静止状态下同步 Gizmo 到配置
        if (!upGizmo.dragging) {
            upGizmo.position = upWorldPos
        }
        if (!downGizmo.dragging) {
            downGizmo.position = downWorldPos
        }

        // 先设置客户端期望值（仅本地应用），拖拽结束后再同步到服务端
        upGizmo.onValueChanged = { newPos ->
            val newUp = (newPos.y - pivotWorld.y).toFloat().coerceAtLeast(0f)
            controller.setIkTraceDebugOverride(newUp, controller.ikTraceDown)
        }

        downGizmo.onValueChanged = { newPos ->
            val newDown = (pivotWorld.y - newPos.y).toFloat().coerceAtLeast(0f)
            controller.setIkTraceDebugOverride(controller.ikTraceUp, newDown)
        }

        // 拖拽结束（未取消）时才同步到服务端
        upGizmo.onDragEndCallback = { _, cancelled ->
            if (!cancelled) {
                IkTraceSettingsSyncPayload.sendToServer(entity.id, controller.ikTraceUp, controller.ikTraceDown)
            }
        }
        downGizmo.onDragEndCallback = { _, cancelled ->
            if (!cancelled) {
                IkTraceSettingsSyncPayload.sendToServer(entity.id, controller.ikTraceUp, controller.ikTraceDown)
            }
        }
    }

    @SubscribeEvent
    fun onPhysicsTick(event: PhysicsLevelTickEvent.Post) {
        if (!enabled) return
        // Only client-side levels are sampled. This runs whether or not gizmos are visible, so
        // sampled positions stay current for when they are shown.
        if (!event.level.mcLevel.isClientSide) return

        val alignedWithRenderTick = event.level.tickCount % PHYSICS_SUBSTEPS_PER_TICK == 0
        if (!alignedWithRenderTick) return

        for (gizmo in gizmos.values) {
            val ikGizmo = gizmo as? IkTargetGizmo ?: continue
            // Each IK gizmo records its component-space position at this physics tick, which
            // getInterpolatedComponentPosition blends by partial tick during rendering.
            ikGizmo.sampleComponentPositionForTick()
        }
    }

    /**
     * 基于当前物理快照计算动画对象位置 Gizmo 的世界坐标，
     * 使其能平滑跟随物理实体移动/旋转。
     */
    private fun refreshAnimatableGizmoPositions(partialTick: Float) {
        // 当前 tick 的最终 pose 快照（用于 root motion 剥离补偿）
        val finalPoseSnapshot = DebugBridge.currentSnapshot?.evaluatePhase?.finalPose

        // 缓存当前处理的 animatable，优化重复计算
        var lastAnimatable: AnimationAnimatable<*>? = null
        // The strip delta is cached only for the animatable seen last. Consecutive gizmos of the
        // same animatable reuse it, including a null result.
        var cachedStripDelta: Matrix4f? = null

        for (gizmo in gizmos.values) {
            val ikGizmo = gizmo as? IkTargetGizmo ?: continue
            if (ikGizmo.dragging) continue

            // 每 gizmo 缓存的组件空间位置，由 sampleComponentPositionForTick() 采样
            val baseCompPos = ikGizmo.getInterpolatedComponentPosition(partialTick) ?: continue
            val animatable = ikGizmo.animatableRef?.get() ?: continue
            val entity = animatable.animatable as? Entity

            // 计算 root motion 剥离补偿（有缓存）
            val stripDelta = if (finalPoseSnapshot != null && ikGizmo.applyRootMotionStripDelta) {
                if (animatable !== lastAnimatable) {
                    cachedStripDelta = computeRootMotionStripDelta(animatable, finalPoseSnapshot)
                    lastAnimatable = animatable
                }
                cachedStripDelta
            } else null

            // 应用 root motion 剥离补偿
            val compPos = if (stripDelta != null) {
                val v = org.joml.Vector3f(
                    baseCompPos.x.toFloat(),
                    baseCompPos.y.toFloat(),
                    baseCompPos.z.toFloat(),
                )
                stripDelta.transformPosition(v)
                Vec3(v.x.toDouble(), v.y.toDouble(), v.z.toDouble())
            } else {
                baseCompPos
            }

            val worldMatrix = animatable.getWorldPositionMatrix(partialTick)
            val worldPosJoml = org.joml.Vector3f(
                compPos.x.toFloat(),
                compPos.y.toFloat(),
                compPos.z.toFloat(),
            )
            worldMatrix.transformPosition(worldPosJoml)
            val worldPos = Vec3(
                worldPosJoml.x.toDouble(),
                worldPosJoml.y.toDouble(),
                worldPosJoml.z.toDouble(),
            )

            if (logger.isDebugEnabled) {
                val oldPos = ikGizmo.position
                val dSqr = oldPos.distanceToSqr(worldPos)
                // Jump logging runs only at debug level and only when the squared distance from
                // the previous world position exceeds LOG_WORLD_JUMP_SQR.
                if (dSqr > LOG_WORLD_JUMP_SQR) {
                    val gt = mc.level?.gameTime
                    val shouldLog = if (gt != null) {
                        // put returns the previous game time, so a log is written only for the
                        // first jump of a gizmo within each game tick. With no level, every jump
                        // is logged.
                        val last = lastWorldJumpLoggedGameTime.put(ikGizmo.id, gt)
                        last != gt
                    } else {
                        true
                    }
                    if (shouldLog) {
                        val speedSqr = entity?.deltaMovement?.lengthSqr() ?: 0.0
                        val t = org.joml.Vector3f()
                        worldMatrix.getTranslation(t)
                        logger.debug(
                            "IK gizmo '{}' world jump: nodeId={}, entityId={}, tick={}, partialTick={}, speedSqr={}, componentPos={}, oldWorld={}, newWorld={}, dSqr={}, worldTranslation=({}, {}, {})",
                            ikGizmo.id,
                            ikGizmo.nodeId,
                            entity?.id,
                            entity?.tickCount,
                            partialTick,
                            speedSqr,
                            compPos,
                            oldPos,
                            worldPos,
                            dSqr,
                            t.x,
                            t.y,
                            t.z,
                        )
                    }
                }
            }
            ikGizmo.position = worldPos
        }
    }

    /**
     * 计算从含 root motion 的 pose 到剥离 root motion 后的 pose 之间的世界空间差值。
     *
     * 原理：对比原始 finalPose 与 stripRootMotionLocalPose 后的版本，
     * 通过正运动学分别计算骨骼的世界变换，再求相对差值。
     */
    private fun computeRootMotionStripDelta(
        animatable: AnimationAnimatable<*>,
        poseSnapshot: PoseDataSnapshot,
    ): Matrix4f? {
        val model = animatable.modelController.model ?: return null
        val origin = model.origin ?: return null
        val animController = animatable.animController
        val config = animController.rootMotionConfig

        // 仅当启用了 root motion 提取时才需要剥离
        if (!config.runtimePolicy.extractsRootMotion) return null

        // Turn 动画播放期间跳过 strip（gizmo 位置即为 turn 后的正确位置）
        val turnSystem = animController.graphAnimationController?.turnSystem
        // Stripping is skipped only when a turn system exists, is enabled, and is playing a turn
        // animation.
        val shouldStrip = turnSystem == null || !turnSystem.enabled || !turnSystem.isPlayingTurnAnimation
        if (!shouldStrip) return null

        // 解析当前 owner 的 root motion 骨骼
        val rootBoneName = animController.resolveRootMotionBoneNameForCurrentOwner(origin)

        // 从快照重建 raw pose (LOCAL 空间)
        val poseSpace = try {
            GraphPoseSpace.valueOf(poseSnapshot.poseSpace)
        } catch (e: Exception) {
            GraphPoseSpace.LOCAL
        }
        val boneTransformsAnim = poseSnapshot.boneTransforms.mapValues { (_, poseBone) ->
            AnimationPlaybackKeyData(poseBone.position, poseBone.rotation, poseBone.scale)
        }
        val rawPose = PoseData(poseSpace, boneTransformsAnim)
        // Rebuilt the same way as in updateBoneAxesGizmo, with a LOCAL fallback for unknown space
        // names and a COMPONENT-to-local conversion.
        val localPose = if (rawPose.space == GraphPoseSpace.COMPONENT) rawPose.toLocalSpace(origin) else rawPose

        // 原始 pose 的根骨骼世界变换
        val rawWorld = IkSpaceSolver.computeGlobalTransform(
            localPose, rootBoneName, origin, mutableMapOf()
        )?.worldMatrix ?: return null

        // 剥离 root motion 后的 pose
        val strippedLocal = stripRootMotionLocalPose(
            localPose, origin, rootBoneName, config.axisMask
        )

        // 剥离后 pose 的根骨骼世界变换
        val stripWorld = IkSpaceSolver.computeGlobalTransform(
            strippedLocal, rootBoneName, origin, mutableMapOf()
        )?.worldMatrix ?: return null

        // delta = stripWorld * rawWorld^-1
        return Matrix4f(stripWorld).mul(Matrix4f(rawWorld).invert())
    }

    /**
     * 在本地空间 pose 中沿 root motion 骨骼及其父链剥离 root motion。
     */
    private fun stripRootMotionLocalPose(
        localPose: PoseData,
        model: ModelOrigin,
        rootBoneName: String,
        axisMask: RootMotionAxisMask,
    ): PoseData {
        // toMutableMap makes a new map, so the caller's pose is not modified; the result is
        // returned as a copy of the pose holding the new map.
        val newBoneTransforms = localPose.boneTransforms.toMutableMap()
        var currentBone: ModelOriginBone? = model.getBone(rootBoneName)
        while (currentBone != null) {
            val boneName = currentBone.name
            val rootTransform = newBoneTransforms[boneName]
            // Bones in the parent chain that have no transform in this pose are passed over, and
            // the walk still continues to their parents.
            if (rootTransform != null) {
                val pos = rootTransform.position
                val strippedPos = Vec3(
                    if (axisMask.x) 0.0 else pos.x,
                    if (axisMask.y) 0.0 else pos.y,
                    if (axisMask.z) 0.0 else pos.z,
                )
                val rot = rootTransform.rotation
                val strippedRot = if (axisMask.yaw) Vec3(rot.x, 0.0, rot.z) else rot
                newBoneTransforms[boneName] = AnimationPlaybackKeyData(strippedPos, strippedRot, rootTransform.scale)
            }
            currentBone = currentBone.parent
        }
        return localPose.copy(boneTransforms = newBoneTransforms)
    }
}
