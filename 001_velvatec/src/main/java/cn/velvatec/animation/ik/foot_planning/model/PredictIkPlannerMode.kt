/*
 * Lists the planner's operating modes; frame results default to LOCOMOTION.
 */
package cn.velvatec.animation.ik.foot_planning.model

enum class PredictIkPlannerMode {
    LOCOMOTION,
    TAKEOVER,
    HOLD,
    RECOVERY,
    DISABLED,
}
