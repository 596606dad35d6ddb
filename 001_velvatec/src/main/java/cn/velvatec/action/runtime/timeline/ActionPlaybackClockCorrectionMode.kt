/*
 * Three outcomes of one clock correction step: no change, gradual convergence, or snap.
 */
package cn.velvatec.action.runtime.timeline

enum class ActionPlaybackClockCorrectionMode {
    NONE,
    SMOOTH,
    HARD
}
