/*
 * The kinds of effect a SkillEffect can have; MELEE is the default.
 */
package cn.velvatec.gas.asset

enum class SkillEffectKind { MELEE, ARROW, HEAL, ACTION }
