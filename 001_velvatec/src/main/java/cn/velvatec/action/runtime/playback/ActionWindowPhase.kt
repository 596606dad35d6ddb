/*
 * Names the lifecycle stage an ActionWindowEvent reports: entering, updating or exiting.
 */
package cn.velvatec.action.runtime.playback

enum class ActionWindowPhase {
    ENTER,
    UPDATE,
    EXIT,
}
