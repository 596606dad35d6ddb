/*
 * Describes a navigation agent as immutable values: body size, movement mode, vertical limits and
 * door or fence permissions, plus two preset profiles. getBoundingBox turns a position into the
 * box that body would occupy there.
 */
package cn.velvatec.npc.ai.navigation.core

import net.minecraft.world.phys.AABB

data class NavAgentProfile(
    val width: Float = 0.6f,
    val height: Float = 1.8f,
    val movementMode: MovementMode = MovementMode.WALK,
    val vertical: VerticalCapabilities = VerticalCapabilities(),
    val canOpenDoors: Boolean = false,
    val canBreakDoors: Boolean = false,
    val canPassFences: Boolean = false
) {
    data class VerticalCapabilities(
        val maxStepUp: Float = 1.0f,       // 自动台阶
        val maxDropDown: Float = 3.0f,     // 走下落差
        val maxJumpUp: Float = 1.25f,      // 跳跃上台阶
        val maxGapBridge: Float = 0.0f,    // 跳跃越过的水平间隙（方块）
        val headroomClearance: Float = 2.0f,  // 跳跃顶点头部净空
        val landingClearance: Float = 2.0f,   // 落地前最小原生净空
        val canClimbLadder: Boolean = true,
        val mantleHeight: Float = 0.0f,    // 翻越高度
        val canSwim: Boolean = false,
        val swimAscendRate: Float = 0.2f,  // 水中上升速度
        val swimDescendRate: Float = 0.2f, // 水中下沉速度
        val canFly: Boolean = false,
        val flyAscendRate: Float = 0.5f,   // 飞行上升速度
        val flyDescendRate: Float = 0.5f,  // 飞行下降速度
        val preferNoFallDamage: Boolean = true,
        val allowVault: Boolean = false    // 顶头可翻越
    )

    enum class MovementMode { WALK, SWIM, FLY, CLIMB }

    /**
     * The box is centred on x and z and rises from the feet at y. For example, the default width
     * 0.6 at x = 10 spans 9.7 to 10.3, and its height spans y to y + 1.8.
     */
    fun getBoundingBox(x: Double, y: Double, z: Double): AABB {
        val half = width / 2.0
        return AABB(x - half, y, z - half, x + half, y + height, z + half)
    }

    companion object {
        /**
         * Keeps the WALK mode and default body size, and lowers maxStepUp to 0.6 and maxJumpUp to
         * 1.125.
         */
        val HUMANOID = NavAgentProfile(
            vertical = VerticalCapabilities(
                maxStepUp = 0.6f,
                maxJumpUp = 1.125f,
                maxGapBridge = 2.0f,
                canClimbLadder = true
            )
        )
        /**
         * Sets both the FLY mode and canFly, leaving every other limit at its default.
         */
        val FLYING = NavAgentProfile(
            movementMode = MovementMode.FLY,
            vertical = VerticalCapabilities(canFly = true)
        )
    }
}
