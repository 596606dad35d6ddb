/*
 * Models the ways a skill can change pathfinding as a sealed family of modifiers: area cost
 * changes, movement mode overrides, include and exclude area filters, temporary links, forbidden
 * zones, capability deltas, danger zones and backtracking policy. Each subclass passes its id,
 * skill, scope and ttl to the private base constructor, which stamps startTick with
 * GameClock.nowMs(), a millisecond time. Most subclasses fix their priority (MovementMode 5,
 * Capability 10, Backtracking 25, AreaFlags 30, DynamicLink 50, DangerHeatMap 80). AreaCost and
 * ForbiddenArea take it as prio, defaulting to 0 and 100. Callers decide expiry by passing a
 * current millisecond time to isExpired.
 */
package cn.velvatec.npc.ai.navigation.modifier

import cn.velvatec.npc.ai.navigation.core.NavAgentProfile
import cn.velvatec.npc.util.path.NavAreaType
import cn.velvatec.npc.util.time.GameClock
import net.minecraft.world.phys.Vec3

/**
 * 强类型修饰符
 * 使用领域模型建模技能对寻路的约束/增强效果，支持作用域、优先级、生命周期
 */
sealed class NavModifier private constructor(
    val id: String,                    // 修饰符ID
    val ownerSkillId: Int? = null,     // 来源技能ID
    val scope: Scope = Scope.ENTITY,   // 作用域
    val startTick: Long = GameClock.nowMs(), // 生效时间戳
    val ttlTicks: Int = Int.MAX_VALUE, // 生存时间（tick单位，Int.MAX_VALUE=永久）
    val priority: Int = 0              // 优先级
) {

    /**
     * 检查修饰符是否过期（基于当前时间）
     */
    fun isExpired(currentTimeMs: Long): Boolean {
        // Int.MAX_VALUE is the permanent sentinel, and every subclass except DangerHeatMap uses it
        // as the default ttl. Such modifiers never expire, and no tick conversion is attempted for
        // them.
        if (ttlTicks == Int.MAX_VALUE) return false
        // Milliseconds since construction; a currentTimeMs earlier than startTick gives a negative
        // value, which never counts as expired.
        val elapsed = currentTimeMs - startTick
        // The comparison is strict, so a modifier is still live exactly at its boundary: if the
        // ttl converts to D ms and startTick is 5000, isExpired(5000 + D) is false and
        // isExpired(5000 + D + 1) is true.
        return elapsed > GameClock.ticksToMs(ttlTicks)
    }

    /**
     * 修饰符作用域
     */
    enum class Scope {
        /**
         * Every subclass defaults modScope to this value.
         */
        ENTITY,   // 仅影响当前实体（默认）
        /**
         * Scope is only stored here; neither value affects isExpired or priority.
         */
        GLOBAL    // 影响所有实体
    }

    /**
     * 区域通行成本修正
     */
    data class AreaCost(
        val areaCostMap: Map<NavAreaType, Float>,
        val modifierId: String,
        val skillId: Int? = null,
        val modScope: Scope = Scope.ENTITY,
        val ttl: Int = Int.MAX_VALUE,
        val prio: Int = 0
    ) : NavModifier(modifierId, skillId, modScope, GameClock.nowMs(), ttl, prio)

    /**
     * 移动模式覆盖
     */
    data class MovementMode(
        val mode: NavAgentProfile.MovementMode,
        val modifierId: String,
        val skillId: Int? = null,
        val modScope: Scope = Scope.ENTITY,
        val ttl: Int = Int.MAX_VALUE
    ) : NavModifier(modifierId, skillId, modScope, GameClock.nowMs(), ttl, priority = 5)

    /**
     * 区域包含/排除过滤器
     */
    data class AreaFlags(
        val include: Set<NavAreaType> = emptySet(),
        val exclude: Set<NavAreaType> = emptySet(),
        val modifierId: String,
        val skillId: Int? = null,
        val modScope: Scope = Scope.ENTITY,
        val ttl: Int = Int.MAX_VALUE
    ) : NavModifier(modifierId, skillId, modScope, GameClock.nowMs(), ttl, priority = 30)

    /**
     * 动态链接（技能临时创建的连接点）
     */
    data class DynamicLink(
        val from: Vec3,
        val to: Vec3,
        val maxLength: Float,
        val cost: Float,
        val requires: Int,
        val modifierId: String,
        val skillId: Int? = null,
        val modScope: Scope = Scope.ENTITY,
        val ttl: Int = Int.MAX_VALUE
    ) : NavModifier(modifierId, skillId, modScope, GameClock.nowMs(), ttl, priority = 50)

    /**
     * 禁区注册（技能创建临时禁止区域）
     */
    data class ForbiddenArea(
        val center: Vec3,
        val radius: Float,             // 影响半径
        val modifierId: String,
        val skillId: Int? = null,
        val modScope: Scope = Scope.ENTITY,
        val ttl: Int = Int.MAX_VALUE,
        val prio: Int = 100            // 默认优先级
    ) : NavModifier(modifierId, skillId, modScope, GameClock.nowMs(), ttl, prio)

    /**
     * 能力参数修改（步高/跳高等）
     */
    data class Capability(
        val stepHeightDelta: Float = 0f,
        val jumpHeightDelta: Float = 0f,
        val gapBridgeDelta: Float = 0f,
        val headroomDelta: Float = 0f,
        val landingDelta: Float = 0f,
        val modifierId: String,
        val skillId: Int? = null,
        val modScope: Scope = Scope.ENTITY,
        val ttl: Int = Int.MAX_VALUE
    ) : NavModifier(modifierId, skillId, modScope, GameClock.nowMs(), ttl, priority = 10)

    /**
     * 危险热力图
     */
    data class DangerHeatMap(
        val center: Vec3,
        val radius: Float,
        val intensity: Float,
        val modifierId: String,
        val skillId: Int? = null,
        val modScope: Scope = Scope.ENTITY,
        val ttl: Int
    ) : NavModifier(modifierId, skillId, modScope, GameClock.nowMs(), ttl, priority = 80)

    /**
     * 来回寻路策略
     * 控制是否允许折返路径及折返惩罚权重
     */
    data class Backtracking(
        val allow: Boolean,
        val penalty: Float = 3.0f,
        val modifierId: String,
        val skillId: Int? = null,
        val modScope: Scope = Scope.ENTITY,
        val ttl: Int = Int.MAX_VALUE
    ) : NavModifier(modifierId, skillId, modScope, GameClock.nowMs(), ttl, priority = 25)
}
