package cn.velvatec.gas.tag

/**
 * Gameplay Tag 查询表达式。
 *
 * 用于对一组 Tag 进行逻辑判定，支持以下三种查询模式：
 * - **all**：容器中必须包含所列出的**全部**Tag（AND 逻辑）
 * - **any**：容器中必须包含所列出的**任意一个**Tag（OR 逻辑）
 * - **none**：容器中不得包含所列出的**任何**Tag（NOT 逻辑）
 *
 * 各字段均支持空集合表示该条件不施加约束（即默认通过）。
 *
 * @property all  必须全部命中的 Tag 集合。
 * @property any  必须至少命中一个的 Tag 集合；为空时跳过该条件。
 * @property none 不得命中任何 Tag 的集合。
 * @property exact 若为 `true`，要求路径完全相同，不做层级匹配。
 */
data class GameplayTagQuery(
    val all: Set<GameplayTag> = emptySet(),
    val any: Set<GameplayTag> = emptySet(),
    val none: Set<GameplayTag> = emptySet(),
    val exact: Boolean = false
) {
    /**
     * Each factory sets one condition and leaves exact false, so hierarchical matching applies.
     */
    companion object {
        /**
         * 空查询，不施加任何约束，匹配所有容器。
         */
        val EMPTY = GameplayTagQuery()

        /**
         * 创建只含 [all] 约束的查询快捷方法（多个 Tag 均为 AND 概念）。
         */
        fun allOf(vararg tags: GameplayTag): GameplayTagQuery =
            GameplayTagQuery(all = tags.toSet())

        /**
         * 创建只含 [any] 约束的查询快捷方法（多个 Tag 为 OR 概念）。
         */
        fun anyOf(vararg tags: GameplayTag): GameplayTagQuery =
            GameplayTagQuery(any = tags.toSet())

        /**
         * 创建只含 [none] 约束的查询快捷方法（所有 Tag 均为黑名单）。
         */
        fun noneOf(vararg tags: GameplayTag): GameplayTagQuery =
            GameplayTagQuery(none = tags.toSet())
    }

    /**
     * 对给定 Tag 迭代集合进行表达式判定。
     *
     * 判定规则（按顺序）：
     * 1. [all] 检查：容器内须命中全部 all Tag，否则返回 `false`。
     * 2. [any] 检查：若 any 不为空，容器内须至少匹配一个 any Tag，否则返回 `false`。
     * 3. [none] 检查：若命中任意一个 none Tag，返回 `false`。
     *
     * [exact] 模式下，跳过所有 Tag 的层级探测（只做路径全等判定）。
     *
     * @param tags 需要判定的 Gameplay Tag 集合
     * @return `true` 当前 Tag 集合满足该查询条件
     */
    fun matches(tags: Iterable<GameplayTag>): Boolean {
        // Copied once because the input is scanned for every queried tag and may be a single-pass
        // iterable.
        val snapshot = tags.toList()

        // 1. all 检查：所有 all Tag 都必须命中
        if (all.any { !matchesContains(snapshot, it) }) return false

        // 2. any 检查：若 any 非空，至少一个命中
        if (any.isNotEmpty() && any.none { matchesContains(snapshot, it) }) return false

        // 3. none 检查：有一个命中就不满足
        if (none.any { matchesContains(snapshot, it) }) return false

        // Empty all, any and none all pass, so EMPTY matches any input, including an empty one.
        return true
    }

    /**
     * 判断本查询是否为空（不含任何约束）。
     * 空查询视为始终匹配。
     */
    fun isEmpty(): Boolean = all.isEmpty() && any.isEmpty() && none.isEmpty()

    /**
     * 内部工具：判断容器 Tag 列表中是否含有满足查询目标 Tag 的条目。
     *
     * 在非 [exact] 模式下，采用层级匹配（子 Tag 也算命中父 Tag）；
     * 在 [exact] 模式下，要求路径完全相同。
     */
    private fun matchesContains(snapshot: List<GameplayTag>, query: GameplayTag): Boolean {
        // Exact mode compares paths only; an entry "a.b" does not satisfy query "a".
        return if (exact) {
            snapshot.any { it.path == query.path }
        } else {
            // Child entries satisfy a parent query, so a none entry of "status" rejects any
            // "status.x" tag.
            snapshot.any { it.matches(query) }
        }
    }
}
