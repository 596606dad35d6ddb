package cn.velvatec.model.origin

import cn.velvatec.model.pose.ModelPose
import net.minecraft.world.phys.Vec3
import org.joml.Matrix4f
import java.util.LinkedHashMap

/**
 * One bone at rest, in model units (a pixel is 1/16, x mirrored as in the animation data):
 * [pivot] is the point it turns about, [rotation] its rest rotation in radians. [parent] is linked
 * by the [ModelOrigin] that holds the bone.
 */
class ModelOriginBone(
    val name: String,
    val parentName: String?,
    val pivot: Vec3,
    val rotation: Vec3,
    val cubes: List<ModelOriginCube> = emptyList(),
    val locators: LinkedHashMap<String, ModelOriginLocator> = LinkedHashMap(),
) {
    /** The parent bone, or null for a root bone or a parent the model does not hold. */
    var parent: ModelOriginBone? = null
        /**
         * Only code in this module can set the parent. ModelOrigin does so when it is built.
         */
        internal set

    init {
        // Each locator is pointed back at this bone. A locator map passed to two bones ends up
        // pointing at the last one built.
        locators.values.forEach { it.bone = this }
    }

    /** Multiplies [matrix] by this bone's posed model-space matrix (parents included) and returns it. */
    fun applyTransformWithParents(modelPose: ModelPose, matrix: Matrix4f, partialTick: Float): Matrix4f =
        matrix.mul(modelPose.getBonePose(name).getSpaceBoneMatrix(partialTick))

    /**
     * This prints the parent's name rather than the parent itself, so it does not walk the parent
     * chain.
     */
    override fun toString(): String = "ModelOriginBone($name, parent=$parentName)"
}
