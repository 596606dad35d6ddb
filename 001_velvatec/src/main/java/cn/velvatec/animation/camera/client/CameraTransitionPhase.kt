/*
 * The output solver treats EXIT as using transitionAlpha for exit progress.
 */
package cn.velvatec.animation.camera.client

/** 当前生效镜头混合的生命周期阶段。 */
enum class CameraTransitionPhase {
    ENTER,
    ACTIVE,
    SWITCH,
    EXIT,
}
