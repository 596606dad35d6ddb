package cn.velvatec.action.notifications.registry

import cn.velvatec.action.asset.ActionResourceId
import cn.velvatec.action.notifications.window.ActionWindowTypeDefinition
import cn.velvatec.action.notifications.window.ActionWindowTypeRegistry
import java.util.concurrent.ConcurrentHashMap

/**
 * 动作条目类型注册表。
 *
 * @property windowTypes 当前注册表支持的窗口注册表。
 */
class ActionEntryTypeRegistry private constructor(
    val windowTypes: ActionWindowTypeRegistry,
    definitions: Iterable<ActionEntryTypeDefinition>,
) {
    /**
     * Holds markers only; window types live in windowTypes, and the two ID spaces are kept
     * disjoint by register and registerWindow.
     */
    private val definitionsById: ConcurrentHashMap<String, ActionEntryTypeDefinition> = ConcurrentHashMap()

    init {
        // Markers are registered after windowTypes is already populated, so a standard marker ID
        // that collides with an existing window fails construction.
        definitions.forEach(::register)
    }

    /**
     * 注册动作条目类型。
     *
     * @param definition 动作条目类型。
     * @throws IllegalArgumentException 类型 ID 非法、展示名为空、类别不是 marker 或 ID 已属于窗口时抛出。
     * @throws IllegalStateException 类型 ID 已注册时抛出。
     */
    fun register(definition: ActionEntryTypeDefinition) {
        require(ActionResourceId.isValid(definition.id)) { "Invalid action type id: ${definition.id}" }
        require(definition.displayName.isNotBlank()) { "Action type display name is blank." }
        // 窗口类型只允许经过 registerWindow 注册完整定义。
        require(definition.kind == ActionEntryKind.MARKER) { "Action windows must register a complete definition." }
        // Rejects an ID already taken by a window so find cannot resolve one ID to two kinds.
        require(windowTypes.find(definition.id) == null) {
            "Action type id already belongs to a window: ${definition.id}"
        }
        // putIfAbsent makes the duplicate check and insert one atomic step on the concurrent map.
        check(definitionsById.putIfAbsent(definition.id, definition) == null) {
            "Action type already registered: ${definition.id}"
        }
    }

    /**
     * 注册完整窗口类型定义。
     *
     * @param definition 窗口类型定义。
     * @throws IllegalArgumentException 类型 ID 已属于 marker 时抛出。
     */
    fun registerWindow(definition: ActionWindowTypeDefinition) {
        // The marker check and the window insert are two separate steps, so concurrent marker and
        // window registration of one ID is not excluded here.
        require(definitionsById[definition.id] == null) {
            "Action type id already belongs to a marker: ${definition.id}"
        }
        windowTypes.register(definition)
    }

    /**
     * 按 ID 查找动作条目类型。
     *
     * @param id 条目类型 ID。
     * @return 动作条目类型；不存在时返回 null。
     */
    fun find(id: String): ActionEntryTypeDefinition? {
        // Markers are looked up first; windows are only consulted when no marker has this ID.
        return definitionsById[id] ?: windowTypes.find(id)?.asActionEntryTypeDefinition()
    }

    /**
     * 按 ID 查找窗口条目类型。
     *
     * @param id 条目类型 ID。
     * @return 窗口条目类型；不存在时返回 null。
     */
    fun findWindow(id: String): ActionEntryTypeDefinition? =
        windowTypes.find(id)?.asActionEntryTypeDefinition()

    /**
     * 读取动作条目类型定义。
     *
     * @return 按 ID 排序的动作条目类型集合。
     */
    fun definitions(): List<ActionEntryTypeDefinition> =
        (definitionsById.values + windowTypes.definitions().map { it.asActionEntryTypeDefinition() }).sortedBy { it.id }

    /**
     * Every factory registers the markers through register, so each one applies the same ID, name
     * and collision checks.
     */
    companion object {
        /**
         * 创建空动作条目类型注册表。
         *
         * @return 空注册表。
         */
        fun empty(): ActionEntryTypeRegistry =
            ActionEntryTypeRegistry(ActionWindowTypeRegistry.empty(), emptyList())

        /**
         * 创建标准动作条目类型注册表。
         *
         * @return 标准注册表。
         */
        fun standard(): ActionEntryTypeRegistry =
            ActionEntryTypeRegistry(ActionWindowTypeRegistry.standard(), ActionStandardMarkerTypes.ALL)

        /**
         * 基于已注册窗口类型创建动作条目注册表并合入标准 marker 类型。
         *
         * @param windowTypes 已注册窗口类型的注册表。
         * @return 动作条目类型注册表。
         */
        fun withWindows(windowTypes: ActionWindowTypeRegistry): ActionEntryTypeRegistry =
            ActionEntryTypeRegistry(windowTypes, ActionStandardMarkerTypes.ALL)
    }
}

/** A window type seen as an action entry type of kind window. */
private fun ActionWindowTypeDefinition.asActionEntryTypeDefinition(): ActionEntryTypeDefinition =
    ActionEntryTypeDefinition(id = id, kind = ActionEntryKind.WINDOW, displayName = displayName)
