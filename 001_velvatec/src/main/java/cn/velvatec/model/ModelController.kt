/*
 * Holds an animatable's current model instance and swaps it on request. Index-based changes are
 * first checked by shouldApplyModelIndexChange. setModel(ModelInstance) then prepares the graph
 * controller, stores the model and posts a ModelChangeEvent whose newModel becomes the final
 * value.
 */
package cn.velvatec.model

import cn.velvatec.animation.AnimationAnimatable
import cn.velvatec.animation_graph.integration.GraphAnimationController
import cn.velvatec.model.event.ModelChangeEvent
import cn.velvatec.model.origin.ModelOrigin
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.common.NeoForge

class ModelController(val animatable: AnimationAnimatable<*>) {
    /**
     * Starts as an instance for the animatable's default index and may later become null.
     */
    private var currentModel: ModelInstance? = ModelInstance(animatable, animatable.defaultModelIndex)

    val originModel: ModelOrigin
        get() = ModelOrigin.getOrEmpty(model?.index)

    @get:JvmName("model")
    val model: ModelInstance?
        get() = currentModel

    fun getModel(): ModelInstance? = currentModel

    /**
     * 渲染阶段的 partialTick 缓存。
     */
    var tempPartialTick: Float? = null

    val textureLocation: ResourceLocation
        get() {
            // A null model or a null texture both fall back to the default-namespace missingno
            // location.
            val model = model ?: return ResourceLocation.withDefaultNamespace("missingno")
            return model.textureLocation
                ?: ResourceLocation.withDefaultNamespace("missingno")
        }

    fun setModel(index: ModelIndex?) {
        val graphController: GraphAnimationController? = animatable.animController.graphAnimationController
        if (!shouldApplyModelIndexChange(currentModel?.index, index, graphController?.graphInstance != null)) {
            return
        }
        setModel(if (index != null) ModelInstance(animatable, index) else null)
    }

    fun setModel(model: ModelInstance?) {
        val oldModel = currentModel
        val graphController = animatable.animController.graphAnimationController
        graphController?.prepareForModelChange()

        // The model is assigned before posting, so handlers see it on this controller. A listener
        // that changes newModel overrides it afterwards.
        this.currentModel = model
        val event = NeoForge.EVENT_BUS.post(ModelChangeEvent(this.animatable, oldModel, model))
        currentModel = event.newModel
    }

    fun setTextureLocation(location: ResourceLocation?) {
        model?.textureLocation = location ?: ResourceLocation.withDefaultNamespace("missingno")
    }
}

/**
 * 模型运行时状态是否需要替换。
 *
 * 状态图实例仍然存在时，拒绝相同 [ModelIndex] 的重复写入；
 * 状态图实例不存在时，即使模型下标相同也允许重新应用。
 */
internal fun shouldApplyModelIndexChange(
    current: ModelIndex?,
    requested: ModelIndex?,
    hasActiveGraph: Boolean,
): Boolean {
    // With current A: requesting A with a graph gives false, requesting B gives true, and
    // requesting A without a graph gives true.
    return current != requested || !hasActiveGraph
}
