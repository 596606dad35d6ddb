/*
 * EFFECTS makes a round ready at once, ACTION on a plain event, and CALLBACK on a callback or a
 * timeout.
 */
package cn.velvatec.gas.asset

enum class SkillEnd { EFFECTS, ACTION, CALLBACK }
