package cn.velvatec.action.asset

import com.google.gson.JsonObject
import java.util.UUID

/**
 * A timed window of an action, from startTime to endTime in seconds. Each window gets a fresh
 * random id unless one is passed; notifyGraphRef defaults to that id's string form.
 */
data class ActionWindow(
    val id: UUID = UUID.randomUUID(),
    val typeId: String,
    val name: String,
    val startTime: Double,
    val endTime: Double,
    val trackIndex: Int = 0,
    val parameters: JsonObject = JsonObject(),
    val notifyGraphRef: String = id.toString()
)
