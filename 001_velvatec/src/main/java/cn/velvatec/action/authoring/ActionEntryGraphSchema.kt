/*
 * Rewrites a notification blueprint JSON so that its entry nodes match a chosen entry kind.
 * nodeType maps each kind to its node type string. The JsonObject overload mutates a root in
 * place: it stamps metadata.entry_kind and swaps the other kind's type in execution nodes and
 * defId in ui.nodes. The String overload parses the text, works on a deep copy and re-serializes
 * only when something changed.
 */
package cn.velvatec.action.authoring

import cn.velvatec.action.notifications.registry.ActionEntryKind
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/** 按入口形态规范化通知蓝图中的入口节点类型。 */
object ActionEntryGraphSchema {
    val windowEntryType = "dbe_npc:on_action_notify"
    val markerEntryType = "dbe_npc:on_action_marker"
    private val gson = GsonBuilder().setPrettyPrinting().create()

    /** 根据入口形态返回对应的入口节点类型。 */
    fun nodeType(kind: ActionEntryKind): String = when (kind) {
        ActionEntryKind.WINDOW -> windowEntryType
        ActionEntryKind.MARKER -> markerEntryType
    }

    /** 在副本上同时修正元数据、执行树和界面节点；没有变化时原样返回文本。 */
    fun normalize(raw: String, kind: ActionEntryKind): String {
        // A root that is valid JSON but not an object, such as an array, is rejected here.
        val original = JsonParser.parseString(raw).takeIf { it.isJsonObject }?.asJsonObject
            ?: throw IllegalArgumentException("通知蓝图根结构无效。")
        // The copy leaves the original untouched, so the comparison below can tell whether
        // anything changed.
        val root = original.deepCopy()
        val normalized = normalize(root, kind)
        // Returning raw keeps the caller's formatting when the blueprint already matches;
        // otherwise the output is pretty-printed.
        if (normalized == original) return raw
        return gson.toJson(normalized)
    }

    /** 写入 entry_kind，并把另一入口形态的节点类型替换为当前形态的类型。 */
    fun normalize(root: JsonObject, kind: ActionEntryKind): JsonObject {
        val expected = nodeType(kind)
        // The opposite kind is the one whose node types get replaced.
        val other = nodeType(if (kind == ActionEntryKind.WINDOW) ActionEntryKind.MARKER else ActionEntryKind.WINDOW)
        // Missing metadata, execution or ui sections are skipped through the safe calls.
        root.getAsJsonObject("metadata")?.addProperty("entry_kind", kind.serializedName)
        root.getAsJsonArray("execution")?.forEach { element ->
            if (!element.isJsonObject) return@forEach
            val node = element.asJsonObject
            // Only nodes whose type equals the other kind's type are rewritten; with WINDOW,
            // on_action_marker becomes on_action_notify, while other or absent types stay as they
            // are.
            if (node.get("type")?.takeIf { it.isJsonPrimitive }?.asString == other) {
                node.addProperty("type", expected)
            }
        }
        root.getAsJsonObject("ui")?.getAsJsonArray("nodes")?.forEach { element ->
            if (!element.isJsonObject) return@forEach
            val node = element.asJsonObject
            if (node.get("defId")?.takeIf { it.isJsonPrimitive }?.asString == other) {
                node.addProperty("defId", expected)
            }
        }
        return root
    }
}
