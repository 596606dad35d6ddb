/*
 * Carries custom animation poses onto vanilla ModelPart objects, which must implement
 * VanillaTransformModelPart because most methods cast to it and store their results on it.
 * applyNativePose turns a bone's animated pose and the part's own pose into a matrix, and
 * copyNativeTransform, setRoot and setPivot fill in the other stored fields. resetNativePart
 * clears all three. applyTransform takes a different path: it writes a bone's local position,
 * rotation and scale straight into the part's plain fields.
 */
package cn.velvatec.model.vanilla

import cn.velvatec.animation.AnimationAnimatable
import cn.velvatec.model.ModelDefaultHumanoid
import net.minecraft.client.Minecraft
import net.minecraft.client.model.HumanoidModel
import net.minecraft.client.model.IllagerModel
import net.minecraft.client.model.geom.ModelPart
import net.minecraft.client.renderer.entity.LivingEntityRenderer
import net.minecraft.world.entity.Entity
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn
import org.joml.Matrix4f
import org.joml.Vector3f

@OnlyIn(Dist.CLIENT)
object VanillaModelBridge {
    /**
     * True only while a custom pose is active and the model is either non-native or has at least
     * one authored pose bone; a missing model counts as having none.
     */
    @JvmStatic
    fun shouldSwitchToAnim(animatable: AnimationAnimatable<*>): Boolean =
        animatable.animController.isCustomPoseActive() &&
                (!isNativeModel(animatable) || animatable.modelController.model?.authoredPoseBones?.isNotEmpty() == true)

    @JvmStatic
    fun isNativePlayer(animatable: AnimationAnimatable<*>) =
        ModelDefaultHumanoid.isAnimatedPlayer(animatable.modelController.model?.index)

    @JvmStatic
    fun isNativeModel(animatable: AnimationAnimatable<*>) =
        ModelDefaultHumanoid.isNativeModel(animatable.modelController.model?.index)

    @JvmStatic
    fun resetNativePart(part: ModelPart) {
        val bridge = part as VanillaTransformModelPart
        // Calls resetPose only when a transform was set, so a part that was never animated keeps
        // its current pose.
        if (bridge.animatedPlayerTransform != null) part.resetPose()
        bridge.animatedPlayerTransform = null
        bridge.root = null
        bridge.pivot.zero()
    }

    @JvmStatic
    @JvmOverloads
    fun applyNativePose(
        animatable: AnimationAnimatable<*>,
        boneName: String,
        part: ModelPart,
        partialTick: Float,
        spaceMatrix: Matrix4f? = null,
    ) {
        val model = animatable.modelController.model ?: return
        val entity = animatable.animatable as? Entity ?: return
        // Part positions are divided by 16 to move from pixels to model units, so y = 24 gives
        // 1.5, and rotations apply in Z, Y, X order.
        val basePose = Matrix4f().translation(part.x / 16f, part.y / 16f, part.z / 16f)
            .rotateZYX(part.zRot, part.yRot, part.xRot)
            .scale(part.xScale, part.yScale, part.zScale)
        // Walks from the bone up through its parents, so a bone counts as authored if any ancestor
        // is listed; an unknown bone gives an empty sequence and false.
        val authored = generateSequence(model.origin.getBone(boneName)) { it.parent }
            .any { it.name in model.authoredPoseBones }
        // If the pose is not switched or the bone is not authored, resolve gets a null pose and
        // only the base pose.
        val animatedPose = if (shouldSwitchToAnim(animatable) && authored)
            model.pose.bonePoses[boneName]?.let { bone ->
                val initial = part.initialPose
                // Item bones take their matching arm's pose and weight, and fall back to their own
                // bone pose when the arm pose is absent.
                val (armName, sourceBone) = when (boneName) {
                    "leftItem" -> "leftArm" to (model.pose.bonePoses["leftArm"] ?: bone)
                    "rightItem" -> "rightArm" to (model.pose.bonePoses["rightArm"] ?: bone)
                    else -> null to bone
                }
                val localPose = spaceMatrix ?: sourceBone.getSpaceBoneMatrix(partialTick)
                val localModelPose = NativeHumanoidPose.partMatrix(localPose, initial.x, initial.y, initial.z)
                // The head always blends at full weight, while other bones use the weight reported
                // for the arm or bone name.
                val renderWeight = if (boneName == "head") 1f else model.nativeHumanoidPose.renderWeight(armName ?: boneName, partialTick)
                val composed = NativeHumanoidBlend.compose(
                    localModelPose,
                    basePose,
                    initial.x,
                    initial.y,
                    initial.z,
                    renderWeight,
                )
                // For item bones, the item's local transform is attached on top of the composed
                // arm matrix; other bones use the composed matrix as it is.
                armName?.let {
                    NativeHumanoidBlend.attachItem(
                        composed,
                        bone.getLocalTransformMatrix(partialTick),
                        initial.x,
                        initial.y,
                        initial.z,
                    )
                } ?: composed
            }
        else null
        (part as VanillaTransformModelPart).animatedPlayerTransform = model.nativeHumanoidPose.resolve(
            boneName,
            animatedPose,
            basePose,
            entity.tickCount + partialTick,
        )
    }

    @JvmStatic
    fun copyNativeTransform(source: ModelPart, target: ModelPart) {
        val transform = (source as VanillaTransformModelPart).animatedPlayerTransform
        (target as VanillaTransformModelPart).animatedPlayerTransform = transform?.let { Matrix4f(it) }
        // Root and pivot are cleared only when a transform was copied; otherwise they are left as
        // they were.
        if (transform != null) {
            target.root = null
            target.pivot.zero()
        }
    }

    @JvmStatic
    fun setRoot(child: ModelPart, root: ModelPart) {
        (child as VanillaTransformModelPart).root = root
    }

    @JvmStatic
    fun isHumanoidModel(entity: Entity): Boolean {
        val renderer = Minecraft.getInstance().entityRenderDispatcher.getRenderer(entity)
        return renderer is LivingEntityRenderer<*, *> &&
                (renderer.model is HumanoidModel<*> || renderer.model is IllagerModel<*>)
    }

    @JvmStatic
    fun setPivot(animatable: AnimationAnimatable<*>, boneName: String, model: ModelPart) {
        // Does nothing when the model, the bone or its pivot is missing.
        animatable.modelController.model?.origin?.getBone(boneName)?.pivot?.toVector3f()?.also {
            (model as VanillaTransformModelPart).pivot.set(it)
        }
    }

    @JvmStatic
    fun setPivot(pivot: Vector3f, model: ModelPart) {
        (model as VanillaTransformModelPart).pivot.set(pivot)
    }

    @JvmStatic
    fun applyTransform(
        animatable: AnimationAnimatable<*>,
        boneName: String,
        part: ModelPart,
        partialTicks: Float,
    ) {
        // Unlike the other methods, this one skips parts that lack the interface instead of
        // casting them.
        if (part !is VanillaTransformModelPart) return
        val bone = animatable.modelController.model?.pose?.getBonePose(boneName) ?: return

        // The pose is scaled to pixels and then flipped, so (0.5, 1, 0) becomes (-8, -16, 0).
        var pos = bone.getLocalPosition(partialTicks).toVector3f().mul(16f)
        // 将x,y轴反转（z轴不反转）
        pos.x = -pos.x
        pos.y = -pos.y

        var rot = bone.getLocalRotation(partialTicks).toVector3f()
        // 将x,y轴反转（z轴不反转）
        rot.x = -rot.x
        rot.y = -rot.y

        val scale = bone.getLocalScale(partialTicks).toVector3f()

        // Position is added to the part's current offset, while rotation and scale overwrite it.
        part.offsetPos(pos)
        part.setRotation(rot.x, rot.y, rot.z)
        part.xScale = scale.x
        part.yScale = scale.y
        part.zScale = scale.z
    }
}
