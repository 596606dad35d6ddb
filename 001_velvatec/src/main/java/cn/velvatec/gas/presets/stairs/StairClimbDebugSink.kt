/*
 * Debug drawing interface for stair climbing: callers use reset, line, point, normal and box,
 * leaving drawing, threading and throttling to implementations.
 */
package cn.velvatec.gas.presets.stairs

import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3

/**
 * 调试输出接口。实现层（如渲染制作）应负责线程/生命周期安全与节流，gas 模块只调用接口。
 */
interface StairClimbDebugSink {
    fun reset()

    /** @param rgba 建议 0xAARRGGBB */
    fun line(start: Vec3, end: Vec3, rgba: Int)
    fun point(pos: Vec3, size: Double, rgba: Int)
    fun normal(origin: Vec3, normal: Vec3, length: Double, rgba: Int)
    fun box(aabb: AABB, rgba: Int)
}
