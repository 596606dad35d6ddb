/*
 * Bundles what one notify-graph run needs: the graph and its entry event type, the action, request
 * and graph identifiers, and the current window frame. It also carries the state from the window's
 * previous run, the window's runtime map, and an optional hitbox scope controller, collision event
 * and confirmed-hit callback.
 */
package cn.velvatec.action.runtime.blueprint

import cn.velvatec.action.notifications.runtime.ActionNotifyGraphFrame
import com.google.gson.JsonObject
import java.util.function.LongConsumer
import net.minecraft.world.entity.Entity

data class ActionNotifyBlueprintRequest(
    val entity: Entity?,
    val graph: JsonObject,
    val eventType: String,
    val actionId: String,
    val requestId: String,
    val graphRef: String,
    val frame: ActionNotifyGraphFrame,
    val previousState: ActionNotifyBlueprintState?,
    val windowRuntimeState: Map<String, Any?>,
    val hitboxScopeController: ActionHitboxScopeController? = null,
    val collisionEntryAvailable: Boolean = false,
    val collisionEvent: ActionHitboxCollisionEvent? = null,
    val confirmedHitCallback: LongConsumer = LongConsumer {},
)
