package cn.velvatec.model.pose

import cn.velvatec.model.ModelInstance
import org.joml.Matrix4f

/** The current pose of every bone of a model instance. */
class ModelPose(val model: ModelInstance) {
    /**
     * Poses are added only under synchronized(poses). bonePoses returns this map itself, so it
     * grows as poses are created.
     */
    private val poses = LinkedHashMap<String, ModelBonePose>()

    /** One pose per bone of the model, created as bones appear. */
    val bonePoses: Map<String, ModelBonePose>
        get() {
            // Creates a pose for every bone of the current model. Poses for names the model no
            // longer has are kept.
            model.origin.bones.keys.forEach { getBonePoseOrCreateEmpty(it) }
            return poses
        }

    /**
     * getOrPut runs under the lock, so two threads asking for the same name get one shared pose.
     */
    fun getBonePoseOrCreateEmpty(name: String): ModelBonePose =
        synchronized(poses) { poses.getOrPut(name) { ModelBonePose(this, name) } }

    fun getBonePose(name: String): ModelBonePose = getBonePoseOrCreateEmpty(name)

    /** Ends render interpolation: every bone renders its current transform from now on. */
    fun snapRenderStateToCurrent() {
        // The values are copied under the lock and snapped outside it, so the snapping does not
        // hold the lock.
        synchronized(poses) { poses.values.toList() }.forEach { it.snapRenderStateToCurrent() }
    }

    /** World matrix of the locator [name] (found on any bone), or null when no bone has it. */
    fun getWorldBoneLocatorMatrix(name: String, partialTick: Float = 1f): Matrix4f? {
        // When several bones hold a locator with this name, the first bone in file order wins.
        val bone = model.origin.bones.values.firstOrNull { it.locators.containsKey(name) } ?: return null
        val locator = bone.locators.getValue(name)
        // The locator offset is a rest model-space position, not relative to the pivot, because
        // the bone matrix ends by translating back from its pivot. The locator's rotation then
        // turns about that point.
        return Matrix4f(model.animatable.getWorldPositionMatrix(partialTick))
            .mul(getBonePose(bone.name).getSpaceBoneMatrix(partialTick))
            .translate(locator.offset.x.toFloat(), locator.offset.y.toFloat(), locator.offset.z.toFloat())
            .rotateZYX(locator.rotation.z.toFloat(), locator.rotation.y.toFloat(), locator.rotation.x.toFloat())
    }
}
