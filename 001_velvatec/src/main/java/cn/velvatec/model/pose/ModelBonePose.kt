package cn.velvatec.model.pose

import cn.velvatec.animation.event.AnimationBoneUpdateEvent
import cn.velvatec.animation.playback.data.AnimationPlaybackKeyData
import cn.velvatec.animation.vanilla.VanillaHeadLookRotationBlendState
import cn.velvatec.model.origin.ModelOriginBone
import net.minecraft.world.phys.Vec3
import net.neoforged.neoforge.common.NeoForge
import org.joml.Matrix4f
import org.joml.Vector3f

/**
 * One bone's animated transform (position, rotation in radians, scale, relative to its rest
 * pose). The previous transform is kept so renders between updates can interpolate.
 */
class ModelBonePose(val pose: ModelPose, val name: String) {
    /**
     * Each field is volatile on its own. updateInternal writes previousTransform before
     * internalTransform.
     */
    @Volatile var internalTransform: AnimationPlaybackKeyData = AnimationPlaybackKeyData()
        private set
    @Volatile private var previousTransform: AnimationPlaybackKeyData = AnimationPlaybackKeyData()
    /**
     * This starts true, so a fresh pose counts as changed.
     */
    @Volatile private var changed = true

    internal val headLookRotationBlendState = VanillaHeadLookRotationBlendState()

    /**
     * The bone is looked up on every access. It is null when the model's origin has no bone of
     * this name.
     */
    val bone: ModelOriginBone? get() = pose.model.origin.getBone(name)

    /** Model-space matrix at the current transform. */
    val spaceBoneMatrixInternal: Matrix4f get() = getSpaceBoneMatrix(1f)

    /**
     * Takes [data] as the new transform, after the handlers of [AnimationBoneUpdateEvent] had
     * their say; the old one becomes the render start.
     */
    fun updateInternal(data: AnimationPlaybackKeyData) {
        // The event is posted before any field changes. Listeners see the old transform and the
        // proposed one, and whatever newTransform holds afterwards is stored.
        val event = NeoForge.EVENT_BUS.post(AnimationBoneUpdateEvent(pose.model, this, internalTransform, data))
        // The outgoing transform becomes the start of interpolation, so renders until the next
        // update blend from it.
        previousTransform = internalTransform
        internalTransform = event.newTransform
        changed = true
    }

    /** Marks the pose as changed, so caches built from it are rebuilt. */
    fun setChanged() {
        changed = true
    }

    fun snapRenderStateToCurrent() {
        // After this, every partialTick gives the current transform.
        previousTransform = internalTransform
    }

    /**
     * A partialTick of 1 or more returns the current transform without blending. Below 1, the
     * previous transform is lerped toward the current one.
     */
    fun getLocalTransform(partialTick: Float = 1f): AnimationPlaybackKeyData =
        if (partialTick >= 1f) internalTransform else previousTransform.lerp(internalTransform, partialTick.toDouble())

    fun getLocalRotation(partialTick: Float = 1f): Vec3 = getLocalTransform(partialTick).rotation

    fun getLocalPosition(partialTick: Float = 1f): Vec3 = getLocalTransform(partialTick).position

    fun getLocalScale(partialTick: Float = 1f): Vec3 = getLocalTransform(partialTick).scale

    /** Bone-local matrix: the animated transform about the bone's pivot, over its rest rotation. */
    fun getLocalTransformMatrix(partialTick: Float = 1f): Matrix4f {
        val local = getLocalTransform(partialTick)
        val bone = bone
        val pivot = bone?.pivot?.let { Vector3f(it.x.toFloat(), it.y.toFloat(), it.z.toFloat()) } ?: Vector3f()
        // Vec3.add returns a new vector, so the sampled transform is left unchanged. The animated
        // rotation is added on top of the rest rotation.
        val rotation = local.rotation.add(bone?.rotation ?: Vec3.ZERO)
        // Rotation and scale act about the pivot, and position is a plain offset. Example: scale 2
        // moves a point at pivot + d to pivot + 2d.
        return Matrix4f()
            .translate(pivot)
            .translate(local.position.x.toFloat(), local.position.y.toFloat(), local.position.z.toFloat())
            .rotateZYX(rotation.z.toFloat(), rotation.y.toFloat(), rotation.x.toFloat())
            .scale(local.scale.x.toFloat(), local.scale.y.toFloat(), local.scale.z.toFloat())
            .translate(-pivot.x, -pivot.y, -pivot.z)
    }

    /** Model-space matrix: the parents' matrices, root first, times this bone's local one. */
    fun getSpaceBoneMatrix(partialTick: Float = 1f): Matrix4f {
        // The walk collects this bone, then each ancestor. The seen set stops it at a repeated
        // name, so a cycle in parent links cannot loop forever.
        val chain = ArrayList<String>()
        var current = bone
        val seen = HashSet<String>()
        while (current != null && seen.add(current.name)) {
            chain.add(current.name)
            current = current.parent
        }
        // Without a bone, only this name's own local transform is used, with a zero pivot.
        if (chain.isEmpty()) chain.add(name)
        val matrix = Matrix4f()
        // Ancestors are multiplied root first, giving root × … × parent × self, so a child's
        // transform applies inside its parent's.
        for (index in chain.indices.reversed()) {
            // getBonePose creates an empty pose for any ancestor that lacks one.
            matrix.mul(pose.getBonePose(chain[index]).getLocalTransformMatrix(partialTick))
        }
        return matrix
    }

    /** Model-space matrix moved to the bone's pivot. */
    fun getSpaceBonePivotMatrix(partialTick: Float = 1f): Matrix4f {
        // A missing bone uses a zero pivot.
        val pivot = bone?.pivot ?: Vec3.ZERO
        return getSpaceBoneMatrix(partialTick).translate(pivot.x.toFloat(), pivot.y.toFloat(), pivot.z.toFloat())
    }

    /** Model-space position of the bone's pivot plus [offset] (bone-local, model units). */
    fun getSpaceBonePivot(offset: Vec3 = Vec3.ZERO, partialTick: Float = 1f): Vector3f =
        getSpaceBonePivotMatrix(partialTick).transformPosition(offset.x.toFloat(), offset.y.toFloat(), offset.z.toFloat(), Vector3f())

    /**
     * The animatable's world matrix is copied before mul, which writes into its receiver, so the
     * original stays as it was.
     */
    fun getWorldBoneMatrix(partialTick: Float = 1f): Matrix4f =
        Matrix4f(pose.model.animatable.getWorldPositionMatrix(partialTick)).mul(getSpaceBoneMatrix(partialTick))

    fun getWorldBonePivotMatrix(partialTick: Float = 1f): Matrix4f =
        Matrix4f(pose.model.animatable.getWorldPositionMatrix(partialTick)).mul(getSpaceBonePivotMatrix(partialTick))

    /** [offset] in the bone's pivot space, placed in the world. */
    fun getWorldBonePivot(offset: Vec3 = Vec3.ZERO, partialTick: Float = 1f): Vector3f =
        getWorldBonePivotMatrix(partialTick).transformPosition(offset.x.toFloat(), offset.y.toFloat(), offset.z.toFloat(), Vector3f())

    /** [getWorldBonePivot] at the current (not interpolated) pose. */
    fun getWorldBonePivotInternal(offset: Vec3): Vector3f = getWorldBonePivot(offset, 1f)

    /** [getLocalTransformMatrix] at the current (not interpolated) pose. */
    val localTransformMatrixInternal: Matrix4f get() = getLocalTransformMatrix(1f)
}
