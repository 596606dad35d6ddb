/*
 * Runs a client-only RTS-style workspace camera and NPC placement tool while the workspace shell
 * screen's menu pane is open. The tick handler moves a free camera from keyboard input, the frame
 * handler submits its interpolated pose to CameraClientRuntime, and the screen forwards mouse
 * drags and scrolls to rotate, pan or dolly it. The cursor is unprojected through the last
 * submitted pose into a world ray. That ray picks placement blocks and NPCs, and it is sent to the
 * server in place and manage payloads. Each request carries a sequence id, and results change
 * state only when they match a pending id. All state lives in static fields, and cleanupAll resets
 * it when the session ends.
 */
package cn.velvatec.npc.integration.rts.client

import cn.velvatec.DbeCore
import cn.velvatec.animation.AnimationAnimatable
import cn.velvatec.animation.camera.client.CameraClientRuntime
import cn.velvatec.animation.camera.client.CameraRuntimeMath
import cn.velvatec.model.ModelIndex
import cn.velvatec.npc.camera.client.WorkspaceFreeCameraState
import cn.velvatec.npc.entity.BlankNpcEntity
import cn.velvatec.npc.entity.spawn.BlankNpcSpawnService
import cn.velvatec.npc.network.rts.C2SRtsNpcManagePayload
import cn.velvatec.npc.network.rts.C2SRtsNpcPlacePayload
import cn.velvatec.npc.network.rts.S2CRtsNpcManageResultPayload
import cn.velvatec.npc.network.rts.S2CRtsNpcPlaceResultPayload
import cn.velvatec.npc.network.ui.NpcEditableSettingsPayload
import cn.velvatec.ui.workspace.DbeWorkspaceTypedShellScreen
import com.mojang.blaze3d.platform.InputConstants
import com.mojang.blaze3d.systems.RenderSystem
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.player.LocalPlayer
import net.minecraft.client.renderer.LevelRenderer
import net.minecraft.client.renderer.RenderType
import net.minecraft.network.chat.Component
import net.minecraft.world.level.ClipContext
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.BlockHitResult
import net.minecraft.world.phys.HitResult
import net.minecraft.world.phys.Vec3
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn
import net.neoforged.bus.api.IEventBus
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.client.event.ClientTickEvent
import net.neoforged.neoforge.client.event.RenderFrameEvent
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent
import net.neoforged.neoforge.client.event.RenderLevelStageEvent
import net.neoforged.neoforge.client.gui.VanillaGuiLayers
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.network.PacketDistributor
import org.joml.Vector3f
import kotlin.math.abs
import kotlin.math.tan

@OnlyIn(Dist.CLIENT)
object RtsNpcPlacementClient {
    private val LOGGER = DbeCore.logger("RTSPlacement")
    /**
     * Maximum ray distance, in blocks, for the block clip and for NPC picking.
     */
    private const val RAY_LENGTH = 256.0
    /**
     * Cursor travel, in the coordinates the screen passes in, that a press must exceed before it
     * counts as a drag; below it, endViewportDrag returns false so the release can act as a click.
     */
    private const val DRAG_THRESHOLD = 1.5

    /**
     * position is the foot point centred on the target block; origin and direction are the cursor
     * ray, and the ray is what gets sent to the server.
     */
    private data class PlacementTarget(
        val position: Vec3,
        val origin: Vec3,
        val direction: Vec3,
    )

    /**
     * Remembered per request id so that a result is accepted only if both its action and its
     * entity match what was sent.
     */
    private data class PendingManageRequest(
        val action: String,
        val entityId: Int,
    )

    /**
     * Non-null while a template is chosen; this enables preview validity updates and yaw rotation.
     */
    @JvmStatic
    private var pendingTemplateId: String? = null

    /**
     * Its currentModelIndex selects which model the preview entity shows.
     */
    @JvmStatic
    private var pendingSettingsOverride: NpcEditableSettingsPayload? = null
    @JvmStatic
    private var pendingPackId: String = "default"

    /**
     * 0 means no placement request is in flight; any other value blocks new placements and freezes
     * the preview validity refresh.
     */
    @JvmStatic
    private var pendingPlacementRequestId = 0L

    @JvmStatic
    private var placementRequestSequence = 0L

    @JvmStatic
    private var manageRequestSequence = 0L

    /**
     * Entries are removed only by a matching result or by cleanupAll, so unanswered requests stay
     * until the session ends.
     */
    @JvmStatic
    private val pendingManageRequests = linkedMapOf<Long, PendingManageRequest>()

    @JvmStatic
    private var selectedNpcEntityId: Int? = null

    @JvmStatic
    private var selectedNpcName = ""

    /**
     * "move" or "copy" while an action is armed and waiting for the next cursor apply; otherwise
     * null.
     */
    @JvmStatic
    private var pendingNpcAction: String? = null

    /**
     * Master flag: every event handler and viewport call does nothing while this is false.
     */
    @JvmStatic
    private var menuCameraOpen = false

    /**
     * Created lazily by ensureMenuCamera; null before the first tick of a session and after
     * cleanup.
     */
    @JvmStatic
    private var freeCamera: WorkspaceFreeCameraState? = null

    /**
     * The last pose actually submitted; cursorRay prefers it so that picking matches what was
     * drawn.
     */
    @JvmStatic
    private var renderedCameraPose: CameraClientRuntime.CameraPose? = null

    /**
     * Captured together with menuPlayer when the camera is created; the tick handler ends the
     * session if either one later differs.
     */
    @JvmStatic
    private var menuLevel: ClientLevel? = null

    @JvmStatic
    private var menuPlayer: LocalPlayer? = null

    /**
     * -1 when no drag is active; button 1 rotates the camera and button 2 pans it.
     */
    @JvmStatic
    private var dragButton = -1

    @JvmStatic
    private var dragStartX = 0.0

    @JvmStatic
    private var dragStartY = 0.0

    @JvmStatic
    private var dragging = false

    @JvmStatic
    private var registered = false

    /**
     * Holds the preview target, its kind (idle, valid, pending or success) and its animation
     * scale.
     */
    @JvmStatic
    private val previewState = RtsNpcPlacementPreviewState()

    @JvmStatic
    private var previewEntity: BlankNpcEntity? = null

    /**
     * Model index the current previewEntity was built with; a mismatch forces a rebuild.
     */
    @JvmStatic
    private var previewModelIndex: String? = null

    /**
     * Facing sent with place and manage requests, changed in 90-degree steps or seeded from the
     * camera or from an NPC.
     */
    @JvmStatic
    private var placementYaw = 0f

    /**
     * Together with lastPoseLogNanos, this throttles the camera pose log in submitCameraPose.
     */
    @JvmStatic
    private var lastLoggedPose: CameraClientRuntime.CameraPose? = null

    @JvmStatic
    private var lastPoseLogNanos = 0L

    /**
     * The registered guard makes repeated calls harmless, and this object then subscribes to the
     * NeoForge game event bus.
     */
    @JvmStatic
    fun register(modEventBus: IEventBus) {
        if (registered) {
            return
        }
        registered = true
        NeoForge.EVENT_BUS.register(RtsNpcPlacementClient)
    }

    /**
     * Only raises the flag; the camera itself is built on the next ensureMenuCamera call or client
     * tick.
     */
    @JvmStatic
    fun beginMenuCameraSession() {
        menuCameraOpen = true
    }

    @JvmStatic
    fun finishMenuCameraSession() {
        cleanupAll()
    }

    /**
     * Seeds the camera at the player's position and yaw with the current FOV option, records the
     * level and player for the tick check, and submits the first pose at once so the first frame
     * already uses it.
     */
    @JvmStatic
    fun ensureMenuCamera() {
        if (!menuCameraOpen) {
            return
        }
        val minecraft = Minecraft.getInstance()
        val player = minecraft.player ?: return
        if (freeCamera == null) {
            menuLevel = minecraft.level
            menuPlayer = player
            freeCamera = WorkspaceFreeCameraState.initial(
                player.x,
                player.y,
                player.z,
                player.yRot,
                minecraft.options.fov().get().toFloat(),
            )
            submitCameraPose(freeCamera?.pose)
        }
    }

    /**
     * Tears down only the camera and keeps template, selection and preview. It always returns
     * false, and isMenuCameraClosePending is always false as well, so the release finishes
     * immediately.
     */
    @JvmStatic
    fun beginMenuCameraRelease(): Boolean {
        cleanupCamera()
        return false
    }

    @JvmStatic
    fun isMenuCameraClosePending(): Boolean = false

    @JvmStatic
    fun isMenuCameraRenderRestored(): Boolean = !menuCameraOpen

    /**
     * The order matters: first validate the session (player, level, screen type, same level and
     * player) and otherwise reset everything, then create the camera, and move only while the menu
     * pane is active.
     */
    @SubscribeEvent
    fun onClientTick(event: ClientTickEvent.Post) {
        if (!menuCameraOpen) {
            return
        }
        val minecraft = Minecraft.getInstance()
        val player = minecraft.player ?: run { cleanupAll(); return }
        if (minecraft.level == null || minecraft.screen !is DbeWorkspaceTypedShellScreen) {
            cleanupAll()
            return
        }
        if (menuLevel != null && menuLevel !== minecraft.level ||
            menuPlayer != null && menuPlayer !== player
        ) {
            cleanupAll()
            return
        }
        ensureMenuCamera()
        val screen = minecraft.screen as? DbeWorkspaceTypedShellScreen ?: return
        if (!screen.isMenuPaneActive) {
            return
        }
        val state = freeCamera ?: return
        // While a text field has focus, typing W/A/S/D must not fly the camera, so rotation
        // momentum only decays.
        if (screen.hasFocusedTextInput()) {
            state.decayRotation()
            return
        }
        val options = minecraft.options
        val window = minecraft.window.window
        // Each axis is one key minus its opposite. For example, holding both W and S gives 0;
        // Space or the up arrow raises the camera and the down arrow lowers it.
        val forward = (if (InputConstants.isKeyDown(window, InputConstants.KEY_W)) 1.0 else 0.0) -
            (if (InputConstants.isKeyDown(window, InputConstants.KEY_S)) 1.0 else 0.0)
        val strafe = (if (InputConstants.isKeyDown(window, InputConstants.KEY_A)) 1.0 else 0.0) -
            (if (InputConstants.isKeyDown(window, InputConstants.KEY_D)) 1.0 else 0.0)
        val vertical = (if (InputConstants.isKeyDown(window, InputConstants.KEY_SPACE) ||
                InputConstants.isKeyDown(window, InputConstants.KEY_UP)) 1.0 else 0.0) -
            (if (InputConstants.isKeyDown(window, InputConstants.KEY_DOWN)) 1.0 else 0.0)
        state.move(forward, strafe, vertical, options.keySprint.isDown, 0.05)
        // Rotation momentum decays on every tick except while a button-1 (rotate) drag is active.
        if (dragButton != 1) {
            state.decayRotation()
        }
    }

    @SubscribeEvent
    fun onRenderGuiLayer(event: RenderGuiLayerEvent.Pre) {
        // Hides the crosshair and the hotbar for the whole session.
        if (menuCameraOpen && (
                event.name == VanillaGuiLayers.CROSSHAIR ||
                    event.name == VanillaGuiLayers.HOTBAR
                )
        ) {
            event.isCanceled = true
        }
    }

    /**
     * Submits a partial-tick interpolated pose every frame so movement stays smooth between ticks;
     * submitCameraPose ignores a null pose before the camera exists.
     */
    @SubscribeEvent
    fun onRenderFrame(event: RenderFrameEvent.Pre) {
        if (!menuCameraOpen) {
            return
        }
        submitCameraPose(freeCamera?.renderPose(event.partialTick.getGameTimeDeltaPartialTick(true)))
    }

    /**
     * Draws in the AFTER_ENTITIES stage. Validity is recomputed only while a template is chosen
     * and no request is in flight; once a request is pending, previewState drives the pending and
     * success visuals instead.
     */
    @SubscribeEvent
    fun onRenderLevel(event: RenderLevelStageEvent) {
        if (!menuCameraOpen || event.stage != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return
        }
        if (pendingPlacementRequestId == 0L && pendingTemplateId != null) {
            previewState.updateValid(currentPlacementTarget()?.position)
        }
        val visual = previewState.visual()
        val target = visual.target ?: return
        val minecraft = Minecraft.getInstance()
        val level = minecraft.level ?: return
        val camera = event.camera.position
        // Only the VALID kind shows a ghost entity. Yaw is written to both the current and
        // previous rotation fields so that render interpolation doesn't swing it from an old
        // angle.
        val previewEntity = if (visual.kind == PlacementPreviewKind.VALID) {
            ensurePreviewEntity()?.also {
                snapPreviewEntity(it, target)
                it.yRot = placementYaw
                it.yRotO = placementYaw
                it.yBodyRot = placementYaw
                it.yBodyRotO = placementYaw
                it.yHeadRot = placementYaw
                it.yHeadRotO = placementYaw
            }
        } else {
            null
        }
        // Without an entity, a 0.6 by 1.8 by 0.6 box centred at target.y + 0.9 is used, which puts
        // its bottom exactly at target.y.
        val baseBox = previewEntity?.boundingBox
            ?: AABB.ofSize(Vec3(target.x, target.y + 0.9, target.z), 0.6, 1.8, 0.6)
        // VALID uses 0.95, matching the ghost's pose scale below; PENDING and SUCCESS take the
        // animated scale; IDLE returns and draws nothing. The 0.01 floor keeps the box from
        // collapsing to nothing.
        val scale = when (visual.kind) {
            PlacementPreviewKind.VALID -> 0.95f
            PlacementPreviewKind.PENDING,
            PlacementPreviewKind.SUCCESS -> visual.scale
            PlacementPreviewKind.IDLE -> return
        }.coerceAtLeast(0.01f)
        // The box shrinks toward its foot point and then becomes camera-relative. For example, a
        // box spanning target.y to target.y + 1.8 at scale 0.5 keeps its bottom and ends at
        // target.y + 0.9.
        val box = baseBox.scaledTowardsFoot(target, scale.toDouble())
            .move(-camera.x, -camera.y, -camera.z)
        val buffers = minecraft.renderBuffers().bufferSource()
        val poseStack = event.poseStack
        // The ghost is rendered at the origin of a pose translated to the target, with a 75% alpha
        // shader colour. endBatch flushes it while that colour is still set, before the colour and
        // blend are reset.
        if (visual.kind == PlacementPreviewKind.VALID && previewEntity != null) {
            poseStack.pushPose()
            poseStack.translate(target.x - camera.x, target.y - camera.y, target.z - camera.z)
            poseStack.scale(0.95f, 0.95f, 0.95f)
            RenderSystem.enableBlend()
            RenderSystem.setShaderColor(1f, 1f, 1f, 0.75f)
            minecraft.entityRenderDispatcher.render(
                previewEntity,
                0.0,
                0.0,
                0.0,
                previewEntity.yRot,
                event.partialTick.getGameTimeDeltaPartialTick(true),
                poseStack,
                buffers,
                LevelRenderer.getLightColor(level, previewEntity.blockPosition()),
            )
            buffers.endBatch()
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f)
            RenderSystem.disableBlend()
            poseStack.popPose()
        }
        // Green means a valid spot; cyan is used for the pending and success states.
        val (red, green, blue, fillAlpha) = when (visual.kind) {
            PlacementPreviewKind.VALID -> floatArrayOf(0.45f, 0.95f, 0.45f, 0.22f)
            else -> floatArrayOf(0.2f, 0.9f, 0.95f, 0.22f)
        }
        // A translucent fill, then a nearly opaque outline in the same colour; both batches are
        // flushed explicitly at the end.
        LevelRenderer.addChainedFilledBoxVertices(
            poseStack,
            buffers.getBuffer(RenderType.debugFilledBox()),
            box.minX,
            box.minY,
            box.minZ,
            box.maxX,
            box.maxY,
            box.maxZ,
            red,
            green,
            blue,
            fillAlpha,
        )
        LevelRenderer.renderLineBox(
            poseStack,
            buffers.getBuffer(RenderType.lines()),
            box,
            red,
            green,
            blue,
            0.95f,
        )
        buffers.endBatch(RenderType.debugFilledBox())
        buffers.endBatch(RenderType.lines())
    }

    /**
     * Accepts only buttons 1 and 2 while the session is open; true tells the screen that the press
     * was consumed.
     */
    @JvmStatic
    fun beginViewportDrag(button: Int, x: Double, y: Double): Boolean {
        if (!menuCameraOpen || button != 1 && button != 2) {
            return false
        }
        dragButton = button
        dragStartX = x
        dragStartY = y
        dragging = false
        return true
    }

    /**
     * For example, with a start at (100, 100), a cursor at (101, 101) is about 1.41 away, below
     * the threshold, so nothing moves yet; at (101, 102) it is about 2.24 and dragging starts. It
     * returns true even before the threshold so the screen still treats the event as handled.
     */
    @JvmStatic
    fun updateViewportDrag(x: Double, y: Double, deltaX: Double, deltaY: Double): Boolean {
        if (dragButton < 0 || !menuCameraOpen) {
            return false
        }
        if (!dragging && Math.hypot(x - dragStartX, y - dragStartY) > DRAG_THRESHOLD) {
            dragging = true
        }
        if (!dragging) {
            return true
        }
        val state = freeCamera ?: return true
        if (dragButton == 1) {
            state.rotate(deltaX, deltaY)
        } else {
            state.pan(deltaX, deltaY)
        }
        return true
    }

    /**
     * Ends the drag only for the button that started it, and returns whether it was a real drag,
     * so a short press can be handled as a click.
     */
    @JvmStatic
    fun endViewportDrag(button: Int): Boolean {
        if (button != dragButton) {
            return false
        }
        val wasDrag = dragging
        dragButton = -1
        dragging = false
        return wasDrag
    }

    /**
     * Button-agnostic variant that always clears the drag state.
     */
    @JvmStatic
    fun endViewportDrag(): Boolean {
        val wasDrag = dragging
        dragButton = -1
        dragging = false
        return wasDrag
    }

    /**
     * Returns false when no camera exists, so the screen can handle the scroll itself.
     */
    @JvmStatic
    fun scrollViewport(units: Double): Boolean {
        val state = freeCamera ?: return false
        state.dolly(units)
        return true
    }

    /**
     * Rotation is allowed only while a template is chosen or a move or copy is armed. Each call
     * adds ±90 degrees and normalizes the result through CameraRuntimeMath.
     */
    @JvmStatic
    fun rotatePlacementYaw(counterClockwise: Boolean): Boolean {
        if (pendingTemplateId == null && pendingNpcAction !in setOf("move", "copy")) {
            return false
        }
        val delta = if (counterClockwise) -90f else 90f
        placementYaw = CameraRuntimeMath.normalizeAngle(placementYaw + delta)
        return true
    }

    /**
     * Records the pose for cursorRay and hands it to the camera runtime. The first pose is always
     * logged; after that, a pose is logged at most every 250 ms and only if it moved more than
     * 0.01 blocks or turned more than 0.1 degrees, because && binds tighter than ||.
     */
    @JvmStatic
    private fun submitCameraPose(pose: CameraClientRuntime.CameraPose?) {
        val resolvedPose = pose ?: return
        renderedCameraPose = resolvedPose
        CameraClientRuntime.setRtsWorkspacePose(resolvedPose)
        val previous = lastLoggedPose
        val now = System.nanoTime()
        val shouldLog = previous == null ||
            now - lastPoseLogNanos >= 250_000_000L &&
            (
                abs(previous.x - resolvedPose.x) > 0.01 ||
                    abs(previous.y - resolvedPose.y) > 0.01 ||
                    abs(previous.z - resolvedPose.z) > 0.01 ||
                    abs(previous.yaw - resolvedPose.yaw) > 0.1f ||
                    abs(previous.pitch - resolvedPose.pitch) > 0.1f
                )
        if (shouldLog) {
            LOGGER.info(
                "RTS camera request: position=({}, {}, {}) yaw={} pitch={} fov={}",
                String.format("%.2f", resolvedPose.x),
                String.format("%.2f", resolvedPose.y),
                String.format("%.2f", resolvedPose.z),
                String.format("%.1f", resolvedPose.yaw),
                String.format("%.1f", resolvedPose.pitch),
                String.format("%.1f", resolvedPose.fov),
            )
            lastLoggedPose = resolvedPose
            lastPoseLogNanos = now
        }
    }

    /**
     * Passing null to setRtsWorkspacePose drops the override so that the normal camera resumes.
     * Template, selection and preview are not touched here.
     */
    @JvmStatic
    private fun cleanupCamera() {
        menuCameraOpen = false
        CameraClientRuntime.setRtsWorkspacePose(null)
        freeCamera = null
        renderedCameraPose = null
        menuLevel = null
        menuPlayer = null
        dragButton = -1
        dragging = false
        lastLoggedPose = null
    }

    /**
     * Full reset, covering the camera, template, selection, pending requests, yaw and preview, and
     * it discards the preview entity.
     */
    @JvmStatic
    private fun cleanupAll() {
        cleanupCamera()
        pendingTemplateId = null
        pendingSettingsOverride = null
        pendingPlacementRequestId = 0L
        selectedNpcEntityId = null
        selectedNpcName = ""
        pendingNpcAction = null
        pendingPackId = "default"
        pendingManageRequests.clear()
        placementYaw = 0f
        previewState.clear()
        discardPreviewEntity()
    }

    /**
     * Reuses the existing entity when its model index equals the requested one, including when
     * both are null. Otherwise it builds a fresh entity without physics or gravity. A blank or
     * unparsable index leaves the entity's default model.
     */
    @JvmStatic
    private fun ensurePreviewEntity(): BlankNpcEntity? {
        val minecraft = Minecraft.getInstance()
        val level = minecraft.level ?: return null
        val modelIndex = pendingSettingsOverride?.currentModelIndex
        previewEntity?.takeIf { previewModelIndex == modelIndex }?.let { return it }
        discardPreviewEntity()
        val entity = BlankNpcSpawnService.create(level) ?: return null
        entity.noPhysics = true
        entity.setNoGravity(true)
        entity.isCustomNameVisible = false
        val modelIndexValue = modelIndex
            ?.takeIf { it.isNotBlank() }
            ?.let { ModelIndex.parse(it) }
        if (modelIndexValue != null) {
            (entity as? AnimationAnimatable<*>)
                ?.modelController
                ?.setModel(modelIndexValue)
        }
        previewModelIndex = modelIndex
        previewEntity = entity
        return entity
    }

    /**
     * Setting the previous-position fields too makes both rendering and the bounding box sit at
     * the target without interpolating from an older spot.
     */
    @JvmStatic
    private fun snapPreviewEntity(entity: BlankNpcEntity, target: Vec3) {
        entity.setPos(target.x, target.y, target.z)
        entity.xo = target.x
        entity.yo = target.y
        entity.zo = target.z
    }

    @JvmStatic
    private fun discardPreviewEntity() {
        previewEntity?.discard()
        previewEntity = null
        previewModelIndex = null
    }

    /**
     * Casts the cursor ray up to RAY_LENGTH against block outlines, ignoring fluids, and targets
     * the block in front of the hit face. For example, a hit on the top face of (10, 64, -3) gives
     * (10, 65, -3) and a target of (10.5, 65.0, -2.5). It returns null when the spot is outside
     * the world border or collides with anything.
     */
    @JvmStatic
    private fun currentPlacementTarget(): PlacementTarget? {
        val minecraft = Minecraft.getInstance()
        val level = minecraft.level ?: return null
        val player = minecraft.player ?: return null
        val ray = cursorRay() ?: return null
        val (origin, direction) = ray
        val hit = level.clip(
            ClipContext(
                origin,
                origin.add(direction.scale(RAY_LENGTH)),
                ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE,
                player,
            ),
        ) as? BlockHitResult ?: return null
        if (hit.type != HitResult.Type.BLOCK) {
            return null
        }
        val pos = hit.blockPos.relative(hit.direction)
        if (!level.worldBorder.isWithinBounds(pos)) {
            return null
        }
        val target = Vec3(pos.x + 0.5, pos.y.toDouble(), pos.z + 0.5)
        // Validity uses the preview entity's real bounding box, which also snaps that entity to
        // the target; when no entity can be built, the fixed fallback box is tested instead.
        val valid = ensurePreviewEntity()?.let { entity ->
            snapPreviewEntity(entity, target)
            level.noCollision(entity, entity.boundingBox)
        } ?: level.noCollision(AABB.ofSize(Vec3(target.x, target.y + 0.9, target.z), 0.6, 1.8, 0.6))
        return if (valid) PlacementTarget(target, origin, direction) else null
    }

    /**
     * Each bound moves toward the foot point by the given factor; a factor of 1 returns the same
     * box.
     */
    @JvmStatic
    private fun AABB.scaledTowardsFoot(bottom: Vec3, scale: Double): AABB = AABB(
        bottom.x + (minX - bottom.x) * scale,
        bottom.y + (minY - bottom.y) * scale,
        bottom.z + (minZ - bottom.z) * scale,
        bottom.x + (maxX - bottom.x) * scale,
        bottom.y + (maxY - bottom.y) * scale,
        bottom.z + (maxZ - bottom.z) * scale,
    )

    /**
     * A blank id becomes "default", and yaw resets to the camera's facing. Setting the pending id
     * to 0 means a late result from an earlier request no longer matches. The preview entity is
     * kept only when its model index is unchanged.
     */
    @JvmStatic
    fun selectMenuTemplate(
        templateId: String,
        settingsOverride: NpcEditableSettingsPayload?,
        packId: String = "default",
    ) {
        pendingTemplateId = templateId.ifBlank { "default" }
        pendingSettingsOverride = settingsOverride
        pendingPackId = packId
        resetPlacementYaw()
        pendingPlacementRequestId = 0L
        previewState.clear()
        if (previewModelIndex != settingsOverride?.currentModelIndex) {
            discardPreviewEntity()
        }
    }

    /**
     * Unlike cleanupAll, this leaves the camera, the NPC selection and placementYaw as they are.
     */
    @JvmStatic
    fun clearMenuTemplate() {
        pendingTemplateId = null
        pendingSettingsOverride = null
        pendingPlacementRequestId = 0L
        previewState.clear()
        discardPreviewEntity()
        pendingPackId = "default"
    }

    /**
     * Display label for the chosen template: the "__new_npc__" id and null each map to a fixed
     * label, and any other id is shown as is.
     */
    @JvmStatic
    fun selectedTemplateId(): String = when (pendingTemplateId) {
        "__new_npc__" -> "\u65b0 NPC"
        null -> "\u672a\u9009\u62e9"
        else -> pendingTemplateId ?: "\u672a\u9009\u62e9"
    }

    @JvmStatic
    fun hasSelectedTemplate(): Boolean = pendingTemplateId != null

    @JvmStatic
    fun hasSelectedNpc(): Boolean = selectedNpcEntityId != null

    @JvmStatic
    fun selectedNpcName(): String = selectedNpcName.ifBlank { "\u672a\u9009\u62e9" }

    /**
     * -1 when nothing is selected, matching the miss value of npcEntityIdFromCursor.
     */
    @JvmStatic
    fun selectedNpcEntityId(): Int = selectedNpcEntityId ?: -1

    /**
     * Empty when nothing is armed.
     */
    @JvmStatic
    fun pendingNpcActionLabel(): String = when (pendingNpcAction) {
        "move" -> "\u62d6\u52a8"
        "copy" -> "\u590d\u5236"
        else -> ""
    }

    /**
     * npcEntityIdFromCursor returns -1 after telling the player there is no target, so only
     * positive ids go on to selectNpc.
     */
    @JvmStatic
    fun selectNpcFromCursor(): Boolean {
        val entityId = npcEntityIdFromCursor()
        return entityId > 0 && selectNpc(entityId)
    }

    @JvmStatic
    fun npcEntityIdFromCursor(): Int {
        val minecraft = Minecraft.getInstance()
        val npc = findNpcUnderCursor() ?: run {
            minecraft.player?.displayClientMessage(
                Component.translatable("message.dbe_npc.placement.no_target_npc"),
                false,
            )
            return -1
        }
        return npc.id
    }

    /**
     * The id must resolve in the client level to a living BlankNpcEntity. Any armed move or copy
     * is cleared, so changing the selection disarms it.
     */
    @JvmStatic
    fun selectNpc(entityId: Int): Boolean {
        val minecraft = Minecraft.getInstance()
        val npc = minecraft.level?.getEntity(entityId) as? BlankNpcEntity
        if (npc == null || !npc.isAlive) {
            minecraft.player?.displayClientMessage(
                Component.translatable("message.dbe_npc.placement.selected_missing"),
                false,
            )
            return false
        }
        selectedNpcEntityId = npc.id
        selectedNpcName = npc.displayName?.string ?: npc.name.string
        pendingNpcAction = null
        return true
    }

    /**
     * save and delete are sent at once. move and copy only arm the action and seed placementYaw
     * from the NPC's current yaw (or keep the current value); the next
     * applyPendingNpcActionFromCursor sends it. Unknown actions return false.
     */
    @JvmStatic
    fun runSelectedNpcAction(action: String): Boolean {
        val entityId = selectedNpcEntityId
        val player = Minecraft.getInstance().player
        if (entityId == null) {
            player?.displayClientMessage(
                Component.translatable("message.dbe_npc.placement.select_npc_first"),
                false,
            )
            return false
        }
        return when (action) {
            "save", "delete" -> sendManageAction(action, entityId)
            "move", "copy" -> {
                pendingNpcAction = action
                placementYaw = CameraRuntimeMath.normalizeAngle(
                    (Minecraft.getInstance().level?.getEntity(entityId) as? BlankNpcEntity)?.yRot
                        ?: placementYaw,
                )
                player?.displayClientMessage(Component.translatable("message.dbe_npc.placement.click_target"), false)
                true
            }
            else -> false
        }
    }

    /**
     * The action is cleared before sending, so it is disarmed even if sendManageAction fails for
     * lack of a cursor ray.
     */
    @JvmStatic
    fun applyPendingNpcActionFromCursor(): Boolean {
        val action = pendingNpcAction ?: return false
        val entityId = selectedNpcEntityId
        val player = Minecraft.getInstance().player
        if (entityId == null) {
            pendingNpcAction = null
            player?.displayClientMessage(
                Component.translatable("message.dbe_npc.placement.select_npc_first"),
                false,
            )
            return false
        }
        pendingNpcAction = null
        return sendManageAction(action, entityId)
    }

    @JvmStatic
    fun placeSelectedFromMenu(): Boolean {
        val templateId = pendingTemplateId ?: run {
            Minecraft.getInstance().player?.displayClientMessage(
                Component.translatable("message.dbe_npc.placement.select_from_page"),
                false,
            )
            return false
        }
        return placeTemplateNow(templateId, pendingSettingsOverride)
    }

    /**
     * Like selectMenuTemplate, but it leaves pack id and preview untouched and tells the player to
     * return to the window; it does nothing without a player.
     */
    @JvmStatic
    fun beginPlacement(templateId: String, settingsOverride: NpcEditableSettingsPayload?) {
        val player = Minecraft.getInstance().player ?: return
        pendingTemplateId = templateId.ifBlank { "default" }
        pendingSettingsOverride = settingsOverride
        resetPlacementYaw()
        pendingPlacementRequestId = 0L
        player.displayClientMessage(
            Component.translatable("message.dbe_npc.placement.return_to_window"),
            false,
        )
    }

    /**
     * Only one placement may be in flight. The payload carries the cursor ray, the yaw, the
     * override, the request id and the pack id; the locally computed position is used only to
     * start the pending preview.
     */
    @JvmStatic
    private fun placeTemplateNow(templateId: String, settingsOverride: NpcEditableSettingsPayload?): Boolean {
        val player = Minecraft.getInstance().player ?: return false
        if (pendingPlacementRequestId > 0L) {
            player.displayClientMessage(Component.translatable("message.dbe_npc.placement.placing"), false)
            return false
        }
        val target = currentPlacementTarget() ?: run {
            player.displayClientMessage(Component.translatable("message.dbe_npc.placement.no_position"), false)
            return false
        }
        val requestId = nextPlacementRequestId()
        PacketDistributor.sendToServer(
            C2SRtsNpcPlacePayload(
                templateId,
                target.origin.x,
                target.origin.y,
                target.origin.z,
                target.direction.x,
                target.direction.y,
                target.direction.z,
                placementYaw,
                settingsOverride,
                requestId,
                pendingPackId,
            ),
        )
        pendingPlacementRequestId = requestId
        previewState.beginPending(requestId, target.position)
        return true
    }

    /**
     * Results with a non-positive id or an id other than the pending one are ignored. On success
     * the template is cleared so the next click does not place again; on failure it stays selected
     * for another try.
     */
    @JvmStatic
    fun applyPlacementResult(payload: S2CRtsNpcPlaceResultPayload) {
        if (payload.requestId <= 0L || payload.requestId != pendingPlacementRequestId) {
            return
        }
        previewState.applyResult(payload.requestId, payload.ok)
        pendingPlacementRequestId = 0L
        Minecraft.getInstance().player?.displayClientMessage(Component.literal(payload.message), false)
        if (payload.ok) {
            pendingTemplateId = null
            pendingSettingsOverride = null
            discardPreviewEntity()
        }
    }

    /**
     * A result must match the stored id, action and entity. A successful delete clears the
     * selection if it was that NPC and tells the open workspace screen.
     */
    @JvmStatic
    fun applyManageResult(payload: S2CRtsNpcManageResultPayload) {
        val pending = pendingManageRequests[payload.requestId]
        if (payload.requestId <= 0L ||
            pending == null ||
            pending.action != payload.action ||
            pending.entityId != payload.entityId
        ) {
            return
        }
        pendingManageRequests.remove(payload.requestId)
        val minecraft = Minecraft.getInstance()
        minecraft.player?.displayClientMessage(Component.literal(payload.message), false)
        if (payload.ok && payload.action == "delete") {
            if (selectedNpcEntityId == payload.entityId) {
                selectedNpcEntityId = null
                selectedNpcName = ""
                pendingNpcAction = null
            }
            val workspace = minecraft.screen as? DbeWorkspaceTypedShellScreen
            workspace?.acceptPlacedNpcDeleted(payload.entityId)
        }
    }

    /**
     * Ids start at 1 and increase. If the counter ever wraps to zero or below it restarts at 1,
     * keeping 0 free to mean "none pending".
     */
    @JvmStatic
    private fun nextPlacementRequestId(): Long {
        placementRequestSequence++
        if (placementRequestSequence <= 0L) {
            placementRequestSequence = 1L
        }
        return placementRequestSequence
    }

    @JvmStatic
    private fun nextManageRequestId(): Long {
        manageRequestSequence++
        if (manageRequestSequence <= 0L) {
            manageRequestSequence = 1L
        }
        return manageRequestSequence
    }

    /**
     * Without a cursor ray nothing is recorded or sent. The request is registered before sending
     * so its result can be matched, and placementYaw travels with every action.
     */
    @JvmStatic
    private fun sendManageAction(action: String, entityId: Int): Boolean {
        val ray = cursorRay() ?: return false
        val (origin, direction) = ray
        val requestId = nextManageRequestId()
        pendingManageRequests[requestId] = PendingManageRequest(action, entityId)
        PacketDistributor.sendToServer(
            C2SRtsNpcManagePayload(
                action,
                entityId,
                origin.x,
                origin.y,
                origin.z,
                direction.x,
                direction.y,
                direction.z,
                placementYaw,
                requestId,
            ),
        )
        return true
    }

    /**
     * Prefers the free camera's yaw, then the player's, then 0.
     */
    @JvmStatic
    private fun resetPlacementYaw() {
        val yaw = freeCamera?.pose?.yaw ?: Minecraft.getInstance().player?.yRot ?: 0f
        placementYaw = CameraRuntimeMath.normalizeAngle(yaw)
    }

    /**
     * Candidates are living NPCs inside the ray's bounding box inflated by 1 block. Each hitbox is
     * inflated by 0.35 and clipped against the ray segment, and the NPC whose hit point is nearest
     * to the origin, by squared distance, wins.
     */
    @JvmStatic
    private fun findNpcUnderCursor(): BlankNpcEntity? {
        val level = Minecraft.getInstance().level ?: return null
        val (origin, direction) = cursorRay() ?: return null
        val end = origin.add(direction.scale(RAY_LENGTH))
        val bounds = AABB(origin, end).inflate(1.0)
        return level.getEntitiesOfClass(BlankNpcEntity::class.java, bounds) { it.isAlive }
            .mapNotNull { npc ->
                val hit = npc.boundingBox.inflate(0.35).clip(origin, end).orElse(null)
                    ?: return@mapNotNull null
                npc to origin.distanceToSqr(hit)
            }
            .minByOrNull { (_, distance) -> distance }
            ?.first
    }

    /**
     * The mouse position comes in window coordinates and is scaled to framebuffer pixels; for
     * example, a 1280-wide window with a 2560-pixel framebuffer gives a scale of 2. A zero-sized
     * framebuffer yields no ray.
     */
    @JvmStatic
    private fun cursorRay(): Pair<Vec3, Vec3>? {
        val minecraft = Minecraft.getInstance()
        val pose = renderedCameraPose ?: freeCamera?.pose ?: return null
        val window = minecraft.window
        if (window.width <= 0 || window.height <= 0) {
            return null
        }
        val scaleX = window.width.toDouble() / window.screenWidth.toDouble().coerceAtLeast(1.0)
        val scaleY = window.height.toDouble() / window.screenHeight.toDouble().coerceAtLeast(1.0)
        val mouseX = minecraft.mouseHandler.xpos() * scaleX
        val mouseY = minecraft.mouseHandler.ypos() * scaleY
        // Unproject the cursor through the camera frustum into a world-space ray direction.
        val cameraRotation = CameraRuntimeMath.toQuaternion(pose.yaw, pose.pitch, pose.roll)
        val forward = cameraRotation.transform(Vector3f(0f, 0f, -1f))
        val right = cameraRotation.transform(Vector3f(1f, 0f, 0f))
        val up = cameraRotation.transform(Vector3f(0f, 1f, 0f))
        // Maps pixels to the range -1..1: the left edge is -1 and the right edge +1, and Y is
        // flipped so the top is +1.
        val normalizedX = 2.0 * mouseX / window.width.toDouble() - 1.0
        val normalizedY = 1.0 - 2.0 * mouseY / window.height.toDouble()
        // FOV is treated as vertical, and the horizontal tangent is widened by the aspect ratio.
        // For example, at 70 degrees tanHalfY is about 0.700 and at 16:9 tanHalfX is about 1.245,
        // so the right edge points along forward plus 1.245 times right before normalizing.
        val tanHalfY = tan(Math.toRadians(pose.fov.toDouble()) * 0.5)
        val tanHalfX = tanHalfY * window.width.toDouble() / window.height.toDouble()
        val direction = forward
            .add(Vector3f(right).mul((normalizedX * tanHalfX).toFloat()))
            .add(Vector3f(up).mul((normalizedY * tanHalfY).toFloat()))
            .normalize()
        return Pair(
            Vec3(pose.x, pose.y, pose.z),
            Vec3(direction.x.toDouble(), direction.y.toDouble(), direction.z.toDouble()),
        )
    }
}
