/*
 * Helpers for event input mapping: eventInputFields flattens event data into dotted string fields,
 * and eventInputTags keeps the bindings matching an event and those fields, returning their
 * resolved output tags without duplicates.
 */
@file:JvmName("EventInputRuntimeKt")

package cn.velvatec.input_mapping.runtime

import cn.velvatec.input_mapping.asset.EventInputBinding
import cn.velvatec.tags.registry.GameplayTagRegistry
import net.minecraft.world.entity.Entity
import java.util.UUID

/**
 * 返回与事件及字段匹配的绑定所输出的去重标签。
 */
fun eventInputTags(bindings: List<EventInputBinding>, event: String, fields: Map<String, String>): List<String> =
    bindings.asSequence().filter { it.matches(event, fields) }
        .map { GameplayTagRegistry.resolve(it.outputTag) }.distinct().toList()

/**
 * 将结构化事件数据展开为扁平字符串字段，嵌套键以 `.` 连接。
 */
fun eventInputFields(data: Map<String, Any?>): Map<String, String> {
    val result = linkedMapOf<String, String>()
    fun add(key: String, value: Any?, depth: Int = 0) {
        // Stops adding once 64 fields exist, and ignores blank keys or keys longer than 128
        // characters, including joined nested keys.
        if (result.size >= 64 || key.length > 128 || key.isBlank()) return
        when (value) {
            // 超过深度上限的嵌套数据被丢弃
            is Map<*, *> -> if (depth < 4) for ((k, v) in value) if (k is String) add("$key.$k", v, depth + 1)
            is Entity -> result[key] = value.uuid.toString()
            is UUID, is String, is Number, is Boolean, is Enum<*> -> value.toString().takeIf { it.length <= 2_048 }?.let { result[key] = it }
            else -> Unit
        }
    }
    // Top-level entries start at depth 0; for example {"hit": {"pos": {"y": 3}}} yields the single
    // field "hit.pos.y" = "3".
    for ((k, v) in data) add(k, v)
    return result
}
