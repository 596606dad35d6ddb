package cn.velvatec.model.event

import cn.velvatec.animation.AnimationAnimatable
import cn.velvatec.model.ModelInstance
import net.neoforged.bus.api.Event

/**
 * Posted on the game bus when an animatable's model is swapped. Listeners may replace
 * [newModel]; the controller keeps whatever it holds once every listener has run.
 */
class ModelChangeEvent(
    val animatable: AnimationAnimatable<*>,
    val oldModel: ModelInstance?,
    var newModel: ModelInstance?,
) : Event()
