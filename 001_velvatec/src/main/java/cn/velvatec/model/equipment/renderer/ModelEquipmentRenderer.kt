/*
 * Draws held items and worn armor onto the bones of an animated model, so equipment follows that
 * model's animation instead of the vanilla humanoid limbs. For each entity,
 * ModelEquipmentBindingRegistry resolves a config that maps hands and armor binding slots to
 * bones, with a transform for each. Every draw builds a fresh PoseStack from a bone's pose, using
 * camera-relative world space in the world pass or a caller-supplied base matrix in the GUI pass.
 * It then applies the configured transform and renders the item, or renders the armor model parts
 * with their local transforms reset. The static entry points report whether anything was drawn.
 */
package cn.velvatec.model.equipment.renderer

import cn.velvatec.animation.AnimationEntityAnimatable
import cn.velvatec.model.ModelInstance
import cn.velvatec.model.equipment.binding.ModelEquipmentArmorSlot
import cn.velvatec.model.equipment.binding.ModelEquipmentAttachment
import cn.velvatec.model.equipment.binding.ModelEquipmentBindingConfig
import cn.velvatec.model.equipment.binding.ModelEquipmentBindingRegistry
import cn.velvatec.model.equipment.binding.ModelEquipmentTransform
import cn.velvatec.model.origin.ModelOriginBone
import cn.velvatec.model.renderer.shadow.ModelShadowRenderContext
import cn.velvatec.model.vanilla.VanillaTransformModelPart

import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.blaze3d.vertex.VertexConsumer
import com.mojang.math.Axis

import kotlin.jvm.JvmStatic

import net.minecraft.client.Minecraft
import net.minecraft.client.model.HumanoidModel
import net.minecraft.client.model.geom.ModelPart
import net.minecraft.client.renderer.ItemInHandRenderer
import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.client.renderer.RenderType
import net.minecraft.client.renderer.Sheets
import net.minecraft.client.renderer.texture.OverlayTexture
import net.minecraft.client.renderer.texture.TextureAtlas
import net.minecraft.client.renderer.texture.TextureAtlasSprite
import net.minecraft.core.component.DataComponents
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.HumanoidArm
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.item.ArmorItem
import net.minecraft.world.item.ItemDisplayContext
import net.minecraft.world.item.ItemStack
import net.neoforged.neoforge.client.ClientHooks
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions

import org.joml.Matrix4f
import org.joml.Vector3f

/**
 * Holds the renderers and armor models for the per-entity passes; the companion functions take
 * these as arguments, so they can also be called without an instance.
 */
class ModelEquipmentRenderer(
    private val itemRenderer: ItemInHandRenderer,
    private val innerArmorModel: HumanoidModel<*>,
    private val outerArmorModel: HumanoidModel<*>,
    private val armorTrimAtlas: TextureAtlas,
) {
    /**
     * World pass: both hands first, then every equipment slot; each step returns early on its own
     * when there is nothing to draw.
     */
    fun renderAll(entity: LivingEntity, partialTick: Float, buffer: MultiBufferSource, packedLight: Int) {
        // Entities that are not AnimationEntityAnimatable, or have no controller or model, are
        // skipped silently.
        val model = (entity as? AnimationEntityAnimatable<*>)?.modelController?.model ?: return
        val config = ModelEquipmentBindingRegistry.resolve(model.index, model.origin)
        // Skips the whole pass when the config binds nothing, before any item or armor lookup.
        if (!config.hasAnyBinding) {
            return
        }

        val mainArm = entity.mainArm
        // The off hand uses the opposite arm, so a left-handed entity gets THIRD_PERSON_LEFT_HAND
        // for its main hand item.
        renderItemAttachments(entity, model, entity.mainHandItem, config.itemsMain, displayContextFor(mainArm), mainArm, buffer, packedLight, partialTick, itemRenderer)

        val offArm = mainArm.opposite
        renderItemAttachments(entity, model, entity.offhandItem, config.itemsOff, displayContextFor(offArm), offArm, buffer, packedLight, partialTick, itemRenderer)

        // Includes the hand slots; the helper returns false for any slot whose item is not an
        // ArmorItem fitted to that slot.
        EquipmentSlot.values().forEach { slot ->
            renderArmorSlotInternal(entity, model, config, slot, armorModelFor(slot), buffer, packedLight, partialTick, armorTrimAtlas)
        }
    }

    /**
     * Same order as renderAll, but the caller supplies the model, config and base matrix, and
     * poses come from bone space instead of camera-relative world space.
     */
    fun renderAllGui(
        entity: LivingEntity,
        model: ModelInstance,
        config: ModelEquipmentBindingConfig,
        guiBaseMatrix: Matrix4f,
        partialTick: Float,
        buffer: MultiBufferSource,
        packedLight: Int,
    ) {
        if (!config.hasAnyBinding) {
            return
        }

        val mainArm = entity.mainArm
        renderItemAttachmentsGui(entity, model, entity.mainHandItem, config.itemsMain, displayContextFor(mainArm), mainArm, guiBaseMatrix, buffer, packedLight, partialTick, itemRenderer)

        val offArm = mainArm.opposite
        renderItemAttachmentsGui(entity, model, entity.offhandItem, config.itemsOff, displayContextFor(offArm), offArm, guiBaseMatrix, buffer, packedLight, partialTick, itemRenderer)

        EquipmentSlot.values().forEach { slot ->
            renderArmorSlotInternalGui(entity, model, config, slot, armorModelFor(slot), guiBaseMatrix, buffer, packedLight, partialTick, armorTrimAtlas)
        }
    }

    /**
     * Only LEGS uses the inner model, which matches the innerTexture flag that the armor helpers
     * pass for LEGS.
     */
    private fun armorModelFor(slot: EquipmentSlot): HumanoidModel<*> {
        return if (slot == EquipmentSlot.LEGS) innerArmorModel else outerArmorModel
    }

    companion object {
        /**
         * Hand-item entry point; false means nothing was drawn, which happens for an empty stack,
         * a non-animated entity, no attachments for that hand, or no bone pose.
         */
        @JvmStatic
        fun renderHandItem(
            livingEntity: LivingEntity,
            itemStack: ItemStack,
            displayContext: ItemDisplayContext,
            arm: HumanoidArm,
            itemRenderer: ItemInHandRenderer,
            buffer: MultiBufferSource,
            packedLight: Int,
        ): Boolean {
            if (itemStack.isEmpty) {
                return false
            }

            val model = (livingEntity as? AnimationEntityAnimatable<*>)?.modelController?.model ?: return false
            val config = ModelEquipmentBindingRegistry.resolve(model.index, model.origin)
            // The arm decides which attachment list is used, so a left-handed entity asking for
            // LEFT gets itemsMain.
            val attachments = if (arm == livingEntity.mainArm) config.itemsMain else config.itemsOff

            // No partial tick is passed in, so it is read from the game timer.
            return renderItemAttachments(livingEntity, model, itemStack, attachments, displayContext, arm, buffer, packedLight, Minecraft.getInstance().timer.getGameTimeDeltaPartialTick(true), itemRenderer)
        }

        /**
         * Armor entry point for a single slot; same false cases as the internal helper.
         */
        @JvmStatic
        fun renderArmorSlot(
            livingEntity: LivingEntity,
            equipmentSlot: EquipmentSlot,
            armorModel: HumanoidModel<*>,
            buffer: MultiBufferSource,
            packedLight: Int,
            partialTick: Float,
        ): Boolean {
            val model = (livingEntity as? AnimationEntityAnimatable<*>)?.modelController?.model ?: return false
            val config = ModelEquipmentBindingRegistry.resolve(model.index, model.origin)
            // A null atlas makes the trim lookup fall back to the model manager's armor trims
            // atlas.
            return renderArmorSlotInternal(livingEntity, model, config, equipmentSlot, armorModel, buffer, packedLight, partialTick, null)
        }

        /**
         * Draws the stack once at each attachment bound to that hand; several attachments mean
         * several copies.
         */
        private fun renderItemAttachments(
            entity: LivingEntity,
            model: ModelInstance,
            stack: ItemStack,
            attachments: List<ModelEquipmentAttachment>,
            displayContext: ItemDisplayContext,
            arm: HumanoidArm,
            buffer: MultiBufferSource,
            packedLight: Int,
            partialTick: Float,
            itemRenderer: ItemInHandRenderer,
        ): Boolean {
            // An empty stack or empty list returns false without building a pose.
            if (stack.isEmpty || attachments.isEmpty()) {
                return false
            }

            var rendered = false
            // rendered is set only inside the pose block, which does not run when the bone or its
            // pose is missing, so the result is true only if at least one copy was actually drawn.
            attachments.forEach { attachment ->
                withAttachmentPose(model, attachment, partialTick) { pose ->
                    applyItemBaseTransform(pose)
                    applyConfiguredTransform(pose, attachment.transform)
                    // The left-hand flag comes from the arm, independent of displayContext.
                    itemRenderer.renderItem(entity, stack, displayContext, arm == HumanoidArm.LEFT, pose, buffer, packedLight)
                    rendered = true
                }
            }
            return rendered
        }

        /**
         * GUI twin of renderItemAttachments; only the pose source differs.
         */
        private fun renderItemAttachmentsGui(
            entity: LivingEntity,
            model: ModelInstance,
            stack: ItemStack,
            attachments: List<ModelEquipmentAttachment>,
            displayContext: ItemDisplayContext,
            arm: HumanoidArm,
            guiBaseMatrix: Matrix4f,
            buffer: MultiBufferSource,
            packedLight: Int,
            partialTick: Float,
            itemRenderer: ItemInHandRenderer,
        ): Boolean {
            if (stack.isEmpty || attachments.isEmpty()) {
                return false
            }

            var rendered = false
            attachments.forEach { attachment ->
                withAttachmentPoseGui(model, attachment, guiBaseMatrix, partialTick) { pose ->
                    applyItemBaseTransform(pose)
                    applyConfiguredTransform(pose, attachment.transform)
                    itemRenderer.renderItem(entity, stack, displayContext, arm == HumanoidArm.LEFT, pose, buffer, packedLight)
                    rendered = true
                }
            }
            return rendered
        }

        /**
         * Renders one vanilla equipment slot's armor onto every binding slot that targets it and
         * has a configured attachment.
         */
        private fun renderArmorSlotInternal(
            entity: LivingEntity,
            model: ModelInstance,
            config: ModelEquipmentBindingConfig,
            equipmentSlot: EquipmentSlot,
            armorModel: HumanoidModel<*>,
            buffer: MultiBufferSource,
            packedLight: Int,
            partialTick: Float,
            armorTrimAtlas: TextureAtlas?,
        ): Boolean {
            val stack = entity.getItemBySlot(equipmentSlot)
            val armor = stack.item as? ArmorItem ?: return false
            // Rejects armor whose own slot differs from the one queried, e.g. a helmet item held
            // in the chest slot.
            if (armor.equipmentSlot != equipmentSlot) {
                return false
            }

            // The hook may return a replacement model; its parts are used only if it is a
            // HumanoidModel, otherwise the passed armorModel is used.
            val armorRenderModel = ClientHooks.getArmorModel(entity, stack, equipmentSlot, armorModel)
            var rendered = false
            // Each matching binding slot is drawn separately at its own bone; binding slots with
            // no attachment in the config are skipped.
            ModelEquipmentArmorSlot.entries.filter { it.equipmentSlot == equipmentSlot }.forEach { bindingSlot ->
                val attachment = config.armorSlots[bindingSlot] ?: return@forEach
                val parts = (armorRenderModel as? HumanoidModel<*>)?.let { partsFor(it, bindingSlot) }
                    ?: partsFor(armorModel, bindingSlot)
                // partsFor drops parts with no geometry, so a binding slot whose parts are all
                // empty draws nothing and leaves rendered unchanged.
                if (parts.isEmpty()) {
                    return@forEach
                }

                withAttachmentPose(model, attachment, partialTick) { pose ->
                    applyConfiguredTransform(pose, attachment.transform)
                    // Applied after the configured transform, so this 180° X rotation (negating Y
                    // and Z) acts on the part geometry first, and configured offsets stay in bone
                    // space.
                    pose.mulPose(Axis.XP.rotationDegrees(180f))
                    renderArmorParts(entity, stack, armor, equipmentSlot, parts, pose, buffer, packedLight, equipmentSlot == EquipmentSlot.LEGS, armorTrimAtlas)
                    rendered = true
                }
            }
            return rendered
        }

        /**
         * GUI twin of renderArmorSlotInternal; here the atlas is non-null, so no fallback lookup
         * happens.
         */
        private fun renderArmorSlotInternalGui(
            entity: LivingEntity,
            model: ModelInstance,
            config: ModelEquipmentBindingConfig,
            equipmentSlot: EquipmentSlot,
            armorModel: HumanoidModel<*>,
            guiBaseMatrix: Matrix4f,
            buffer: MultiBufferSource,
            packedLight: Int,
            partialTick: Float,
            armorTrimAtlas: TextureAtlas,
        ): Boolean {
            val stack = entity.getItemBySlot(equipmentSlot)
            val armor = stack.item as? ArmorItem ?: return false
            if (armor.equipmentSlot != equipmentSlot) {
                return false
            }

            val armorRenderModel = ClientHooks.getArmorModel(entity, stack, equipmentSlot, armorModel)
            var rendered = false
            ModelEquipmentArmorSlot.entries.filter { it.equipmentSlot == equipmentSlot }.forEach { bindingSlot ->
                val attachment = config.armorSlots[bindingSlot] ?: return@forEach
                val parts = (armorRenderModel as? HumanoidModel<*>)?.let { partsFor(it, bindingSlot) }
                    ?: partsFor(armorModel, bindingSlot)
                if (parts.isEmpty()) {
                    return@forEach
                }

                withAttachmentPoseGui(model, attachment, guiBaseMatrix, partialTick) { pose ->
                    applyConfiguredTransform(pose, attachment.transform)
                    pose.mulPose(Axis.XP.rotationDegrees(180f))
                    renderArmorParts(entity, stack, armor, equipmentSlot, parts, pose, buffer, packedLight, equipmentSlot == EquipmentSlot.LEGS, armorTrimAtlas)
                    rendered = true
                }
            }
            return rendered
        }

        /**
         * Runs block with a pose at the attachment's bone pivot; does nothing if the bone or its
         * current pose is missing.
         */
        private fun withAttachmentPose(model: ModelInstance, attachment: ModelEquipmentAttachment, partialTick: Float, block: (PoseStack) -> Unit) {
            val bone: ModelOriginBone = model.origin.getBone(attachment.bone) ?: return
            val bonePose = model.pose.bonePoses[attachment.bone] ?: return
            val poseStack = PoseStack()
            // If the shadow context supplies a view, that is used; otherwise world coordinates
            // become camera-relative, e.g. a bone at world x=100 with the camera at x=98 lands at
            // x=2.
            if (!ModelShadowRenderContext.applyShadowModelView(poseStack)) {
                val camera = Minecraft.getInstance().gameRenderer.mainCamera.position
                poseStack.translate(-camera.x, -camera.y, -camera.z)
            }
            // World bone matrix interpolated at partialTick; the pivot translate after it puts the
            // origin at the bone's pivot, so attachment transforms act around that point.
            poseStack.mulPose(bonePose.getWorldBoneMatrix(partialTick))
            poseStack.translate(bone.pivot.x, bone.pivot.y, bone.pivot.z)
            block(poseStack)
        }

        /**
         * GUI variant: starts from a copy of guiBaseMatrix and uses the space bone matrix instead
         * of the world one.
         */
        private fun withAttachmentPoseGui(model: ModelInstance, attachment: ModelEquipmentAttachment, guiBaseMatrix: Matrix4f, partialTick: Float, block: (PoseStack) -> Unit) {
            val bone: ModelOriginBone = model.origin.getBone(attachment.bone) ?: return
            val bonePose = model.pose.bonePoses[attachment.bone] ?: return
            val poseStack = PoseStack()
            poseStack.mulPose(Matrix4f(guiBaseMatrix))
            poseStack.mulPose(bonePose.getSpaceBoneMatrix(partialTick))
            poseStack.translate(bone.pivot.x, bone.pivot.y, bone.pivot.z)
            block(poseStack)
        }

        /**
         * Item-only offset applied before the configured transform; armor does not get it.
         */
        private fun applyItemBaseTransform(pose: PoseStack) {
            // Works out to y = -0.0625 and z = -0.109375 (0.0625 × 1.75), followed by a -90° X
            // rotation.
            pose.translate(0f, 0.0625f * -1f, -0.0625f * 1.75f)
            pose.mulPose(Axis.XP.rotationDegrees(-90f))
        }

        /**
         * Vertices are transformed in reverse order of these calls: scaled first, then rotated Z,
         * Y, X, then translated.
         */
        private fun applyConfiguredTransform(pose: PoseStack, transform: ModelEquipmentTransform) {
            pose.translate(transform.tx, transform.ty, transform.tz)
            // Zero angles are skipped; the result is the same, with one matrix multiply less.
            if (transform.rx != 0f) pose.mulPose(Axis.XP.rotationDegrees(transform.rx))
            if (transform.ry != 0f) pose.mulPose(Axis.YP.rotationDegrees(transform.ry))
            if (transform.rz != 0f) pose.mulPose(Axis.ZP.rotationDegrees(transform.rz))
            pose.scale(transform.sx, transform.sy, transform.sz)
        }

        /**
         * CHEST and LEGGINGS both map to body, and legs and boots share the leg parts, so one
         * humanoid part can be drawn for two binding slots.
         */
        private fun partsFor(model: HumanoidModel<*>, slot: ModelEquipmentArmorSlot): List<ModelPart> {
            return when (slot) {
                ModelEquipmentArmorSlot.HELMET -> listOf(model.head, model.hat)
                ModelEquipmentArmorSlot.CHEST -> listOf(model.body)
                ModelEquipmentArmorSlot.LEGGINGS -> listOf(model.body)
                ModelEquipmentArmorSlot.LEFT_ARM -> listOf(model.leftArm)
                ModelEquipmentArmorSlot.RIGHT_ARM -> listOf(model.rightArm)
                ModelEquipmentArmorSlot.LEFT_LEG -> listOf(model.leftLeg)
                ModelEquipmentArmorSlot.RIGHT_LEG -> listOf(model.rightLeg)
                ModelEquipmentArmorSlot.LEFT_BOOT -> listOf(model.leftLeg)
                ModelEquipmentArmorSlot.RIGHT_BOOT -> listOf(model.rightLeg)
            }.filterNot { it.isEmpty }
        }

        /**
         * Draws the parts in vanilla armor order: tinted material layers, then trim, then glint,
         * each in its own render type.
         */
        private fun renderArmorParts(
            entity: LivingEntity,
            stack: ItemStack,
            armor: ArmorItem,
            slot: EquipmentSlot,
            parts: List<ModelPart>,
            pose: PoseStack,
            buffer: MultiBufferSource,
            packedLight: Int,
            innerTexture: Boolean,
            armorTrimAtlas: TextureAtlas?,
        ) {
            val extensions = IClientItemExtensions.of(stack)
            val material = armor.material.value()
            val fallbackColor = extensions.getDefaultDyeColor(stack)
            val layers = material.layers()

            // Layers draw in material order, so later layers cover earlier ones.
            layers.forEachIndexed { layerIndex, layer ->
                val tint = extensions.getArmorLayerTintColor(stack, entity, layer, layerIndex, fallbackColor)
                // A tint of 0 skips that layer entirely.
                if (tint != 0) {
                    val texture = ClientHooks.getArmorTexture(entity, stack, layer, innerTexture, slot)
                    val consumer = buffer.getBuffer(RenderType.armorCutoutNoCull(texture))
                    parts.forEachPrepared { part ->
                        part.render(pose, consumer, packedLight, OverlayTexture.NO_OVERLAY, tint)
                    }
                }
            }

            // The trim sprite comes from the inner or outer texture, using the same flag as the
            // layers; wrap remaps the parts' UVs into that sprite on the trims sheet.
            stack.get(DataComponents.TRIM)?.let { trim ->
                val texture = if (innerTexture) {
                    trim.innerTexture(armor.material)
                } else {
                    trim.outerTexture(armor.material)
                }
                val consumer = armorTrimAtlasSprite(texture, armorTrimAtlas)
                    .wrap(buffer.getBuffer(Sheets.armorTrimsSheet(trim.pattern().value().decal())))
                parts.forEachPrepared { part ->
                    part.render(pose, consumer, packedLight, OverlayTexture.NO_OVERLAY)
                }
            }

            // The glint pass re-renders the same parts with the foil render type.
            if (stack.hasFoil()) {
                val consumer = buffer.getBuffer(RenderType.armorEntityGlint())
                parts.forEachPrepared { part ->
                    part.render(pose, consumer, packedLight, OverlayTexture.NO_OVERLAY)
                }
            }
        }

        private fun armorTrimAtlasSprite(texture: ResourceLocation, atlas: TextureAtlas?): TextureAtlasSprite {
            // Uses the given atlas if there is one, otherwise the trims atlas from the model
            // manager.
            val actualAtlas = atlas ?: Minecraft.getInstance().modelManager.getAtlas(Sheets.ARMOR_TRIMS_SHEET)
            return actualAtlas.getSprite(texture)
        }

        // Renders each part with its local pose reset, then restores the part's original state.
        private inline fun List<ModelPart>.forEachPrepared(block: (ModelPart) -> Unit) {
            // The parts belong to a shared humanoid model, so all state touched here is saved
            // first.
            forEach { part ->
                val oldVisible = part.visible
                val oldPose = part.storePose()
                val transformPart = part as? VanillaTransformModelPart
                val oldRoot = transformPart?.root
                // The pivot is copied because the set call below changes it in place.
                val oldPivot = transformPart?.pivot?.let { Vector3f(it) }
                try {
                    part.visible = true
                    // The vanilla local transform is zeroed because placement comes from the bone
                    // pose; a hidden part is forced visible for the draw.
                    part.setPos(0f, 0f, 0f)
                    part.setRotation(0f, 0f, 0f)
                    part.xScale = 1f
                    part.yScale = 1f
                    part.zScale = 1f
                    // For VanillaTransformModelPart the root is cleared and the pivot zeroed, so
                    // no extra parent or pivot offset is applied.
                    transformPart?.root = null
                    transformPart?.pivot?.set(0f, 0f, 0f)
                    block(part)
                } finally {
                    part.loadPose(oldPose)
                    part.visible = oldVisible
                    if (transformPart != null) {
                        transformPart.root = oldRoot
                        oldPivot?.let { transformPart.pivot.set(it) }
                    }
                }
            }
        }

        /**
         * Only LEFT maps to the left-hand context; RIGHT maps to the right-hand context.
         */
        private fun displayContextFor(arm: HumanoidArm): ItemDisplayContext {
            return if (arm == HumanoidArm.LEFT) {
                ItemDisplayContext.THIRD_PERSON_LEFT_HAND
            } else {
                ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
            }
        }
    }
}
