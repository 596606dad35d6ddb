package cn.velvatec.ui.animation_editor

import cn.velvatec.animation.asset.AnimationClipSet
import cn.velvatec.animation.playback.notify.AnimationNotifyPayloadJson
import cn.velvatec.model.ModelIndex
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.UUID

class AnimationEditorDocument private constructor(
    val modelIndex: ModelIndex,
    animationSet: AnimationClipSet,
    initialAnimationName: String?
) {
    private var nodes: List<AnimationEditorNotifyNode> = emptyList()
    private var selectedNodeGuids: Set<UUID> = emptySet()

    // Parses `key=value;key=value` metadata; values are escaped with escapeMeta.
    private fun parseMeta(value: String): Map<String, String> =
        value.split(';').mapNotNull { part ->
            val trimmed = part.trim()
            if (trimmed.isBlank()) return@mapNotNull null
            val index = trimmed.indexOf('=')
            // Skips parts with no "=" or an empty key; a value may be empty, and later duplicate
            // keys overwrite earlier ones in toMap.
            if (index <= 0) return@mapNotNull null
            trimmed.substring(0, index) to unescapeMeta(trimmed.substring(index + 1))
        }.toMap()

    /**
     * The "%" is replaced first so the "%25" it writes is never re-escaped; e.g. "a=50%" becomes
     * "a%3D50%25".
     */
    private fun escapeMeta(value: String): String =
        value.replace("%", "%25").replace(";", "%3B").replace("=", "%3D")

    /**
     * Undoes escapeMeta in reverse order, "%25" last, so an escaped "%3D" in the original text
     * comes back as "%3D" rather than "=".
     */
    private fun unescapeMeta(value: String): String =
        value.replace("%3D", "=").replace("%3B", ";").replace("%25", "%")

    companion object {
        // Node types this document treats as its own notify nodes.
        private val MANAGED_NOTIFY_TYPES = setOf(
            AnimationEditorNodeType.NOTIFY,
            AnimationEditorNodeType.NOTIFY_SOUND,
            AnimationEditorNodeType.NOTIFY_EFFECT,
            AnimationEditorNodeType.NOTIFY_STATE,
            AnimationEditorNodeType.ANIMATION,
            AnimationEditorNodeType.FX,
            AnimationEditorNodeType.CAMERA_SHAKE,
            AnimationEditorNodeType.IMPACT,
            AnimationEditorNodeType.LOOK_AT,
            AnimationEditorNodeType.ANCHOR,
            AnimationEditorNodeType.META
        )

        fun open(modelIndex: ModelIndex, animationName: String? = null): AnimationEditorDocument {
            return AnimationEditorDocument(modelIndex, AnimationClipSet.getOrEmpty(modelIndex), animationName)
        }

        // Serialises nodes to a self-describing JSON string; "format" and "version" let a paste
        // reject foreign or newer clipboard text.
        fun encodeClipboardNodes(nodes: List<AnimationEditorNotifyNode>): String {
            val root = JsonObject()
            root.addProperty("format", "spark.animation_editor.notify_nodes")
            root.addProperty("version", 1)
            root.add("nodes", JsonArray().apply {
                nodes.forEach { node ->
                    add(JsonObject().apply {
                        addProperty("type", node.nodeType.name)
                        addProperty("name", node.name)
                        addProperty("trackIndex", node.trackIndex)
                        addProperty("startTime", node.startTime)
                        addProperty("duration", node.duration)
                        addProperty("payloadClass", node.payloadClass)
                        addProperty("triggerWeight", node.triggerWeight)
                        addProperty("typedNotifyType", node.typedNotifyType)
                        addProperty("branching", node.branching)
                        addProperty("notifyGraphRef", node.notifyGraphRef)
                        // Omitted entirely when null, so readers must treat a missing key as no
                        // embedded graph.
                        node.clipboardNotifyGraphJson?.let { addProperty("notifyGraphJson", it) }
                        // Each typed field value is converted by
                        // AnimationNotifyPayloadJson.anyToJson, keyed by its field name.
                        add("typedFields", JsonObject().apply {
                            node.typedFields.forEach { (key, value) ->
                                add(key, AnimationNotifyPayloadJson.anyToJson(value))
                            }
                        })
                        add("customPayload", AnimationNotifyPayloadJson.toJsonObject(node.customPayload))
                    })
                }
            })
            return root.toString()
        }
    }
}
