/*
 * Draws a 3D preview of a living entity inside a UI element and lets the user rotate it by
 * dragging and zoom it with the wheel. Each frame, drawBackgroundAdditional picks a render path.
 * Animated client players, and entities that are not AnimationAnimatable, go through the vanilla
 * inventory entity renderer. Other animatable entities are drawn from a ModelInstance found by
 * resolvePreviewModelInstance, and fall back to vanilla when no instance with bones exists. The
 * mouse listeners set up in init change rotationX, rotationY and scale. The model path reads all
 * three, while the vanilla path reads only scale and the mouse position. setEntity clears the
 * cached instance and resets the view.
 */
package cn.velvatec.ui.npc

import cn.velvatec.animation.AnimationAnimatable
import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.model.ModelIndex
import cn.velvatec.model.ModelInstance
import cn.velvatec.model.equipment.binding.ModelEquipmentBindingConfig
import cn.velvatec.model.equipment.binding.ModelEquipmentBindingRegistry
import cn.velvatec.model.equipment.renderer.ModelEquipmentRenderer
import cn.velvatec.model.origin.ModelOrigin
import cn.velvatec.model.renderer.core.render

import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.inventory.InventoryScreen
import net.minecraft.client.model.HumanoidArmorModel
import net.minecraft.client.model.geom.ModelLayers
import net.minecraft.client.player.AbstractClientPlayer
import net.minecraft.client.renderer.RenderType
import net.minecraft.client.renderer.Sheets
import net.minecraft.client.renderer.texture.OverlayTexture
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.util.Mth
import net.minecraft.world.entity.LivingEntity

import org.joml.Matrix4f
import org.joml.Quaternionf
import org.joml.Vector3f

/**
 * NPC 通用模型预览 UI Widget。
 *
 * 优先渲染 [ModelInstance] 的方块；找不到可用模型或渲染失败时，才降级为渲染 Vanilla 实体。
 */
class NpcModelPreviewWidget(
    private var entity: LivingEntity?,
    private val equipmentBindingConfigProvider: (() -> ModelEquipmentBindingConfig?)? = null,
    private val modelIndexProvider: (() -> ModelIndex?)? = null,
    private val drawBackground: Boolean = true,
    private val drawBorder: Boolean = true,
    private val interactionPredicate: ((mouseX: Double, mouseY: Double) -> Boolean)? = null,
    initialScale: Float = 60f,
    private val verticalBias: Float = 0.3f,
    private val fitToBounds: Boolean = false,
) : UIElement() {

    /**
     * Pitch and yaw in degrees, changed only by onMouseDrag; pitch is clamped to -89..89 so the
     * model cannot tip past vertical.
     */
    private var rotationX: Float = 0f
    private var rotationY: Float = 0f

    /**
     * Set only by a left-button press that onMouseDown accepts; cleared by a left mouseUp, by
     * dragEnd or by setEntity.
     */
    private var isDragging: Boolean = false
    private var lastMouseX: Double = 0.0
    private var lastMouseY: Double = 0.0

    /**
     * Zoom used when fitToBounds is false, kept within 10..150 by init and onMouseWheel; for
     * example an initialScale of 200 starts at 150.
     */
    private var scale: Float
    private val minScale: Float = 10f
    private val maxScale: Float = 150f

    /**
     * Instance built for a provider-supplied index, reused only while the index, the animatable
     * and the origin object all still match.
     */
    private var previewModelIndex: ModelIndex? = null
    private var previewModelInstance: ModelInstance? = null

    /**
     * Limits the stack trace and chat message to the first render failure in this widget's life;
     * setEntity does not reset it.
     */
    private var hasLoggedRenderError: Boolean = false

    /**
     * Built on first use inside renderOModel, so the armor layers are baked and the trim atlas is
     * fetched only when equipment is actually drawn.
     */
    private val equipmentRenderer: ModelEquipmentRenderer by lazy {
        val mc = Minecraft.getInstance()
        val heldItemRenderer = mc.entityRenderDispatcher.itemInHandRenderer
        val innerArmorModel = HumanoidArmorModel<LivingEntity>(
            mc.entityModels.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR)
        )
        val outerArmorModel = HumanoidArmorModel<LivingEntity>(
            mc.entityModels.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR)
        )
        val trimAtlas = mc.modelManager.getAtlas(Sheets.ARMOR_TRIMS_SHEET)
        ModelEquipmentRenderer(heldItemRenderer, innerArmorModel, outerArmorModel, trimAtlas)
    }

    /**
     * Content-box values truncated to ints; width and height are at least 1, so later divisions
     * and scissor rectangles never see zero.
     */
    private val x: Int get() = getContentX().toInt()
    private val y: Int get() = getContentY().toInt()
    private val width: Int get() = getContentWidth().toInt().coerceAtLeast(1)
    private val height: Int get() = getContentHeight().toInt().coerceAtLeast(1)

    init {
        layout {
            it.widthPercent(100f)
            it.heightPercent(100f)
        }
        overflowVisible = false

        // A left press starts a drag through startDrag, after which dragSourceUpdate events drive
        // rotation until the release or dragEnd clears isDragging.
        addEventListener("mouseDown", ::onMouseDown)
        addEventListener("mouseUp") { e ->
            if (e.button == 0) isDragging = false
        }
        addEventListener("dragSourceUpdate", ::onMouseDrag)
        addEventListener("dragEnd") { isDragging = false }
        addEventListener("mouseWheel", ::onMouseWheel)

        // Set here because initialScale is a plain constructor parameter, not a property.
        scale = initialScale.coerceIn(minScale, maxScale)
    }

    /**
     * Clearing the cache makes resolvePreviewModelInstance rebuild for the new entity, and the
     * view returns to face-on; the zoom is kept.
     */
    fun setEntity(newEntity: LivingEntity?) {
        entity = newEntity
        previewModelIndex = null
        previewModelInstance = null
        isDragging = false
        rotationX = 0f
        rotationY = 0f
    }

    override fun onRemoved() {
        // Drops the entity reference and cached instance when the element leaves the UI.
        setEntity(null)
        super.onRemoved()
    }

    override fun drawBackgroundAdditional(guiContext: GUIContext) {
        super.drawBackgroundAdditional(guiContext)

        val graphics = guiContext.graphics
        val mouseX = guiContext.mouseX.toInt()
        val mouseY = guiContext.mouseY.toInt()

        if (drawBackground) graphics.fill(x, y, x + width, y + height, 0x88000000.toInt())

        // Copied to a local so the smart cast to non-null works on the mutable property.
        val currentEntity = entity
        if (currentEntity == null) {
            graphics.drawCenteredString(
                Minecraft.getInstance().font,
                Component.translatable("screen.dbe_npc.model_preview.empty"),
                x + width / 2,
                y + height / 2,
                0xFFFFFF
            )
            return
        }

        try {
            // The provider's index takes priority over the entity's controller model; it is used
            // here only to decide whether a client player counts as an animated player.
            val requestedModelIndex = modelIndexProvider?.invoke()
                ?: (currentEntity as? AnimationAnimatable<*>)?.modelController?.model?.index
            if (currentEntity is AbstractClientPlayer && ModelDefaultHumanoid.isAnimatedPlayer(requestedModelIndex)) {
                renderVanillaEntity(graphics, currentEntity, mouseX, mouseY)
            } else if (currentEntity is AnimationAnimatable<*>) {
                val modelInstance = resolvePreviewModelInstance(currentEntity)
                // renderOModel runs only when an instance exists; a false result (no bones) sends
                // the entity to the vanilla renderer instead.
                val renderedModel = modelInstance != null &&
                    renderOModel(graphics, currentEntity, modelInstance, guiContext.partialTick)
                if (!renderedModel) renderVanillaEntity(graphics, currentEntity, mouseX, mouseY)
            } else {
                renderVanillaEntity(graphics, currentEntity, mouseX, mouseY)
            }
        } catch (e: Exception) {
            // Any exception from either path replaces the model with a red failure message; the
            // border is still drawn afterwards.
            graphics.drawCenteredString(
                Minecraft.getInstance().font,
                Component.translatable("screen.dbe_npc.model_preview.failed"),
                x + width / 2,
                y + height / 2,
                0xFF0000
            )
            if (!hasLoggedRenderError) {
                hasLoggedRenderError = true
                e.printStackTrace()
                val mcPlayer = Minecraft.getInstance().player
                if (mcPlayer != null) {
                    mcPlayer.sendSystemMessage(
                        Component.literal("NPC 模型预览渲染异常: ${e.javaClass.simpleName}: ${e.message ?: ""}")
                    )
                }
            }
        }

        // Drawn last so the outline sits on top of the model.
        if (drawBorder) graphics.renderOutline(x, y, width, height, 0xFFFFFFFF.toInt())
    }

    /** 使用 OModel/ModelInstance 作为 NPC 的实际模型渲染数据。 */
    private fun renderOModel(graphics: GuiGraphics, entity: AnimationAnimatable<*>, modelInstance: ModelInstance, partialTick: Float): Boolean {
        // Returns false only when the origin has no bones, and true after drawing. Exceptions
        // propagate to the caller, and the finally block still undoes the scissor and the pose
        // push.
        modelInstance.ensureRenderFrameCache(partialTick)
        // Same pitch, yaw and half-turn that are later applied to the pose stack; used here only
        // to measure the rotated model for fitting.
        val rotationMatrix = Quaternionf()
            .rotationX((rotationX * Math.PI / 180f).toFloat())
            .rotateY((rotationY * Math.PI / 180f).toFloat())
            .rotateY(Mth.PI)

        // Starting at plus and minus infinity lets the first finite vertex set both corners; if no
        // finite vertex is found, they stay infinite and fitting is skipped this frame.
        val bounds = Vector3f(Float.POSITIVE_INFINITY)
        val maximumBounds = Vector3f(Float.NEGATIVE_INFINITY)
        if (fitToBounds) {
            // Each bone is placed with its parent chain under the preview rotation, giving cube
            // vertices in model units.
            modelInstance.origin.bones.values.forEach { bone ->
                val matrix = bone.applyTransformWithParents(
                    modelInstance.pose,
                    Matrix4f().rotate(rotationMatrix),
                    partialTick,
                )
                bone.cubes.forEach { cube ->
                    cube.getTransformedVertices(Matrix4f(matrix)).forEach { vertex ->
                        if (vertex.isFinite()) {
                            bounds.min(vertex)
                            maximumBounds.max(vertex)
                        }
                    }
                }
            }
        }
        val fitThisFrame = fitToBounds && bounds.isFinite && maximumBounds.isFinite
        // Fits the rotated box into the content area with 3 pixels of margin per side. Example:
        // content 106x206 with a box 1.0 wide and 2.0 tall gives min(100/1, 200/2) = 100. Extents
        // are clamped to 0.01 so flat models do not divide by zero.
        val modelScale = if (fitThisFrame) {
            minOf(
                (width - 6f).coerceAtLeast(1f) / (maximumBounds.x - bounds.x).coerceAtLeast(0.01f),
                (height - 6f).coerceAtLeast(1f) / (maximumBounds.y - bounds.y).coerceAtLeast(0.01f),
            )
        } else scale

        val poseStack = graphics.pose()
        poseStack.pushPose()
        // When fitting, the box centre is moved to the content centre; y adds where x subtracts
        // because the scale below flips Y. Otherwise the origin sits below centre by
        // height*verticalBias, for example 60 pixels when height is 200 and the bias is 0.3.
        poseStack.translate(
            (x + width / 2f - if (fitThisFrame) (bounds.x + maximumBounds.x) * modelScale / 2f else 0f).toDouble(),
            (y + height / 2f + if (fitThisFrame) (bounds.y + maximumBounds.y) * modelScale / 2f else height * verticalBias).toDouble(),
            50.0,
        )
        // The negative Y scale turns the model's up-positive axis into the GUI's down-positive
        // axis.
        poseStack.scale(modelScale, -modelScale, modelScale)

        poseStack.mulPose(Quaternionf().rotationX((rotationX * Math.PI / 180f).toFloat()))
        poseStack.mulPose(Quaternionf().rotationY((rotationY * Math.PI / 180f).toFloat()))
        poseStack.mulPose(Quaternionf().rotateY(Mth.PI))

        // The pose matrix is copied because popPose runs before the method returns.
        val poseMatrix = Matrix4f(poseStack.last().pose())
        val normalMatrix = poseStack.last().normal()

        // With no bones nothing can be drawn, so the pose is popped and false tells the caller to
        // use the vanilla renderer.
        if (modelInstance.origin.bones.isEmpty()) {
            poseStack.popPose()
            return false
        }
        modelInstance.ensureRenderFrameCache(partialTick)

        val oModel = modelInstance.origin
        val pose = modelInstance.pose
        val texture = resolveTextureLocation(entity, modelInstance)
        val bufferSource = graphics.bufferSource()
        val buffer = bufferSource.getBuffer(RenderType.entityTranslucent(texture))

        val packedLight = 0xF000F0
        val packedOverlay = OverlayTexture.NO_OVERLAY
        val colorArb = 0xFFFFFFFFu.toInt()

        // Clips drawing to the content box; the finally block keeps the scissor and pose stack
        // balanced even when rendering throws.
        enableScissor(graphics)
        try {
            oModel.render(
                pose,
                poseMatrix,
                normalMatrix,
                buffer,
                packedLight,
                packedOverlay,
                colorArb,
                partialTick,
                true,
            )

            // An explicit binding config takes priority over the registry lookup; equipment is
            // drawn only when some binding exists.
            val equipmentBindingConfig = equipmentBindingConfigProvider?.invoke()
                ?: ModelEquipmentBindingRegistry.resolve(modelInstance.index, modelInstance.origin)
            if (equipmentBindingConfig.hasAnyBinding) {
                equipmentRenderer.renderAllGui(
                    entity as LivingEntity,
                    modelInstance,
                    equipmentBindingConfig,
                    poseMatrix,
                    partialTick,
                    bufferSource,
                    packedLight,
                )
            }
            // Flushing here draws the buffered geometry while the scissor is still on.
            graphics.flush()
        } finally {
            disableScissor(graphics)
            poseStack.popPose()
        }
        return true
    }

    /**
     * A provider index whose origin has bones wins. The cached instance is reused only for the
     * same index, the same animatable and the same origin object, so a replaced origin forces a
     * rebuild. Otherwise the cache is cleared and the controller's model is returned only if it
     * has bones; null leads to the vanilla fallback.
     */
    private fun resolvePreviewModelInstance(entity: AnimationAnimatable<*>): ModelInstance? {
        val requestedModelIndex = modelIndexProvider?.invoke()
        if (requestedModelIndex != null && ModelOrigin.getOrEmpty(requestedModelIndex).bones.isNotEmpty()) {
            val cachedInstance = previewModelInstance
            if (previewModelIndex == requestedModelIndex &&
                cachedInstance?.animatable === entity &&
                cachedInstance?.origin === ModelOrigin.getOrEmpty(requestedModelIndex)
            ) {
                return cachedInstance
            }
            return ModelInstance(entity, requestedModelIndex).also {
                previewModelIndex = requestedModelIndex
                previewModelInstance = it
            }
        }

        previewModelIndex = null
        previewModelInstance = null
        val controllerModel = entity.modelController.model
        return controllerModel?.takeIf { it.origin.bones.isNotEmpty() }
    }

    private fun resolveTextureLocation(entity: AnimationAnimatable<*>, modelInstance: ModelInstance): ResourceLocation {
        // The default humanoid index uses the entity renderer's texture, while any other model
        // uses the instance's own texture.
        return if (ModelDefaultHumanoid.isDefault(modelInstance.index)) getTextureLocation(entity) else modelInstance.textureLocation
    }

    private fun getTextureLocation(entity: AnimationAnimatable<*>): ResourceLocation {
        // If the renderer lookup or texture query throws, the default NPC texture is used instead.
        return try {
            Minecraft.getInstance().entityRenderDispatcher
                .getRenderer(entity as LivingEntity)
                .getTextureLocation(entity)
        } catch (e: Exception) {
            ModelDefaultHumanoid.getNpcTexture()
        }
    }

    private fun renderVanillaEntity(graphics: GuiGraphics, entity: LivingEntity, mouseX: Int, mouseY: Int) {
        enableScissor(graphics)
        try {
            // Rotation is not applied on this path; the vanilla helper turns the entity toward the
            // mouse. Fit example: content 106x206 with a 0.6x1.8 bounding box gives min(166.7,
            // 111.1), truncated to 111, and never below 1.
            InventoryScreen.renderEntityInInventoryFollowsMouse(
                graphics,
                x,
                y,
                x + width,
                y + height,
                if (fitToBounds) {
                    minOf(
                        (width - 6f) / entity.bbWidth.coerceAtLeast(0.1f),
                        (height - 6f) / entity.bbHeight.coerceAtLeast(0.1f),
                    ).coerceAtLeast(1f).toInt()
                } else {
                    scale.toInt()
                },
                0.0625f,
                mouseX.toFloat(),
                mouseY.toFloat(),
                entity
            )
        } finally {
            disableScissor(graphics)
        }
    }

    private fun enableScissor(graphics: GuiGraphics) {
        // Uses the same content rectangle as the background fill and border.
        graphics.enableScissor(x, y, x + width, y + height)
    }

    private fun disableScissor(graphics: GuiGraphics) {
        graphics.disableScissor()
    }

    private fun drawMissingResources(graphics: GuiGraphics) {
        graphics.drawCenteredString(
            Minecraft.getInstance().font,
            Component.translatable("screen.dbe_npc.model_preview.resources_missing"),
            x + width / 2,
            y + height / 2,
            0xFFF0C36A.toInt()
        )
    }

    private fun onMouseDown(event: UIEvent) {
        // Only a left press inside the content box that the predicate accepts starts a drag;
        // stopping propagation keeps parent elements from handling it.
        if (!isPreviewInteractive(event.x, event.y)) return
        if (event.button != 0) return
        isDragging = true
        lastMouseX = event.x.toDouble()
        lastMouseY = event.y.toDouble()
        startDrag(null, null)
        event.stopPropagation()
    }

    private fun onMouseDrag(event: UIEvent) {
        if (!isDragging) return
        // Deltas are measured from the previous event at half a degree per pixel, so dragging 40
        // pixels to the right adds 20 degrees of yaw.
        val dx = (event.x - lastMouseX).toFloat()
        val dy = (event.y - lastMouseY).toFloat()
        rotationY += dx * 0.5f
        rotationX += dy * 0.5f
        rotationX = rotationX.coerceIn(-89f, 89f)
        lastMouseX = event.x.toDouble()
        lastMouseY = event.y.toDouble()
        event.stopPropagation()
    }

    private fun onMouseWheel(event: UIEvent) {
        if (!isPreviewInteractive(event.x, event.y)) return
        // Each wheel step changes scale by 5, for example from 60 to 65, and the result is
        // clamped; this has no effect while fitToBounds is on.
        scale += event.deltaY * 5f
        scale = scale.coerceIn(minScale, maxScale)
        event.stopPropagation()
    }

    private fun isPreviewInteractive(mouseX: Float, mouseY: Float): Boolean {
        if (!isMouseOverContent(mouseX, mouseY)) return false
        // Without a predicate, any point inside the content box is interactive; with one, the
        // owner can exclude regions.
        return interactionPredicate?.invoke(mouseX.toDouble(), mouseY.toDouble()) ?: true
    }
}
