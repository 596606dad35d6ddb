package cn.velvatec.animation_graph.integration

import cn.velvatec.animation.playback.controller.AnimationPlaybackController
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.gas.effect_def.GasEffectDefinition
import java.util.WeakHashMap

/**
 * Which gameplay effects have the predict-IK runtime bound on each animated owner (held weakly, by
 * its playback controller). An effect is bound once per owner.
 */
object PredictIkRuntimeEffectManager {
    /**
     * Weak keys let a controller be collected together with its set of bound effect ids.
     */
    private val boundEffectsByController = WeakHashMap<AnimationPlaybackController, MutableSet<String>>()

    /**
     * Binds the predict-IK runtime of [context]'s owner for [definition] when the effect uses it;
     * true when it was bound now, false when the effect does not use it or was already bound.
     */
    @Synchronized
    fun ensureForEffect(definition: GasEffectDefinition, context: GraphContext): Boolean {
        if (!definition.usesPredictIkRuntime) return false
        // Set.add returns false for an id already present, so only the first call per effect and
        // owner returns true.
        return boundEffectsByController.getOrPut(context.animController) { HashSet() }.add(definition.id)
    }
}
