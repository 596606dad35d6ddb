package cn.velvatec.action.runtime.blueprint

import cn.velvatec.action.notifications.runtime.ActionMarkerGraphFrame
import com.google.gson.JsonObject
import net.minecraft.world.entity.Entity

/** 交给引擎蓝图执行的一次性资产副本。 */
data class ActionMarkerBlueprintRequest(
    val entity: Entity?,
    val graph: JsonObject,
    val actionId: String,
    val graphRef: String,
    val frame: ActionMarkerGraphFrame
)
