/*
 * A single-method interface that hands an action's runtime events to an effect handler, with an
 * optional hook for confirmed hits.
 */
package cn.velvatec.action.notifications.runtime

import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.runtime.playback.ActionRuntimeEvent

fun interface ActionWindowEffectExecutor {

    fun consume(action: ActionAsset, events: List<ActionRuntimeEvent>)

    /**
     * 命中被确认后的回调，默认不做任何处理。
     */
    fun onConfirmedHit(cycle: Long) {}

    companion object {
        /**
         * A no-op executor that ignores every event and keeps the empty hit callback.
         */
        val NONE = ActionWindowEffectExecutor { _, _ -> }
    }
}
