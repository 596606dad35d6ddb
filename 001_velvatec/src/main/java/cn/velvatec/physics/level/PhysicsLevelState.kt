/*
 * Plain two-constant enum with no properties or behavior of its own.
 */
package cn.velvatec.physics.level

/**
 * 表示世界是否有未完成的推进请求。
 */
enum class PhysicsLevelState {
    RUNNING,
    IDLE,
}
