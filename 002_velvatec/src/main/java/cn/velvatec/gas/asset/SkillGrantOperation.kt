/*
 * Whether a SkillGrantRule grants or removes; GRANT is the default.
 */
package cn.velvatec.gas.asset

enum class SkillGrantOperation { GRANT, REMOVE }
