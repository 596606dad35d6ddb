/*
 * Receives each IK solve sample that the solve bridge relays.
 */
package cn.velvatec.animation.ik.debug

fun interface IkSolveDebugSink {
    fun record(sample: IkSolveDebugSample)
}
