/*
 * Holds one timed marker on an action track; notifyGraphRef defaults to the marker's own random id
 * string.
 */
package cn.velvatec.action.asset

import com.google.gson.JsonObject
import java.util.UUID

data class ActionMarker(
    val id: UUID = UUID.randomUUID(),
    val typeId: String,
    val name: String,
    val time: Double,
    val trackIndex: Int = 0,
    val parameters: JsonObject = JsonObject(),
    val notifyGraphRef: String = id.toString()
)
