package cn.velvatec.ui.animation_editor

import cn.velvatec.animation.playback.notify.AnimationNotifyPayloadJson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.UUID

class AnimationEditorDocument {
    companion object {
        /**
         * Decodes the notify-node clipboard payload; any malformed input, wrong format tag or
         * wrong version yields an empty list instead of an exception.
         */
        fun decodeClipboardNodes(value: String): List<AnimationEditorNotifyNode> {
            if (value.isBlank()) {
                return emptyList()
            }
            val root = runCatching { JsonParser.parseString(value).asJsonObject }.getOrNull() ?: return emptyList()
            if (root.stringOrNull("format") != "spark.animation_editor.notify_nodes") {
                return emptyList()
            }
            // Any version other than 1, including a missing or non-integer one, is rejected
            // outright rather than read on a best-effort basis.
            if (root.intOrNull("version") != 1) {
                return emptyList()
            }
            val nodesArray = root["nodes"]?.takeIf { it.isJsonArray }?.asJsonArray ?: return emptyList()
            // Entries that are not objects or lack a recognised node type are skipped, so the
            // result can be shorter than the array.
            return nodesArray.mapNotNull { element ->
                val obj = element.asJsonObjectOrNull() ?: return@mapNotNull null
                val type = obj.stringOrNull("type")
                    ?.let { runCatching { AnimationEditorNodeType.valueOf(it) }.getOrNull() }
                    ?: return@mapNotNull null
                // Pasted nodes always get a fresh id, so pasting the same clipboard twice never
                // yields duplicate ids; the stored id, if any, is ignored.
                val guid = UUID.randomUUID()
                AnimationEditorNotifyNode(
                    id = guid,
                    name = obj.stringOrNull("name")?.takeIf { it.isNotBlank() } ?: type.defaultNodeName(),
                    nodeType = type,
                    track = obj.intOrNull("trackIndex")?.coerceAtLeast(0) ?: 0,
                    startTime = obj.floatOrNull("startTime")?.coerceAtLeast(0f) ?: 0f,
                    duration = obj.floatOrNull("duration")?.coerceAtLeast(1f / 30f) ?: 1f / 30f,
                    payload = obj.stringOrNull("payloadClass").orEmpty(),
                    triggerWeight = obj.floatOrNull("triggerWeight")?.coerceIn(0f, 1f) ?: 0f,
                    typedNotifyType = obj.stringOrNull("typedNotifyType").orEmpty(),
                    typedFields = obj["typedFields"]
                        ?.takeIf { it.isJsonObject }
                        ?.asJsonObject
                        ?.entrySet()
                        ?.associateTo(LinkedHashMap()) { it.key to AnimationNotifyPayloadJson.jsonToAny(it.value) }
                        ?: emptyMap(),
                    customPayload = obj["customPayload"]
                        ?.takeIf { it.isJsonObject }
                        ?.asJsonObject
                        ?.let { AnimationNotifyPayloadJson.jsonObjectToMap(it) }
                        ?: emptyMap(),
                    branching = obj.booleanOrNull("branching") ?: false,
                    // Without a usable reference, the node's own id serves as its graph reference.
                    notifyGraphRef = obj.stringOrNull("notifyGraphRef")?.takeIf { it.isNotBlank() } ?: guid.toString(),
                    notifyGraphJson = obj.stringOrNull("notifyGraphJson")
                )
            }
        }

        fun encodeClipboardCurveKeys(keys: List<AnimationEditorCurveClipboardKey>): String {
            val root = JsonObject().apply {
                addProperty("format", "spark.animation_editor.curve_keys")
                addProperty("version", 1)
                add("keys", JsonArray().apply {
                    keys.forEach { key ->
                        add(JsonObject().apply {
                            addProperty("time", key.time)
                            addProperty("value", key.value)
                        })
                    }
                })
            }
            return root.toString()
        }

        fun decodeClipboardCurveKeys(value: String): List<AnimationEditorCurveClipboardKey> {
            if (value.isBlank()) {
                return emptyList()
            }
            val root = runCatching { JsonParser.parseString(value).asJsonObject }.getOrNull() ?: return emptyList()
            if (root.stringOrNull("format") != "spark.animation_editor.curve_keys") {
                return emptyList()
            }
            if (root.intOrNull("version") != 1) {
                return emptyList()
            }
            val keysArray = root["keys"]?.takeIf { it.isJsonArray }?.asJsonArray ?: return emptyList()
            return keysArray.mapNotNull { element ->
                val keyObj = element.asJsonObjectOrNull() ?: return@mapNotNull null
                val time = keyObj.floatOrNull("time") ?: return@mapNotNull null
                val value = keyObj.floatOrNull("value") ?: return@mapNotNull null
                // NaN and infinite values are dropped here because coerceAtLeast would pass NaN
                // through unchanged.
                if (!time.isFinite() || !value.isFinite()) {
                    return@mapNotNull null
                }
                // A negative time is clamped to 0, so -0.5 pastes at 0 while the value keeps its
                // sign.
                AnimationEditorCurveClipboardKey(time.coerceAtLeast(0f), value)
            }
        }

        private fun AnimationEditorNodeType.defaultNodeName(): String = when (this) {
            AnimationEditorNodeType.NOTIFY -> "NewNotify"
            AnimationEditorNodeType.NOTIFY_STATE -> "NewNotifyState"
            AnimationEditorNodeType.SYNC_MARKER -> "NewSyncMarker"
        }

        /**
         * A JSON null or a nested object or array counts as missing here, so callers fall back to
         * their defaults.
         */
        private fun JsonObject.stringOrNull(key: String): String? = this[key]
            ?.takeIf { !it.isJsonNull && it.isJsonPrimitive }
            ?.asString
    }
}
