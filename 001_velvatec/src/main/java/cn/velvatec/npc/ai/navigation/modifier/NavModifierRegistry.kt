package cn.velvatec.npc.ai.navigation.modifier

import cn.velvatec.npc.util.time.GameClock
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 寻路修正注册表 ──
 *
 * 提供线程安全的修正注册、查询、注销。
 * 通过 [snapshot] 获取当前有效修正列表。
 */
object NavModifierRegistry {

    /** 实体作用域修正 entityUuid → mutableList */
    private val entityModifiers = ConcurrentHashMap<UUID, MutableList<NavModifier>>()

    /** 全局作用域修正 modifierId → modifier */
    private val globalModifiers = ConcurrentHashMap<String, NavModifier>()

    /**
     * 注册修正器—— 自动根据 scope 分发到实体或全局存储。
     *
     * @param entityId 当 scope=ENTITY 时必须非空；scope=GLOBAL 可传 null
     * @return 用于注销的句柄
     * @throws IllegalArgumentException 当 scope=ENTITY 且 entityId 为空时
     */
    fun register(entityId: UUID?, modifier: NavModifier): ModifierHandle {
        when (modifier.scope) {
            NavModifier.Scope.ENTITY -> {
                require(entityId != null) { "Entity-scoped modifier requires entityId" }
                // The per-entity list is a copy-on-write list, so add, removeIf and snapshot reads
                // on one entity are safe across threads.
                entityModifiers.computeIfAbsent(entityId) { CopyOnWriteArrayList() }.add(modifier)
            }
            NavModifier.Scope.GLOBAL -> {
                // A second global modifier with the same id replaces the first.
                globalModifiers[modifier.id] = modifier
            }
        }
        // Global handles carry no entityId, so unregister routes them to the global map.
        return ModifierHandle(modifier.id, if (modifier.scope == NavModifier.Scope.ENTITY) entityId else null)
    }

    /**
     * 注销指定修正器。
     * 注销后下次寻路请求将不再应用该修改。
     */
    fun unregister(handle: ModifierHandle) {
        when {
            handle.entityId != null -> entityModifiers[handle.entityId]?.removeIf { it.id == handle.modifierId }
            else -> globalModifiers.remove(handle.modifierId)
        }
    }

    /**
     * 获取指定实体当前有效的全部修正列表 (按 priority 降序排序)。
     * 自动过滤已过期的时间限定修正——过期的修正会被惰性清理。
     */
    fun snapshot(entityId: UUID): List<NavModifier> {
        val now = GameClock.nowMs()
        val result = mutableListOf<NavModifier>()

        // 实体级
        entityModifiers[entityId]?.let { list ->
            list.removeIf { it.isExpired(now) }
            result.addAll(list)
        }

        // 全局级
        globalModifiers.values.forEach {
            if (!it.isExpired(now)) result.add(it)
            else globalModifiers.remove(it.id)
        }

        // Equal priorities keep insertion order because the sort is stable, entity modifiers ahead
        // of globals.
        return result.sortedByDescending { it.priority }
    }

    /** 清理指定实体的全部修正 */
    fun cleanup(entityId: UUID) {
        entityModifiers.remove(entityId)
    }

    /** 修正注册句柄——仅用于注销目标修正 */
    data class ModifierHandle(val modifierId: String, val entityId: UUID?)
}
