/*
 * Per-part state a ModelPart must carry for the bridge's casts to work.
 */
package cn.velvatec.model.vanilla

import net.minecraft.client.model.geom.ModelPart
import org.joml.Matrix4f
import org.joml.Vector3f

interface VanillaTransformModelPart {
    var root: ModelPart?
    var pivot: Vector3f
    var animatedPlayerTransform: Matrix4f?
}
