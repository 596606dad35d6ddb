/*
 * Holds the rules a navigation search uses to price and reject terrain and positions for one agent
 * profile. Base area costs and forbidden areas are set through setAreaCost and forbidArea and are
 * kept across calls. applyModifiers rebuilds every other rule from a modifier list, including the
 * effective agent profile. Queries such as getCost, isAreaWalkable, isInForbiddenZone and
 * getDangerMultiplier therefore reflect the most recent applyModifiers call. Before that call only
 * the base rules apply, and getAgent returns the constructor profile.
 */
package cn.velvatec.npc.ai.navigation.core

import cn.velvatec.npc.ai.navigation.modifier.NavModifier
import cn.velvatec.npc.util.path.NavAreaType
import net.minecraft.world.phys.Vec3

/**
 * 导航过滤器。
 *
 * 整合 NavModifier 系统。
 *
 * 设计理念:
 *   - agent: 不可变的物理身体画像（NavAgentProfile）
 *   - applyModifiers: 从 NavModifier 列表计算出"有效身体"
 */
class NavFilter(
    private val agent: NavAgentProfile = NavAgentProfile.HUMANOID,
    private val areaCosts: MutableMap<NavAreaType, Float> = mutableMapOf(),
    private val forbiddenAreas: MutableSet<NavAreaType> = mutableSetOf()
) {
    // ═══ 区域规则 ═══

    private val forbiddenZones = mutableListOf<ForbiddenZone>()
    /**
     * Overlapping danger zones add to one another in getDangerMultiplier instead of using only the
     * strongest zone.
     */
    private val dangerZones = mutableListOf<DangerZone>()

    private val dynamicLinks = mutableListOf<NavModifier.DynamicLink>()
    /**
     * When non-empty this works as a whitelist: isAreaWalkable rejects every area not in it.
     */
    private val requiredAreas = mutableSetOf<NavAreaType>()
    private val excludedAreas = mutableSetOf<NavAreaType>()
    /**
     * These costs take precedence over areaCosts for the same area in getCost.
     */
    private val modifierAreaCosts = mutableMapOf<NavAreaType, Float>()
    private val modifierForbiddenAreas = mutableSetOf<NavAreaType>()
    /**
     * Only a Backtracking modifier sets this to false, and each applyModifiers call resets it to
     * true.
     */
    private var backtrackingAllowed = true

    /**
     * Stays the same object as agent until applyModifiers finds a capability or movement-mode
     * change.
     */
    private var effectiveAgent = agent

    /** 当前生效的身体画像（应用修改器后） */
    fun getAgent(): NavAgentProfile = effectiveAgent

    /**
     * Only applyModifiers changes this value; each call resets it to 3.0 unless a Backtracking
     * modifier supplies a penalty.
     */
    var backtrackingPenalty: Float = 3.0f
        private set

    /** 设置区域通行代价 */
    fun setAreaCost(area: NavAreaType, cost: Float) { areaCosts[area] = cost }

    /** 禁止某区域 */
    fun forbidArea(area: NavAreaType) { forbiddenAreas.add(area) }

    /** 获取区域代价（禁止区域返回 Float.MAX_VALUE） */
    fun getCost(area: NavAreaType): Float {
        if (area in forbiddenAreas || area in modifierForbiddenAreas) return Float.MAX_VALUE
        // Lookup order is modifier cost, then base cost, then the area's default; e.g. base 2.0
        // and modifier 5.0 for the same area give 5.0.
        return modifierAreaCosts[area] ?: areaCosts[area] ?: area.defaultCost
    }

    /** 检查区域是否可行走（比 NavAreaType.walkable 更严格，考虑过滤规则） */
    fun isAreaWalkable(area: NavAreaType): Boolean {
        // Checks run whitelist, then exclusions, then base forbidden areas; areas forbidden by
        // modifiers are caught by getCost returning Float.MAX_VALUE.
        if (requiredAreas.isNotEmpty() && area !in requiredAreas) return false
        if (area in excludedAreas) return false
        if (area in forbiddenAreas) return false
        return area.walkable && getCost(area) < Float.MAX_VALUE
    }

    // ═══ 区域排除区 ═══

    data class ForbiddenZone(val center: Vec3, val radius: Float)
    data class DangerZone(val center: Vec3, val radius: Float, val intensity: Float)

    // ═══ 修改器支持 ═══

    /**
     * 应用 NavModifier 列表，计算出"有效身体"和动态规则。
     *
     * 效果通过 modifiers 列表逐一应用，后覆盖前。
     *
     * @param modifiers 修改器列表（后者覆盖前者）
     */
    fun applyModifiers(modifiers: List<NavModifier>) {
        // 重置动态修改器
        forbiddenZones.clear()
        /**
         * Zone, flag and modifier area-cost rules are rebuilt from scratch on every call;
         * the base areaCosts and forbiddenAreas are kept.
         */
        dangerZones.clear()
        modifierAreaCosts.clear()
        modifierForbiddenAreas.clear()
        dynamicLinks.clear()
        requiredAreas.clear()
        excludedAreas.clear()
        backtrackingAllowed = true
        backtrackingPenalty = 3.0f

        // 从 agent 重新推导有效身体
        var stepDelta = 0f
        var jumpDelta = 0f
        var gapDelta = 0f
        var headroomDelta = 0f
        var landingDelta = 0f
        var movementModeOverride: NavAgentProfile.MovementMode? = null

        /**
         * Modifiers are handled in list order: capability deltas and area flags accumulate, and
         * zones and links are appended, while MovementMode and Backtracking keep only the last one
         * seen.
         */
        for (mod in modifiers) {
            when (mod) {
                is NavModifier.AreaCost -> {
                    // A cost of Float.MAX_VALUE or more forbids the area until the next
                    // applyModifiers call without it.
                    mod.areaCostMap.forEach { (area, cost) ->
                        if (cost >= Float.MAX_VALUE) modifierForbiddenAreas.add(area)
                        else modifierAreaCosts[area] = cost
                    }
                }
                is NavModifier.ForbiddenArea -> {
                    forbiddenZones.add(ForbiddenZone(mod.center, mod.radius))
                }
                is NavModifier.Capability -> {
                    // Deltas from several Capability modifiers add up; e.g. step deltas 0.5 and
                    // -0.2 raise maxStepUp by 0.3.
                    stepDelta += mod.stepHeightDelta
                    jumpDelta += mod.jumpHeightDelta
                    gapDelta += mod.gapBridgeDelta
                    headroomDelta += mod.headroomDelta
                    landingDelta += mod.landingDelta
                }
                is NavModifier.DangerHeatMap -> {
                    dangerZones.add(DangerZone(mod.center, mod.radius, mod.intensity))
                }
                is NavModifier.MovementMode -> {
                    movementModeOverride = mod.mode
                }
                is NavModifier.AreaFlags -> {
                    requiredAreas.addAll(mod.include)
                    excludedAreas.addAll(mod.exclude)
                }
                is NavModifier.Backtracking -> {
                    backtrackingAllowed = mod.allow
                    // A negative penalty is clamped to 0.
                    backtrackingPenalty = mod.penalty.coerceAtLeast(0f)
                }
                is NavModifier.DynamicLink -> {
                    dynamicLinks.add(mod)
                }
            }
        }

        // 从 agent 构建 effectiveAgent
        val hasCapChange = stepDelta != 0f || jumpDelta != 0f || gapDelta != 0f ||
                headroomDelta != 0f || landingDelta != 0f
        val hasModeChange = movementModeOverride != null

        /**
         * With no change the base profile itself is reused instead of a copy.
         */
        if (!hasCapChange && !hasModeChange) {
            effectiveAgent = agent
        } else {
            val mode = movementModeOverride ?: agent.movementMode
            // Deltas are added to the base agent values, not to the previous effective profile, so
            // repeated calls do not compound; the data-class copy keeps every other field.
            effectiveAgent = agent.copy(
                movementMode = mode,
                vertical = agent.vertical.copy(
                    maxStepUp = agent.vertical.maxStepUp + stepDelta,
                    maxJumpUp = agent.vertical.maxJumpUp + jumpDelta,
                    maxGapBridge = agent.vertical.maxGapBridge + gapDelta,
                    headroomClearance = agent.vertical.headroomClearance + headroomDelta,
                    landingClearance = agent.vertical.landingClearance + landingDelta
                )
            )
        }
    }

    // ═══ 状态查询 ═══

    /** 位置是否在禁区内 */
    fun isInForbiddenZone(pos: Vec3): Boolean {
        return forbiddenZones.any { pos.distanceTo(it.center) <= it.radius }
    }

    /** 获取位置的危险系数 */
    fun getDangerMultiplier(pos: Vec3): Float {
        // Positions outside every danger zone return exactly 1.
        var multiplier = 1f  // base
        for (zone in dangerZones) {
            val dist = pos.distanceTo(zone.center).toFloat()
            if (dist <= zone.radius) {
                // Each zone adds intensity × 3 at its center, fading linearly to nothing at its
                // edge; e.g. radius 10, intensity 1 and distance 5 give factor 0.5 and a
                // multiplier of 1 + 1.5 = 2.5.
                val factor = 1f - (dist / zone.radius)  // 线性衰减
                multiplier += zone.intensity * factor * 3f
            }
        }
        return multiplier
    }

    /** 回溯是否被允许 */
    fun shouldAllowBacktracking(): Boolean = backtrackingAllowed

    /** 获取所有动态链接（DynamicLink 修改器） */
    fun getDynamicLinks(): List<NavModifier.DynamicLink> = dynamicLinks.toList()

    // ═══ 预设 ═══

    companion object {
        // Builds a preset that forbids LAVA for the given profile; no modifiers are applied yet.
        fun default(agent: NavAgentProfile = NavAgentProfile.HUMANOID): NavFilter {
            val f = NavFilter(agent)
            f.forbidArea(NavAreaType.LAVA)
            return f
        }
    }
}
