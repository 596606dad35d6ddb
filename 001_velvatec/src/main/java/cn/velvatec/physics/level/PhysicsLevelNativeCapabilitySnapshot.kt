/*
 * Holds the result of probing the native library and derives multithreading eligibility from it.
 * eligibilityReason returns the first failing check in a fixed order, and multithreadedEligible is
 * true only when that reason is "eligible".
 */
package cn.velvatec.physics.level

/**
 * 原生库能力的探测结果，以及据此得出的多线程资格判断。
 */
data class PhysicsLevelNativeCapabilitySnapshot(
    val expectedVersion: String,
    val actualVersion: String?,
    val threadSafe: Boolean?,
    val debugBuild: Boolean?,
    val threadCount: Int?,
    val probeFailure: String? = null,
) {
    val versionMatches: Boolean
        get() = actualVersion == expectedVersion

    val multithreadedEligible: Boolean
        get() = eligibilityReason == "eligible"

    val eligibilityReason: String
        get() = when {
            probeFailure != null -> "probe_failure"
            !versionMatches -> "version_mismatch"
            // A null threadSafe fails just like false, so an unknown answer never qualifies.
            threadSafe != true -> "native_not_thread_safe"
            threadCount == null || threadCount <= 1 -> "insufficient_threads"
            else -> "eligible"
        }

}
