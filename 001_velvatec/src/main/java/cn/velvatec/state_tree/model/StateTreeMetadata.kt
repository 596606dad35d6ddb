/*
 * Holds a state tree's descriptive and runtime settings and carries them across the network. Event
 * checks pass the enabled-event set to StateTreeEventAliases, so alias handling is decided there.
 * Entity applicability looks up the entity's registry ID and tests it against the exclusion set
 * first, then the inclusion set, with fallbacks for players and living entities. The stream codec
 * writes every field in a fixed order, with an int count before each collection, and decode must
 * read them back in that same order. The last four sections are read only when bytes remain, so
 * shorter payloads still decode.
 */
package cn.velvatec.state_tree.model

import cn.velvatec.state_tree.event.StateTreeEventAliases
import kotlin.jvm.JvmField
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.player.Player

/**
 * 状态树元数据（内存或网络传输用）
 *
 * @property name 树名称
 * @property description 树描述
 * @property version 树版本（必需）
 * @property tickFrequency Tick 频率
 * @property enabledEvents 启用的事件集合
 * @property clientSide 是否客户端执行（可选，默认 true）
 * @property serverSide 是否服务端执行（可选，默认 false）
 * @property author 作者（可选，默认 "Unknown"）
 * @property requiredComponents 必需的组件列表（可选）
 * @property tags 标签列表（可选）
 * @property applicableEntityTypes 适用实体类型列表（可选）
 * @property excludedEntityTypes 排除实体类型列表（可选）
 */
data class StateTreeMetadata(
    val name: String,
    val description: String,
    val version: String,
    val tickFrequency: Int = 1,
    val enabledEvents: Set<String> = emptySet(),
    val clientSide: Boolean = true,
    val serverSide: Boolean = false,
    val author: String = "Unknown",
    val requiredComponents: Set<String> = emptySet(),
    val tags: Set<String> = emptySet(),
    val applicableEntityTypes: Set<String> = emptySet(),  // 适用的实体类型ID集合
    val excludedEntityTypes: Set<String> = emptySet(),    // 排除的实体类型ID集合
    val stableVariableDefaults: Map<String, String> = emptyMap(),  // 稳定变量默认值（变量名 -> Molang表达式）
    val stateVariableDefaults: Map<String, Map<String, String>> = emptyMap()  // 状态级变量默认值（状态ID -> 变量名 -> Molang表达式）
) {
    /**
     * 检查是否启用了指定事件
     *
     * 支持事件别名。
     *
     * @param eventName 事件名称（可为别名或具体事件名）
     * @return 如果启用返回 true
     */
    fun isEventEnabled(eventName: String): Boolean {
        // The match is decided entirely by StateTreeEventAliases.isEnabled; this method adds no
        // rule of its own.
        return StateTreeEventAliases.isEnabled(eventName, enabledEvents)
    }

    /**
     * 检查是否启用了任一指定事件
     *
     * @param eventNames 事件名称列表
     * @return 如果任一事件启用返回 true
     */
    fun hasAnyEnabledEvent(vararg eventNames: String): Boolean {
        // Stops at the first enabled name; with no arguments it returns false.
        return eventNames.any { StateTreeEventAliases.isEnabled(it, enabledEvents) }
    }

    /**
     * 检查状态树是否适用于指定实体
     */
    fun isApplicableToEntity(entity: Entity): Boolean {
        // Every set below is compared against this registry key string, such as
        // "minecraft:zombie", so entries need the namespaced form except where bare names are also
        // accepted further down.
        val entityTypeId = BuiltInRegistries.ENTITY_TYPE.getKey(entity.type).toString()

        // 检查排除列表
        if (entityTypeId in excludedEntityTypes) {
            // Exclusion wins over everything else, including a "*" entry or an empty inclusion
            // set.
            return false
        }

        // 检查适用列表（如果为空，所有实体都适用）
        if (applicableEntityTypes.isEmpty() || "*" in applicableEntityTypes) {
            // An empty set means no restriction, and "*" acts as a wildcard.
            return true
        }

        // 检查是否匹配适用列表
        if (entityTypeId in applicableEntityTypes) {
            return true
        }

        // 特殊处理：Player 子类
        if (entity is Player && ("minecraft:player" in applicableEntityTypes ||
                "player" in applicableEntityTypes)) {
            // Both the namespaced and the bare player name are accepted for Player instances.
            return true
        }

        // 特殊处理：LivingEntity 子类
        if (entity is LivingEntity) {
            // For a zombie with applicableEntityTypes {"living_entity"}, none of the earlier
            // checks match, but it is a LivingEntity, so this returns true; a Player that failed
            // the check above also lands here.
            return "minecraft:living_entity" in applicableEntityTypes ||
                "living_entity" in applicableEntityTypes
        }

        // Non-living entities that match no listed ID are rejected, such as a dropped item checked
        // against {"minecraft:zombie"}.
        return false
    }

    companion object {
        /**
         * 网络序列化流编解码器（含 tags）
         */
        @JvmField
        val STREAM_CODEC: StreamCodec<FriendlyByteBuf, StateTreeMetadata> = object : StreamCodec<FriendlyByteBuf, StateTreeMetadata> {
            // Every collection is written as an int count followed by its entries, so an empty set
            // writes just 0. The write order here is the wire format and must match decode step
            // for step.
            override fun encode(buf: FriendlyByteBuf, metadata: StateTreeMetadata) {
                buf.writeUtf(metadata.name)
                buf.writeUtf(metadata.description)
                buf.writeUtf(metadata.version)
                buf.writeInt(metadata.tickFrequency)

                // 如果集合为空则写入count=0
                buf.writeInt(metadata.enabledEvents.size)
                metadata.enabledEvents.forEach { buf.writeUtf(it) }

                buf.writeBoolean(metadata.clientSide)
                buf.writeBoolean(metadata.serverSide)
                buf.writeUtf(metadata.author)

                buf.writeInt(metadata.requiredComponents.size)
                metadata.requiredComponents.forEach { buf.writeUtf(it) }

                buf.writeInt(metadata.tags.size)
                metadata.tags.forEach { buf.writeUtf(it) }

                // 实体类型信息
                buf.writeInt(metadata.applicableEntityTypes.size)
                metadata.applicableEntityTypes.forEach { buf.writeUtf(it) }

                buf.writeInt(metadata.excludedEntityTypes.size)
                metadata.excludedEntityTypes.forEach { buf.writeUtf(it) }

                // 稳定变量默认值
                buf.writeInt(metadata.stableVariableDefaults.size)
                // Each pair is written as the name, then the expression.
                metadata.stableVariableDefaults.forEach { (name, expr) ->
                    buf.writeUtf(name)
                    buf.writeUtf(expr)
                }

                // 状态级变量默认值
                buf.writeInt(metadata.stateVariableDefaults.size)
                // Nested layout: the state ID, then its own int count, then name/expression pairs.
                // For example, {"idle": {"speed": "1.0"}} writes 1, "idle", 1, "speed", "1.0".
                metadata.stateVariableDefaults.forEach { (stateId, varDefaults) ->
                    buf.writeUtf(stateId)
                    buf.writeInt(varDefaults.size)
                    varDefaults.forEach { (name, expr) ->
                        buf.writeUtf(name)
                        buf.writeUtf(expr)
                    }
                }
            }

            // Reads the fields in exactly the encode order; any mismatch shifts every later read.
            override fun decode(buf: FriendlyByteBuf): StateTreeMetadata {
                val name = buf.readUtf()
                val description = buf.readUtf()
                val version = buf.readUtf()
                val tickFreq = buf.readInt()

                val eventsCount = buf.readInt()
                // Decoded into a set, so duplicates collapse and iteration order may differ from
                // the sender's.
                val events = buildSet {
                    repeat(eventsCount) {
                        add(buf.readUtf())
                    }
                }

                val clientSide = buf.readBoolean()
                val serverSide = buf.readBoolean()
                val author = buf.readUtf()

                val componentsCount = buf.readInt()
                val components = buildSet {
                    repeat(componentsCount) {
                        add(buf.readUtf())
                    }
                }

                // Tags are the last section read unconditionally. The applicability section and
                // the three after it are read only when bytes remain in the buffer, so a payload
                // that ends after tags decodes those as empty collections.
                val tagsCount = buf.readInt()
                val tags = buildSet {
                    repeat(tagsCount) {
                        add(buf.readUtf())
                    }
                }

                // 实体类型信息（向后兼容旧版本）
                val applicableEntityTypes = if (buf.readableBytes() > 0) {
                    val count = buf.readInt()
                    buildSet {
                        repeat(count) { add(buf.readUtf()) }
                    }
                } else emptySet()

                val excludedEntityTypes = if (buf.readableBytes() > 0) {
                    val count = buf.readInt()
                    buildSet {
                        repeat(count) { add(buf.readUtf()) }
                    }
                } else emptySet()

                // 稳定变量默认值（向后兼容）
                val stableVariableDefaults = if (buf.readableBytes() > 0) {
                    // Each guarded section checks on its own whether any bytes are left before
                    // reading its count.
                    val varCount = buf.readInt()
                    buildMap {
                        repeat(varCount) {
                            val varName = buf.readUtf()
                            val varExpr = buf.readUtf()
                            put(varName, varExpr)
                        }
                    }
                } else emptyMap()

                // 状态级变量默认值（向后兼容）
                val stateVariableDefaults = if (buf.readableBytes() > 0) {
                    // Mirrors the nested encode layout: for each state, read its ID, then its own
                    // count of name/expression pairs.
                    val stateCount = buf.readInt()
                    buildMap {
                        repeat(stateCount) {
                            val stateId = buf.readUtf()
                            val varCount = buf.readInt()
                            val varDefaults = buildMap {
                                repeat(varCount) {
                                    val varName = buf.readUtf()
                                    val varExpr = buf.readUtf()
                                    put(varName, varExpr)
                                }
                            }
                            put(stateId, varDefaults)
                        }
                    }
                } else emptyMap()

                // Arguments are positional and must follow the constructor's parameter order.
                return StateTreeMetadata(
                    name, description, version, tickFreq, events,
                    clientSide, serverSide, author, components, tags,
                    applicableEntityTypes, excludedEntityTypes,
                    stableVariableDefaults, stateVariableDefaults
                )
            }
        }
    }

    /**
     * Reports only the name, version, tick frequency and the number of enabled events, not the
     * event names or the other fields.
     */
    override fun toString(): String {
        return "StateTreeMetadata(name='$name', version='$version', tickFreq=$tickFrequency, events=${enabledEvents.size})"
    }
}
