package cn.velvatec.npc.util.path

/**
 * 导航区域类型枚举
 *
 * 定义 3D 路径规划中的方块区域类型及其移动代价。
 * 不同的区域类型影响移动代价计算和可通行性判断。
 *
 * 各类型定义：
 * - [WALKABLE]: 普通可行区域（石头、木头、沙子等），代价 1.0
 * - [ROAD]: 道路/路径区域（土路、沙砾等），代价 0.8（比普通路面更容易通行）
 * - [GRASS]: 草地区域，代价 1.2
 * - [WATER]: 水域区域，代价 3.0（可游泳但较慢）
 * - [LAVA]: 岩浆区域，代价 Float.MAX_VALUE（不可进入）
 * - [LADDER]: 梯子区域，代价 2.0
 * - [STEEP]: 陡坡区域，代价 2.5
 * - [DANGER]: 危险区域（附近有敌对生物），代价 10.0
 * - [BLOCKED]: 障碍区域，代价 Float.MAX_VALUE（不可通行）
 * - [DOOR_OPEN]: 开门区域，代价 1.5
 * - [DOOR_CLOSED]: 关门区域，代价 Float.MAX_VALUE（临时阻塞）
 * - [FENCE]: 栏栅区域（可跳越），代价 3.0
 * - [TEMPORARY_FORBIDDEN]: 临时禁止（方块修改/生物占用），代价 Float.MAX_VALUE
 * - [TEMPORARY_DANGER]: 临时危险（附近有威胁生物），代价 8.0
 *
 * @property defaultCost 默认移动代价（Float.MAX_VALUE 表示不可通行）
 * @property walkable 是否默认可行走（默认 true）
 */
enum class NavAreaType(
    val defaultCost: Float,
    val walkable: Boolean = true
) {
    /** 普通可行走区域（石头、木头等），代价 1.0 */
    WALKABLE(1.0f),

    /** 道路/路径区域，代价 0.8（比普通路面更容易通行） */
    ROAD(0.8f),

    /** 草地区域，代价 1.2 */
    GRASS(1.2f),

    /** 水域区域，代价 3.0（可游泳但较慢） */
    WATER(3.0f),

    /** 岩浆区域，不可进入 */
    LAVA(Float.MAX_VALUE, walkable = false),

    /** 梯子区域，代价 2.0 */
    LADDER(2.0f),

    /** 陡坡/斜坡区域，代价 2.5 */
    STEEP(2.5f),

    /** 危险区域（附近有敌对生物），代价 10.0 */
    DANGER(10.0f),

    /** 障碍区域（固体方块），不可通行 */
    BLOCKED(Float.MAX_VALUE, walkable = false),

    /** 开门区域，代价 1.5 */
    DOOR_OPEN(1.5f),

    /** 关门区域（临时阻塞），不可通行 */
    DOOR_CLOSED(Float.MAX_VALUE, walkable = false),

    /** 栏栅区域（可跳越），代价 3.0 */
    FENCE(3.0f),

    /** 临时禁止区域（方块修改/生物占用），不可通行 */
    TEMPORARY_FORBIDDEN(Float.MAX_VALUE, walkable = false),

    /** 临时危险区域（附近有威胁生物），代价 8.0 */
    TEMPORARY_DANGER(8.0f);

    companion object {
        /**
         * 从方块注册名推断区域类型
         *
         * 根据 Minecraft 方块注册名中包含的关键词判断导航区域类型，
         * 按水、岩浆、梯子、栅栏、门、草的顺序依次匹配。
         *
         * @param name 方块注册名（如 "minecraft:water"、"minecraft:grass_block"）
         * @return 对应的 NavAreaType
         */
        fun fromBlockName(name: String): NavAreaType {
            // Branch order decides overlapping names: the first keyword found wins, so a name
            // holding both "water" and "fence" maps to WATER. Matching is a plain case-sensitive
            // substring test, so any name containing "door" is DOOR_CLOSED unless it also contains
            // "open".
            return when {
                name.contains("water") -> WATER
                name.contains("lava") -> LAVA
                name.contains("ladder") -> LADDER
                name.contains("fence") -> FENCE
                name.contains("door") -> if (name.contains("open")) DOOR_OPEN else DOOR_CLOSED
                // The "tall_grass" test never changes the result, since any name containing it
                // already contains "grass". Names matching no keyword, including the empty string,
                // fall back to WALKABLE.
                name.contains("grass") || name.contains("tall_grass") -> GRASS
                else -> WALKABLE
            }
        }
    }
}
