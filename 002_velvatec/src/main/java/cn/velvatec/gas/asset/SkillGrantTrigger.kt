/*
 * The events a SkillGrantRule can fire on; CONDITION is the default.
 */
package cn.velvatec.gas.asset

enum class SkillGrantTrigger { CONDITION, ENTER, LEAVE, INITIALIZE, RESPAWN }
