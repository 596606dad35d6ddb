/*
 * Extends the graph animation controller for the client, layering debug parameter overrides over
 * the default resolver and applying graph sync packets from the server. handleAnimGraphSync
 * switches graph when the id differs, then feeds each networked parameter through
 * setGraphParameter. For the local player it skips some parameters, and it turns positive
 * onDamaged values into damage events. Skipped parameters can be traced to the debug log,
 * deduplicated per entity and key.
 */
package cn.velvatec.animation_graph.integration

import cn.velvatec.DbeCore
import cn.velvatec.animation.playback.controller.AnimationPlaybackController
import cn.velvatec.animation_graph.debug.DefaultParameterResolver
import cn.velvatec.animation_graph.debug.OverlayParameterResolver
import cn.velvatec.animation_graph.debug.ParameterResolver
import cn.velvatec.animation_graph.debug.overlay.DebugBridge
import cn.velvatec.animation_graph.definition.ParallelGraphDefinition
import cn.velvatec.animation_graph.input.AnimationGraphDamageEvents
import cn.velvatec.tools.debug.DbeRuntimeDiagnostics

import kotlinx.coroutines.CoroutineDispatcher

import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity

/**
 * 客户端动画图控制器。
 *
 * 在基类泛型版本的基础上，注入 OverlayParameterResolver，使调试参数覆写可以覆盖结构化网络参数的值。
 * 同时处理服务端下发的动画图同步数据包。
 */
class ClientGraphAnimationController(
    animController: AnimationPlaybackController,
    dispatcher: CoroutineDispatcher? = null,
) : GraphAnimationController(animController, false, dispatcher) {

    /**
     * 客户端覆写：返回 OverlayParameterResolver（包装基础 Resolver 并注入调试覆写）。
     */
    override fun createParameterResolver(
        definition: ParallelGraphDefinition,
        parameters: Map<String, Any?>
    ): ParameterResolver {
        val baseResolver = DefaultParameterResolver(parameters, definition)
        // An exception while reading debug overrides falls back to the base resolver, so a debug
        // failure does not block parameter resolution.
        return try {
            val bridge = DebugBridge
            if (bridge.hasParameterOverrides()) {
                OverlayParameterResolver(baseResolver, bridge.getAllParameterOverrides())
            } else {
                baseResolver
            }
        } catch (_: Exception) {
            // 读取调试覆写失败时返回基础 Resolver
            baseResolver
        }
    }

    /**
     * 处理服务端下发的动画图同步数据包。
     * 当图ID与当前图不一致时切换图定义，然后批量更新结构化网络参数值。
     */
    fun handleAnimGraphSync(graphId: ResourceLocation, networkedParams: Map<String, Any>) {
        // A null graph instance always differs from the non-null graphId and forces a switch. If
        // switchGraph fails, the whole packet is dropped and no parameters are applied.
        val currentGraphId = graphInstance?.definition?.id
        if (currentGraphId != graphId) {
            if (!switchGraph(graphId)) return
        }
        // Locally predicted parameters are kept only when the runtime class name is exactly the
        // client local player class, so subclasses do not match.
        val preserveLocalPredictedLocomotionParams = animatable.animatable?.javaClass?.name ==
            "net.minecraft.client.player.LocalPlayer"
        for ((key, value) in networkedParams) {
            if (preserveLocalPredictedLocomotionParams &&
                shouldPreserveLocalPredictedNetworkedParam(key)
            ) {
                traceLocalPredictedNetworkParamSkip(key, value)
                continue
            }
            // onDamaged still reaches setGraphParameter after the event. Only a LivingEntity with
            // a pulse value triggers the damage event.
            if (key == "onDamaged") {
                val livingEntity = animatable.animatable as? LivingEntity
                if (livingEntity != null && isDamagePulse(value)) {
                    AnimationGraphDamageEvents.markSyncedDamaged(livingEntity)
                }
            }
            setGraphParameter(key, value)
        }
    }

    /**
     * Logs only when player input tracing is on, the key is a locomotion trace parameter and the
     * animated object is an Entity. The map stores the last local|incoming pair per entity id and
     * key, so an identical pair is logged once. For example, key 7|k with pair 0.2|0.5 logs a
     * single time until either value changes.
     */
    private fun traceLocalPredictedNetworkParamSkip(key: String, incomingValue: Any?) {
        if (!DbeRuntimeDiagnostics.playerInputTraceEnabled()) {
            return
        }
        if (!isLocomotionSyncTraceParam(key)) {
            return
        }
        val entity = animatable.animatable as? Entity ?: return
        val localValue = getGraphParameter(key)
        val values = "${formatSyncTraceValue(localValue)}|${formatSyncTraceValue(incomingValue)}"
        val traceKey = "${entity.id}|$key"
        val previous = lastLocalPredictedSyncSkipTrace[traceKey]
        if (previous == values) {
            return
        }
        lastLocalPredictedSyncSkipTrace[traceKey] = values
        DbeCore.LOGGER.debug(
            "[LocalPredictedSyncSkip] side=CLIENT id={} tick={} param={} local={} incoming={} reason={}",
            entity.id,
            entity.level().gameTime,
            key,
            formatSyncTraceValue(localValue),
            formatSyncTraceValue(incomingValue),
            describeLocalPredictedSkipReason(key, localValue, incomingValue),
        )
    }

    /**
     * Numbers and numeric strings count when above zero, so "0.5" is true and "0" is false. Other
     * strings count only if they equal true, ignoring case, and other types never count.
     */
    private fun isDamagePulse(value: Any?): Boolean {
        return when (value) {
            is Boolean -> value
            is Number -> value.toDouble() > 0.0
            is String -> value.toDoubleOrNull()?.let { it > 0.0 } ?: value.equals("true", ignoreCase = true)
            else -> false
        }
    }
}
