/*
 * Drives vanilla humanoid, illager and villager models from an entity's animation controller, so
 * the stock parts follow the custom skeleton's pose. parts maps skeleton bone names to vanilla
 * ModelParts and is the lookup every other method uses. reset returns those parts to their native
 * state, and apply poses each mapped part through VanillaModelBridge and mirrors the result onto
 * overlay parts. copyLayer and applyItem reuse the same mapping for layer models and held-item
 * arms, and spaceMatrix supplies a bone's model-space transform when projected animation is
 * wanted. apply, copyLayer and applyItem return early unless the entity is an
 * AnimationEntityAnimatable whose model index is a generic humanoid.
 */
package cn.velvatec.model.vanilla

import cn.velvatec.animation.AnimationEntityAnimatable
import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.model.ModelInstance
import net.minecraft.client.model.EntityModel
import net.minecraft.client.model.HierarchicalModel
import net.minecraft.client.model.HumanoidModel
import net.minecraft.client.model.IllagerModel
import net.minecraft.client.model.PlayerModel
import net.minecraft.client.model.VillagerModel
import net.minecraft.client.model.geom.ModelPart
import net.minecraft.world.entity.LivingEntity
import org.joml.Matrix4f
import org.joml.Vector3f

object NativeHumanoidRenderer {
    /**
     * Keys are skeleton bone names and values are vanilla parts, in a fixed order. The body part
     * is keyed "waist". Models of any other type yield an empty map, which makes apply skip them.
     */
    @JvmStatic
    fun parts(model: EntityModel<*>): Map<String, ModelPart> =
        when (model) {
            is HumanoidModel<*> -> linkedMapOf(
                "head" to model.head,
                "waist" to model.body,
                "leftArm" to model.leftArm,
                "rightArm" to model.rightArm,
                "leftLeg" to model.leftLeg,
                "rightLeg" to model.rightLeg,
            )

            is IllagerModel<*>, is VillagerModel<*> -> {
                // Illager and villager parts are found by child name, and names the root lacks are
                // dropped rather than looked up, so the map may have fewer than six entries.
                val root = (model as HierarchicalModel<*>).root()
                mapOf(
                    "head" to "head",
                    "waist" to "body",
                    "leftArm" to "left_arm",
                    "rightArm" to "right_arm",
                    "leftLeg" to "left_leg",
                    "rightLeg" to "right_leg",
                ).filterValues { root.hasChild(it) }
                    .mapValues { root.getChild(it.value) }
            }

            else -> emptyMap()
        }

    @JvmStatic
    fun reset(model: EntityModel<*>) {
        // The hat is not in the parts map, so it is reset separately.
        parts(model).values.forEach(VanillaModelBridge::resetNativePart)
        if (model is HumanoidModel<*>) {
            VanillaModelBridge.resetNativePart(model.hat)
        }
        // Shows the crossed "arms" part and hides the separate arm parts. apply may later reverse
        // this when the arms are animated.
        if (model is VillagerModel<*>) {
            val root = model.root()
            root.getChild("arms").visible = true
            listOf("left_arm", "right_arm")
                .filter { root.hasChild(it) }
                .forEach { root.getChild(it).visible = false }
        }
    }

    @JvmStatic
    fun apply(entity: LivingEntity, model: EntityModel<*>, partialTick: Float) {
        // The chain of early returns keeps non-animated or non-generic-humanoid entities on their
        // vanilla pose.
        val animatable = entity as? AnimationEntityAnimatable<*> ?: return
        val source = animatable.modelController.model ?: return
        if (!ModelDefaultHumanoid.isGenericHumanoid(source.index)) {
            return
        }
        val modelParts = parts(model)
        if (modelParts.isEmpty()) {
            return
        }
        // Decided once per call, so every bone either gets a space matrix or none does.
        val projectAnimation = VanillaModelBridge.shouldSwitchToAnim(animatable)
        modelParts.forEach { (bone, part) ->
            VanillaModelBridge.applyNativePose(
                animatable,
                bone,
                part,
                partialTick,
                if (projectAnimation) spaceMatrix(source, bone, modelParts, partialTick) else null,
            )
        }
        // Overlay parts are not in the parts map, so they copy their base part's final transform
        // after posing.
        if (model is HumanoidModel<*>) {
            VanillaModelBridge.copyNativeTransform(model.head, model.hat)
        }
        if (model is PlayerModel<*>) {
            VanillaModelBridge.copyNativeTransform(model.body, model.jacket)
            VanillaModelBridge.copyNativeTransform(model.leftArm, model.leftSleeve)
            VanillaModelBridge.copyNativeTransform(model.rightArm, model.rightSleeve)
            VanillaModelBridge.copyNativeTransform(model.leftLeg, model.leftPants)
            VanillaModelBridge.copyNativeTransform(model.rightLeg, model.rightPants)
        }
        if (model is IllagerModel<*> || model is VillagerModel<*>) {
            val root = (model as HierarchicalModel<*>).root()
            // An arm forces split arms only if its part carries an animated transform and either
            // no ancestor bone has an authored pose or some authored ancestor still has a render
            // weight above 0.00001.
            val splitArms = listOf("leftArm", "rightArm").any { name ->
                val part = modelParts[name] as? VanillaTransformModelPart
                val animated = part?.animatedPlayerTransform != null
                val hierarchy = generateSequence(source.origin.getBone(name)) { it.parent }
                    .filter { it.name in source.authoredPoseBones }
                    .toList()
                animated && (hierarchy.isEmpty() || hierarchy.any {
                    source.nativeHumanoidPose.renderWeight(it.name, partialTick) > 0.00001F
                })
            }
            // Hides the crossed arms and shows both separate arms so the animated arm poses are
            // visible.
            if (splitArms) {
                root.getChild("arms").visible = false
                modelParts["leftArm"]?.visible = true
                modelParts["rightArm"]?.visible = true
            }
        }
    }

    /**
     * Builds the transform from the model root to boneName by composing each bone's pose about its
     * pivot.
     */
    @JvmStatic
    fun spaceMatrix(
        source: ModelInstance,
        boneName: String,
        parts: Map<String, ModelPart>,
        partial: Float,
    ): Matrix4f {
        // Pivot of the vanilla part with this name, converted to model space
        fun partName(boneName: String): Vector3f? {
            val vanillaPart = parts[boneName] ?: return null
            val initialPose = vanillaPart.initialPose ?: return null
            // Converts vanilla units (16 per block) to model space with x mirrored and y flipped
            // about 1.5. An initial pose of (5, 2, 0) becomes (-0.3125, 1.375, 0).
            return Vector3f(-initialPose.x / 16f, 1.5f - initialPose.y / 16f, initialPose.z / 16f)
        }

        // Custom bone name -> pivot position
        fun pivot(boneName: String): Vector3f? = when (boneName) {
            "hip", "body", "waist" -> pivot("leftLeg")?.let { l -> pivot("rightLeg")?.let { r -> l.add(r).mul(.5f) } }
            "shoulder" -> pivot("leftArm")?.let { l -> pivot("rightArm")?.let { r -> l.add(r).mul(.5f) } }
            else -> partName(boneName)
        }

        val m = Matrix4f()

        // Collect bone chain from root to target
        val chain = generateSequence(source.origin.getBone(boneName)) { it.parent }
            .toList()
            .asReversed()

        // Bones are applied root first, so each parent transform wraps its children.
        chain.forEach {
            // Bones with no matching vanilla part fall back to their own authored pivot.
            val pivot = pivot(it.name) ?: it.pivot.toVector3f()
            val pose = source.pose.getBonePose(it.name)
            // Translating to the pivot, posing, then translating back makes rotation and scale act
            // about the pivot. The pose rotation is added to the bone's rest rotation.
            m.translate(pivot)
                .translate(pose.getLocalPosition(partial).toVector3f())
                .rotateZYX(pose.getLocalRotation(partial).add(it.rotation).toVector3f())
                .scale(pose.getLocalScale(partial).toVector3f())
                .translate(-pivot.x, -pivot.y, -pivot.z)
        }
        return m
    }

    @JvmStatic
    fun copyLayer(entity: LivingEntity, parent: EntityModel<*>, layer: EntityModel<*>) {
        val animatable = entity as? AnimationEntityAnimatable<*> ?: return
        if (!ModelDefaultHumanoid.isGenericHumanoid(animatable.modelController.model?.index)) {
            return
        }
        // Each layer part copies the same-named parent part. Names missing on either side are
        // skipped.
        val source = parts(parent)
        parts(layer).forEach { (name, part) ->
            source[name]?.let { VanillaModelBridge.copyNativeTransform(it, part) }
        }
        if (layer is HumanoidModel<*>) {
            VanillaModelBridge.copyNativeTransform(layer.head, layer.hat)
        }
    }

    @JvmStatic
    fun applyItem(entity: LivingEntity, model: EntityModel<*>, left: Boolean, partial: Float, item: Boolean) {
        val animatable = entity as? AnimationEntityAnimatable<*> ?: return
        val source = animatable.modelController.model ?: return
        if (!ModelDefaultHumanoid.isGenericHumanoid(source.index)) {
            return
        }
        val modelParts = parts(model)
        val name = if (left) "leftArm" else "rightArm"
        val part = modelParts[name] ?: return
        // With item set, the pose is read from the leftItem or rightItem bone but still applied to
        // the arm part. The space matrix is always built from the arm's chain.
        val render =
            if (item) {
                if (left) "leftItem" else "rightItem"
            } else {
                name
            }
        VanillaModelBridge.applyNativePose(
            animatable,
            render,
            part,
            partial,
            if (VanillaModelBridge.shouldSwitchToAnim(animatable)) {
                spaceMatrix(source, name, modelParts, partial)
            } else {
                null
            },
        )
    }
}
