/*
 * Answers navigation-world queries from a Minecraft Level, and treats any position in an unloaded
 * chunk as air, empty, unsupported or not visible. Line-of-sight checks first prune by distance.
 * They then choose a near mode (dense sampling) or a far mode (one block clip), with hysteresis
 * between the two. Results and the chosen mode are kept in two small access-ordered maps that
 * expire entries by time. Both maps are shared by all calls on this instance and are keyed by the
 * chunk columns of the two endpoints.
 */
package cn.velvatec.npc.ai.navigation.core

import cn.velvatec.npc.util.path.NavAreaType
import net.minecraft.core.BlockPos
import net.minecraft.core.SectionPos
import net.minecraft.world.level.ClipContext
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.HitResult
import net.minecraft.world.phys.Vec3
import net.minecraft.world.phys.shapes.CollisionContext
import net.minecraft.world.phys.shapes.Shapes
import net.minecraft.world.phys.shapes.VoxelShape

/**
 * Minecraft Level 实现
 *
 * 将 NavWorld 接口桥接到实际的 Minecraft Level
 *
 * @property level Minecraft Level 实例
 */
class LevelNavWorld(private val level: Level) : NavWorld {

    /**
     * 轻量缓存：视线检测（避免 A* 高频重复 clip）
     * key: (sectionX0, sectionZ0, sectionX1, sectionZ1, isFlying, allowWater, near)
     * value: (timestampMs, result)
     */
    private val losCache = object : LinkedHashMap<LoSCacheKey, Pair<Long, Boolean>>(256, 0.75f, true) {
        // The map is built in access order (third argument true), so once it grows past 256
        // entries the least recently read or written key is dropped.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<LoSCacheKey, Pair<Long, Boolean>>?): Boolean {
            return size > 256
        }
    }

    /**
     * 模式缓存：决定“近距离完整采样/远距离粗略clip”，用于阈值附近去抖。
     * key 不包含 near 本身，只缓存最终 near 模式。
     */
    private val modeCache = object : LinkedHashMap<LoSModeKey, Pair<Long, Boolean>>(256, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<LoSModeKey, Pair<Long, Boolean>>?): Boolean {
            return size > 256
        }
    }

    /**
     * Returns null when the key is absent or when it was stored more than ttlMs ago. Stale entries
     * are not removed here; they are only ignored until overwritten. For example, a value stored
     * at 1000 ms and read at 1250 ms gives 250 > 200, so null.
     */
    private fun getCachedLoS(key: LoSCacheKey, ttlMs: Long = 200L): Boolean? {
        val now = System.currentTimeMillis()
        val v = losCache[key] ?: return null
        if (now - v.first > ttlMs) return null
        return v.second
    }

    private fun putCachedLoS(key: LoSCacheKey, value: Boolean) {
        losCache[key] = System.currentTimeMillis() to value
    }

    /**
     * The mode TTL of 300 ms outlasts the 200 ms result TTL, so a remembered mode can still steer
     * the choice after its result has expired.
     */
    private fun getCachedMode(key: LoSModeKey, ttlMs: Long = 300L): Boolean? {
        val now = System.currentTimeMillis()
        val v = modeCache[key] ?: return null
        if (now - v.first > ttlMs) return null
        return v.second
    }

    private fun putCachedMode(key: LoSModeKey, near: Boolean) {
        modeCache[key] = System.currentTimeMillis() to near
    }

    /**
     * blockToSectionCoord turns a block coordinate into its chunk coordinate (x shr 4), which is
     * what hasChunk expects.
     */
    override fun getBlockState(pos: BlockPos): BlockState {
        // 未加载区块视为空气
        return if (level.hasChunk(SectionPos.blockToSectionCoord(pos.x), SectionPos.blockToSectionCoord(pos.z))) {
            level.getBlockState(pos)
        } else {
            Blocks.AIR.defaultBlockState()
        }
    }

    /**
     * Matches getBlockState: an unloaded column yields an empty shape, so it never blocks.
     */
    override fun getCollisionShape(pos: BlockPos): VoxelShape {
        return if (level.hasChunk(SectionPos.blockToSectionCoord(pos.x), SectionPos.blockToSectionCoord(pos.z))) {
            val blockState = level.getBlockState(pos)
            blockState.getCollisionShape(level, pos)
        } else {
            Shapes.empty()
        }
    }

    /**
     * BlockPos.containing floors each coordinate, so a box whose maxX is exactly 16.0 reaches
     * block 16 and chunk 1; that neighbouring chunk must then be loaded too.
     */
    override fun hasCollision(aabb: AABB): Boolean {
        val min = BlockPos.containing(aabb.minX, aabb.minY, aabb.minZ)
        val max = BlockPos.containing(aabb.maxX, aabb.maxY, aabb.maxZ)

        // 跨 chunk 的 AABB：逐 chunk 检查，任意未加载则判为无碰撞
        val sx0 = SectionPos.blockToSectionCoord(min.x)
        val sz0 = SectionPos.blockToSectionCoord(min.z)
        val sx1 = SectionPos.blockToSectionCoord(max.x)
        val sz1 = SectionPos.blockToSectionCoord(max.z)

        for (sx in sx0..sx1) {
            for (sz in sz0..sz1) {
                if (!level.hasChunk(sx, sz)) return false
            }
        }

        // noCollision is negated here, so true means some block shape intersects the box.
        return !level.noCollision(null, aabb)
    }

    /**
     * Unlike the other lookups, this checks the chunk of the block below rather than of pos
     * itself.
     */
    override fun hasSolidSupport(pos: BlockPos): Boolean {
        val below = pos.below()

        if (!level.hasChunk(SectionPos.blockToSectionCoord(below.x), SectionPos.blockToSectionCoord(below.z))) {
            return false // 未加载区块，保守返回不可站立
        }

        val blockBelow = level.getBlockState(below)

        // 有固体或非空气方块支撑
        return blockBelow.isSolid || !blockBelow.isAir
    }

    /**
     * No loaded-chunk check is made here, unlike the neighbouring lookups.
     */
    override fun getLightLevel(pos: BlockPos): Int {
        return level.getMaxLocalRawBrightness(pos)
    }

    override fun canSeeSky(pos: BlockPos): Boolean {
        if (!level.hasChunk(SectionPos.blockToSectionCoord(pos.x), SectionPos.blockToSectionCoord(pos.z))) {
            return false
        }
        return level.canSeeSky(pos)
    }

    override val minBuildHeight: Int
        get() = level.minBuildHeight

    override val maxBuildHeight: Int
        get() = level.maxBuildHeight

    override fun hasLineOfSight(
        from: Vec3,
        to: Vec3,
        agent: NavAgentProfile,
        filter: NavFilter,
        allowWater: Boolean
    ): Boolean {
        // 极近距离直接视为可见
        val delta = to.subtract(from)
        val dist = delta.length()
        // This returns before any cache lookup or distance pruning.
        if (dist < 0.1) return true

        // An agent counts as flying only if its mode is FLY and its vertical profile also allows
        // flight; otherwise the ground rules below apply.
        val isFlying = agent.movementMode == NavAgentProfile.MovementMode.FLY && agent.vertical.canFly

        // 远距离快速剪枝：超过最大视线距离直接返回不可见
        // 地面：96格，飞行：128格
        if (!isFlying && dist > 96.0) return false
        if (isFlying && dist > 128.0) return false

        // 缓存 key：粗粒度 chunk section，降低缓存爆炸
        val sx0 = SectionPos.blockToSectionCoord(BlockPos.containing(from).x)
        val sz0 = SectionPos.blockToSectionCoord(BlockPos.containing(from).z)
        val sx1 = SectionPos.blockToSectionCoord(BlockPos.containing(to).x)
        val sz1 = SectionPos.blockToSectionCoord(BlockPos.containing(to).z)
        // Only chunk columns enter the key, so all segments between the same two 16x16 columns
        // share one answer, whatever their exact positions or heights.
        val modeKey = LoSModeKey(sx0, sz0, sx1, sz1, isFlying, allowWater)

        // 滞回阈值：
        // - 近距离：<= 10 进入（细粒度采样）
        // - 远距离：>= 14 退出（粗略 clip）
        // 中间用最近一次模式维持，避免阈值附近抖动导致缓存抖动
        val near = when {
            // For example, dist 9 is always near and dist 15 always far. At dist 12 the last mode
            // recorded for this column pair is reused, and the choice falls back to far when none
            // is cached or it has expired.
            dist <= 10.0 -> true
            dist >= 14.0 -> false
            else -> getCachedMode(modeKey) ?: false
        }

        // Putting near in the key keeps near and far answers for the same columns apart.
        val cacheKey = LoSCacheKey(sx0, sz0, sx1, sz1, isFlying, allowWater, near)
        val cached = getCachedLoS(cacheKey)
        if (cached != null) return cached

        // 近距离：沿路径细粒度采样
        if (near) {
            // 按 0.25 格步长采样，上限 48 次
            val approxSteps = (dist / 0.25).toInt().coerceAtLeast(1)
            // For example, dist 5 gives 20 steps and 21 sample points because t runs from 0 to 1
            // inclusive. The cap of 48 only applies above dist 12, which is reachable only through
            // a cached near mode.
            val steps = minOf(approxSteps, 48)
            for (i in 0..steps) {
                val t = i.toDouble() / steps.toDouble()
                val p = from.add(delta.scale(t))

                val bp = BlockPos.containing(p)
                if (!level.hasChunk(SectionPos.blockToSectionCoord(bp.x), SectionPos.blockToSectionCoord(bp.z))) {
                    return false
                }

                // Every third sample tests the full agent box; the others only test the single
                // block under the sample point.
                if (i % 3 == 0) {
                    val dimsAabb = agent.getBoundingBox(p.x, p.y, p.z)
                    if (hasCollision(dimsAabb)) {
                        return false
                    }
                } else {
                    if (getBlockState(bp).blocksMotion()) {
                        return false
                    }
                }

                // Ground agents get the area filter, water, support and headroom tests on every
                // fourth sample; flying agents skip them.
                if (!isFlying && (i % 4 == 0)) {
                    val area = getAreaType(bp)
                    if (!filter.isAreaWalkable(area)) {
                        return false
                    }
                    if (!allowWater && area == NavAreaType.WATER) {
                        return false
                    }
                    if (!hasSolidSupport(bp)) {
                        return false
                    }

                    // The headroom box is a slab of height clearance that sits on top of the
                    // agent's box.
                    val clearance = agent.vertical.headroomClearance
                    if (clearance > 0.0f) {
                        val agentAt = agent.getBoundingBox(p.x, p.y, p.z)
                        val headAabb = AABB(
                            agentAt.minX,
                            agentAt.maxY,
                            agentAt.minZ,
                            agentAt.maxX,
                            agentAt.maxY + clearance,
                            agentAt.maxZ
                        )
                        if (hasCollision(headAabb)) {
                            return false
                        }
                    }
                }
            }

            // 通过采样则认为可见
            putCachedMode(modeKey, true)
            // Only a passing near result is cached; each early return false leaves both caches
            // untouched, so a blocked near segment is sampled again on every call.
            putCachedLoS(cacheKey, true)
            return true
        }

        // 远距离：采样式扫描（低成本，仅检查 chunk 是否加载）
        val steps = minOf(16, maxOf(1, (dist / 8.0).toInt()))
        for (i in 0..steps) {
            val t = i.toDouble() / steps.toDouble()
            val p = from.add(delta.scale(t))
            val bp = BlockPos.containing(p)
            if (!level.hasChunk(SectionPos.blockToSectionCoord(bp.x), SectionPos.blockToSectionCoord(bp.z))) {
                return false
            }
        }

        val dimsAabb = agent.getBoundingBox(to.x, to.y, to.z)
        val h = (dimsAabb.maxY - dimsAabb.minY)
        // The clip aims at half the agent's height at the destination rather than at its feet.
        val endAdjusted = Vec3(to.x, to.y + (h * 0.5), to.z)

        // 从起点到目标 agent 半身高度处做一次 clip
        val clip = ClipContext(
            from,
            endAdjusted,
            ClipContext.Block.COLLIDER,
            if (allowWater) ClipContext.Fluid.NONE else ClipContext.Fluid.ANY,
            CollisionContext.empty()
        )

        // COLLIDER tests block collision shapes. Without allowWater, Fluid.ANY makes any fluid a
        // hit; with it, fluids are ignored.
        val hit = level.clip(clip)
        // Only a MISS counts as visible; any block or fluid hit means not visible.
        val ok = hit.type == HitResult.Type.MISS

        // 由于 near=false 已经满足远距离阈值，这里只需要写入缓存
        putCachedMode(modeKey, false)
        // Far results are cached whether they pass or fail, unlike near ones.
        putCachedLoS(cacheKey, ok)
        return ok
    }

    /**
     * As a data class it compares by value, so equal fields map to the same cache entry.
     */
    private data class LoSCacheKey(
        val sx0: Int,
        val sz0: Int,
        val sx1: Int,
        val sz1: Int,
        val flying: Boolean,
        val allowWater: Boolean,
        val near: Boolean
    )

    /**
     * The key leaves out near, so both modes share one remembered choice for each column pair and
     * flag set.
     */
    private data class LoSModeKey(
        val sx0: Int,
        val sz0: Int,
        val sx1: Int,
        val sz1: Int,
        val flying: Boolean,
        val allowWater: Boolean
    )

}
