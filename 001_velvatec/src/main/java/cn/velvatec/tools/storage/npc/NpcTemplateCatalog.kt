/*
 * Builds the pack's list of NPC templates as id and display-name pairs, read through
 * NpcTemplateStorage.
 */
package cn.velvatec.tools.storage.npc

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * NPC 模板的只读目录。复用 [NpcTemplateStorage.listTemplateIds] 枚举、`exists` 过滤，
 * 按 [Entry.displayName] 排序。[Entry.displayName] 取自模板元数据，缺失或读取失败时回退为
 * 模板 id [Entry.id]。
 */
object NpcTemplateCatalog {

    data class Entry(val id: String, val displayName: String)

    fun list(packId: String = "default"): List<Entry> =
        NpcTemplateStorage.listTemplateIds(packId)
            .mapNotNull { entryFor(it, packId) }
            .sortedBy { it.displayName.lowercase() }

    private fun entryFor(id: String, packId: String): Entry? {
        if (!NpcTemplateStorage.exists(id, packId)) return null
        // Any error while reading or parsing, such as bad JSON or a root that is not an object, is
        // caught here and the display name falls back to the id.
        val displayName = runCatching {
            val metadataJson = NpcTemplateStorage.read(id, packId).metadataJson
            if (metadataJson.isNullOrBlank()) null
            else Json.parseToJsonElement(metadataJson).jsonObject["displayName"]
                ?.jsonPrimitive?.contentOrNull
                ?.trim()
                ?.takeIf(String::isNotBlank)
        }.getOrNull() ?: id
        return Entry(id, displayName)
    }
}
