/*
 * Abstracts the world queries the navigation engine makes, so pathing code reads block states,
 * collision, light, sky exposure and line of sight through one interface. Implementers supply the
 * abstract queries. noCollision, hasSolidSupport and getAreaType are derived from those queries.
 */
package cn.velvatec.npc.ai.navigation.core

import cn.velvatec.npc.util.path.NavAreaType
import net.minecraft.core.BlockPos
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import net.minecraft.world.phys.shapes.VoxelShape

/**
 * 世界数据接口 — Navigation 引擎通过此接口获取所需的世界数据。
 */
interface NavWorld {

    fun getBlockState(pos: BlockPos): BlockState
    fun getCollisionShape(pos: BlockPos): VoxelShape

    fun hasCollision(aabb: AABB): Boolean
    fun noCollision(aabb: AABB): Boolean = !hasCollision(aabb)

    /**
     * Looks at the block below pos and returns true for any non-air block there, as well as for a
     * solid one.
     */
    fun hasSolidSupport(pos: BlockPos): Boolean {
        val bs = getBlockState(pos.below())
        return bs.isSolid || !bs.isAir
    }

    fun getLightLevel(pos: BlockPos): Int
    fun canSeeSky(pos: BlockPos): Boolean
    /**
     * Classifies the block by its description id through NavAreaType.fromBlockName, so it relies
     * only on getBlockState.
     */
    fun getAreaType(pos: BlockPos): NavAreaType {
        val name = getBlockState(pos).block.descriptionId
        return NavAreaType.fromBlockName(name)
    }

    val minBuildHeight: Int
    val maxBuildHeight: Int

    /**
     * 视线检测 — 检查两点间是否有直接通视。
     *
     * @param from 起点（通常是 NPC 脚下或眼睛位置）
     * @param to 终点（目标方块中心）
     * @param agent Agent 画像（眼睛高度、宽度用于偏移判断）
     * @param filter 导航过滤器（视线中获取含水方块的地形代价上下文）
     * @param allowWater 是否允许视线穿过水
     */
    fun hasLineOfSight(from: Vec3, to: Vec3, agent: NavAgentProfile, filter: NavFilter, allowWater: Boolean = false): Boolean
}
