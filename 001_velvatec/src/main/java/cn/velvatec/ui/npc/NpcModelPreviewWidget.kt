/*
 * Draws a living entity inside this widget's content box, and lets the user rotate it by dragging
 * and zoom it with the mouse wheel. Each background pass fills the box, then picks a render path.
 * Animatable entities use a model instance, taken from the optional index provider or from the
 * entity's own controller, and draw its bones and any bound equipment. Any other entity, or a
 * model with no usable bones, goes through the vanilla inventory renderer. The mouse listeners and
 * the draw pass share the rotation, scale and cached instance, and setEntity resets all of them
 * except scale.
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
import net.minecraft.client.renderer.RenderType
import net.minecraft.client.renderer.Sheets
import net.minecraft.client.renderer.texture.OverlayTexture
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.LivingEntity

import org.joml.Matrix4f
import org.joml.Matrix4fc
import org.joml.Quaternionf

import kotlin.math.PI

/**
 * verticalBias moves the model's anchor down by that fraction of the box height.
 * interactionPredicate can veto mouse-down and wheel input at a given point, on top of the hover
 * check.
 */
class NpcModelPreviewWidget(
    private var entity: LivingEntity?,
    private val equipmentBindingConfigProvider: (() -> ModelEquipmentBindingConfig)? = null,
    private val modelIndexProvider: (() -> ModelIndex?)? = null,
    private val drawBackground: Boolean = true,
    private val drawBorder: Boolean = true,
    private val interactionPredicate: ((Double, Double) -> Boolean)? = null,
    initialScale: Float = 60f,
    private val verticalBias: Float = 0.3f
) : UIElement() {

    /**
     * Angles are in degrees. A drag clamps rotationX to ±89, but rotationY can grow without bound.
     */
    private var rotationX = 0f
    private var rotationY = 0f
    private var isDragging = false
    private var lastMouseX = 0.0
    private var lastMouseY = 0.0

    /**
     * minScale and maxScale are declared below, so reading them here would get their unset zero
     * values. These literals must match them. For example, an initialScale of 200 becomes 150.
     */
    private var scale = initialScale.coerceIn(10f, 150f)
    private val minScale = 10f
    private val maxScale = 150f

    /**
     * The cache is used only on the requested-index path, and is kept while both the index and the
     * owning entity stay the same.
     */
    private var previewModelIndex: ModelIndex? = null
    private var previewModelInstance: ModelInstance? = null
    /**
     * Logging is limited to once per widget. setEntity does not reset this flag.
     */
    private var hasLoggedRenderError = false

    /**
     * The renderer is built on first use with equipment, from the client's baked player armor
     * layers and the trims atlas.
     */
    private val equipmentRenderer by lazy {
        val mc = Minecraft.getInstance()
        ModelEquipmentRenderer(
            mc.entityRenderDispatcher.itemInHandRenderer,
            HumanoidArmorModel(mc.entityModels.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR)),
            HumanoidArmorModel(mc.entityModels.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR)),
            mc.modelManager.getAtlas(Sheets.ARMOR_TRIMS_SHEET)
        )
    }

    init {
        this.layout {
            it.widthPercent(100f)
            it.heightPercent(100f)
        }
        this.setOverflowVisible(false)

        this.addEventListener("mouseDown", ::onMouseDown)
        // Only a left-button release ends a drag, but dragEnd ends it for any button.
        this.addEventListener("mouseUp") {
            if (it.button == 0) isDragging = false
        }
        this.addEventListener("dragSourceUpdate", ::onMouseDrag)
        this.addEventListener("dragEnd") { isDragging = false }
        this.addEventListener("mouseWheel", ::onMouseWheel)
    }

    private val x: Int get() = contentX.toInt()
    private val y: Int get() = contentY.toInt()
    /**
     * The box is never narrower or shorter than one pixel, so the fill, scissor and centring
     * always get a non-empty area.
     */
    private val width: Int get() = contentWidth.toInt().coerceAtLeast(1)
    private val height: Int get() = contentHeight.toInt().coerceAtLeast(1)

    /**
     * Clearing the cached instance forces the next draw to rebuild it for the new entity. The view
     * angles reset, but zoom is kept.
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
        setEntity(null)
        super.onRemoved()
    }

    override fun drawBackgroundAdditional(guiContext: GUIContext) {
        super.drawBackgroundAdditional(guiContext)

        val graphics = guiContext.graphics
        val mouseX = guiContext.mouseX
        val mouseY = guiContext.mouseY

        if (drawBackground) {
            // This ARGB colour is black at roughly half opacity.
            graphics.fill(x, y, x + width, y + height, 0x88000000.toInt())
        }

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
            if (currentEntity is AnimationAnimatable<*>) {
                val modelInstance = resolvePreviewModelInstance(currentEntity)
                // A null instance or a false result, meaning no bones, both fall back to the
                // vanilla renderer.
                val rendered = modelInstance?.let {
                    renderOModel(graphics, currentEntity, it, guiContext.partialTick)
                } == true

                if (!rendered) {
                    renderVanillaEntity(graphics, currentEntity, mouseX, mouseY)
                }
            } else {
                renderVanillaEntity(graphics, currentEntity, mouseX, mouseY)
            }
        } catch (e: Exception) {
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
                Minecraft.getInstance().player?.sendSystemMessage(
                    Component.literal("NPC 模型预览渲染异常: ${e.javaClass.simpleName}: ${e.message ?: ""}")
                )
            }
        }

        if (drawBorder) {
            guiContext.graphics.renderOutline(x, y, width, height, 0xFFFFFFFF.toInt())
        }
    }

    /**
     * Returns true only when the model was actually drawn. The pose stack is popped on every exit
     * path.
     */
    private fun renderOModel(
        graphics: GuiGraphics,
        entity: AnimationAnimatable<*>,
        modelInstance: ModelInstance,
        partialTick: Float
    ): Boolean {
        val poseStack = graphics.pose()
        poseStack.pushPose()

        val centerX = x + width / 2.0f
        // With verticalBias 0.3 and a height of 200, the anchor sits at 100 + 60 = 160 pixels
        // below the top of the box.
        val centerY = y + height / 2.0f + height * verticalBias
        // A z of 50 pushes the model in front of the background fill. The negative y scale flips
        // the model's up axis to match screen coordinates, where y grows downward.
        poseStack.translate(centerX.toDouble(), centerY.toDouble(), 50.0)
        poseStack.scale(scale, -scale, scale)
        poseStack.mulPose(Quaternionf().rotationX((rotationX * PI / 180.0).toFloat()))
        poseStack.mulPose(Quaternionf().rotationY((rotationY * PI / 180.0).toFloat()))
        // Turn the model around so it faces the viewer
        poseStack.mulPose(Quaternionf().rotateY(PI.toFloat()))

        val poseEntry = poseStack.last()
        // The matrix is copied, so the later popPose does not change what the bone and equipment
        // renderers receive.
        val matrix4f = Matrix4f(poseEntry.pose() as Matrix4fc)
        val normalMatrix = poseEntry.normal()

        if (modelInstance.origin.bones.isEmpty()) {
            poseStack.popPose()
            return false
        }

        modelInstance.ensureRenderFrameCache(partialTick)
        val oModel = modelInstance.origin
        val poseCache = modelInstance.pose
        val texLoc = resolveTextureLocation(modelInstance)

        val buffer = graphics.bufferSource().getBuffer(RenderType.entityTranslucent(texLoc))
        // This is the packed value for full block and sky light, so the preview ignores world
        // lighting.
        val packedLight = 15728880
        val packedOverlay = OverlayTexture.NO_OVERLAY
        val color = 0xFFFFFFFF.toInt()

        enableScissor(graphics)
        try {
            render(oModel, poseCache, matrix4f, normalMatrix, buffer, packedLight, packedOverlay, color, partialTick, true)
            // A config from the provider takes priority over the registry lookup for this model.
            val equipmentBindingConfig = equipmentBindingConfigProvider?.invoke()
                ?: ModelEquipmentBindingRegistry.resolve(modelInstance.index, modelInstance.origin)
            if (equipmentBindingConfig.hasAnyBinding) {
                equipmentRenderer.renderAllGui(
                    entity as LivingEntity,
                    modelInstance,
                    equipmentBindingConfig,
                    matrix4f,
                    partialTick,
                    graphics.bufferSource(),
                    packedLight,
                )
            }
            // Flushing draws the batched geometry while the scissor is still active. Without it,
            // those vertices would be drawn later without clipping.
            graphics.flush()
        } finally {
            disableScissor(graphics)
            poseStack.popPose()
        }
        return true
    }

    /**
     * A requested index wins only if its origin has bones. The instance is rebuilt when the index
     * changes or when the cached instance belongs to a different entity object (checked by
     * identity). Otherwise the cache is dropped and the entity's controller model is used, unless
     * it has no bones.
     */
    private fun resolvePreviewModelInstance(entity: AnimationAnimatable<*>): ModelInstance? {
        val requestedIndex = modelIndexProvider?.invoke()
        if (requestedIndex != null && !ModelOrigin.getOrEmpty(requestedIndex).bones.isEmpty()) {
            if (previewModelIndex != requestedIndex || previewModelInstance?.animatable !== entity) {
                previewModelIndex = requestedIndex
                previewModelInstance = ModelInstance(entity, requestedIndex)
            }
            return previewModelInstance
        }

        previewModelIndex = null
        previewModelInstance = null
        val defaultModel = entity.modelController.model
        return defaultModel?.takeUnless { it.origin.bones.isEmpty() }
    }

    /**
     * Default humanoid indices always use the NPC texture instead of the instance's own texture.
     */
    private fun resolveTextureLocation(modelInstance: ModelInstance): ResourceLocation =
        if (ModelDefaultHumanoid.isDefault(modelInstance.index)) {
            ModelDefaultHumanoid.getNpcTexture()
        } else {
            modelInstance.textureLocation
        }

    private fun getTextureLocation(entity: AnimationAnimatable<*>): ResourceLocation = try {
        val dispatcher = Minecraft.getInstance().entityRenderDispatcher
        val renderer = dispatcher.getRenderer(entity as LivingEntity)
        renderer.getTextureLocation(entity)
    } catch (_: Exception) {
        ModelDefaultHumanoid.getNpcTexture()
    }

    /**
     * The entity turns to follow the mouse here, so drag rotation has no effect on this path.
     * Scale is cut to an int, and the clip stays active even if rendering throws.
     */
    private fun renderVanillaEntity(graphics: GuiGraphics, entity: LivingEntity, mouseX: Int, mouseY: Int) {
        enableScissor(graphics)
        try {
            InventoryScreen.renderEntityInInventoryFollowsMouse(
                graphics,
                x,
                y,
                x + width,
                y + height,
                scale.toInt(),
                0.0625f,
                mouseX,
                mouseY,
                entity
            )
        } finally {
            disableScissor(graphics)
        }
    }

    private fun enableScissor(graphics: GuiGraphics) {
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

    /**
     * Only a left press inside the interactive area starts a drag. Its position becomes the
     * baseline for the first drag delta.
     */
    private fun onMouseDown(event: UIEvent) {
        if (isPreviewInteractive(event.x, event.y) && event.button == 0) {
            isDragging = true
            lastMouseX = event.x.toDouble()
            lastMouseY = event.y.toDouble()
            startDrag(null, null)
            event.stopPropagation()
        }
    }

    /**
     * Each pixel of movement turns the model by half a degree. For example, dragging 20 pixels
     * right adds 10 to rotationY, and dragging 300 pixels down from 0 stops rotationX at 89.
     */
    private fun onMouseDrag(event: UIEvent) {
        if (isDragging) {
            val currentMouseX = event.x.toDouble()
            val currentMouseY = event.y.toDouble()
            val deltaX = currentMouseX - lastMouseX
            val deltaY = currentMouseY - lastMouseY

            rotationY += deltaX.toFloat() * 0.5f
            rotationX += deltaY.toFloat() * 0.5f
            rotationX = rotationX.coerceIn(-89f, 89f)

            lastMouseX = currentMouseX
            lastMouseY = currentMouseY
            event.stopPropagation()
        }
    }

    private fun onMouseWheel(event: UIEvent) {
        if (isPreviewInteractive(event.x, event.y)) {
            // Each wheel unit changes scale by 5. For example, 148 plus one unit gives 153, which
            // is clamped to 150.
            scale += event.deltaY * 5.0f
            scale = scale.coerceIn(minScale, maxScale)
            event.stopPropagation()
        }
    }

    /**
     * With no predicate, hovering over the content is enough.
     */
    private fun isPreviewInteractive(mouseX: Float, mouseY: Float): Boolean =
        isMouseOverContent(mouseX, mouseY) && (interactionPredicate?.invoke(mouseX.toDouble(), mouseY.toDouble()) ?: true)
}
