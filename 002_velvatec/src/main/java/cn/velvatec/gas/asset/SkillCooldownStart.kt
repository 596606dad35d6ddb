/*
 * Chooses whether cooldownUntil is set when round one begins or at finish.
 */
package cn.velvatec.gas.asset

enum class SkillCooldownStart {
    START,
    END,
}
