/*
 * Tracing is on when either JVM system property is true.
 */
package cn.velvatec.animation_graph

object AnimationFlowTrace {
	fun enabled(): Boolean {
		return java.lang.Boolean.getBoolean("spark.anim_flow.trace") ||
			java.lang.Boolean.getBoolean("dbe.anim_flow.trace")
	}
}
