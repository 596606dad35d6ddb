/*
 * A plain enum with three constants, PRE, POST and ALL, and no other members.
 */
package cn.velvatec.physics.level

enum class PhysicsTaskPhase {
    PRE,
    POST,
    ALL
}
