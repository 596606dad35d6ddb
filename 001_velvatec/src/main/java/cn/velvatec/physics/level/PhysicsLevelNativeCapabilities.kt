/*
 * Probes the native physics library for its version, thread safety, debug flag and thread count,
 * then decides from that snapshot whether a multithreaded space may be used. The public probe
 * passes the real native calls into the internal probe as lambdas. If any of them throws, the
 * snapshot has every probed value null and records the failure text. decideMultithreadedSpace
 * checks its conditions in a fixed order and reports the first one that fails.
 */
package cn.velvatec.physics.level

import com.jme3.bullet.util.NativeLibrary

object PhysicsLevelNativeCapabilities {
    const val MULTITHREADED_SPACE_PROPERTY = "dbe.physics_multithreaded_space"

    /**
     * An unset property, or any value other than "true" in any letter case, reads as false.
     */
    fun multithreadedSpaceRequested(): Boolean =
        java.lang.Boolean.parseBoolean(
            System.getProperty(MULTITHREADED_SPACE_PROPERTY, "false")
        )

    fun probe(): PhysicsLevelNativeCapabilitySnapshot = probe(
        expectedVersion = "22.0.3",
        versionNumber = { NativeLibrary.versionNumber() },
        threadSafe = { NativeLibrary.isThreadSafe() },
        debugBuild = { NativeLibrary.isDebug() },
        threadCount = { NativeLibrary.countThreads() },
    )

    internal fun probe(
        expectedVersion: String,
        versionNumber: () -> String,
        threadSafe: () -> Boolean,
        debugBuild: () -> Boolean,
        threadCount: () -> Int,
    ): PhysicsLevelNativeCapabilitySnapshot = try {
        // The lambdas run in argument order, so a throw from a later one discards the values
        // already read.
        evaluate(
            expectedVersion = expectedVersion,
            actualVersion = versionNumber(),
            threadSafe = threadSafe(),
            debugBuild = debugBuild(),
            threadCount = threadCount(),
        )
    } catch (throwable: Throwable) {
        // The failure text is the exception class name, with ": message" appended only when the
        // message is non-null.
        evaluate(
            expectedVersion = expectedVersion,
            actualVersion = null,
            threadSafe = null,
            debugBuild = null,
            threadCount = null,
            probeFailure = "${throwable.javaClass.name}${throwable.message?.let { ": $it" }.orEmpty()}",
        )
    }

    fun evaluate(
        expectedVersion: String,
        actualVersion: String?,
        threadSafe: Boolean?,
        debugBuild: Boolean?,
        threadCount: Int?,
        probeFailure: String? = null,
    ): PhysicsLevelNativeCapabilitySnapshot = PhysicsLevelNativeCapabilitySnapshot(
        expectedVersion = expectedVersion,
        actualVersion = actualVersion,
        threadSafe = threadSafe,
        debugBuild = debugBuild,
        threadCount = threadCount,
        probeFailure = probeFailure,
    )

    fun decideMultithreadedSpace(
        requested: Boolean,
        capabilities: PhysicsLevelNativeCapabilitySnapshot,
    ): PhysicsLevelMultithreadedSpaceDecision {
        // The first matching case wins, so a failed probe reports probe_failure rather than
        // native_not_thread_safe. A null thread count counts as 0, so only two or more threads
        // pass.
        val reason = when {
            !requested -> "not_requested"
            capabilities.probeFailure != null -> "probe_failure"
            !capabilities.versionMatches -> "version_mismatch"
            capabilities.threadSafe != true -> "native_not_thread_safe"
            (capabilities.threadCount ?: 0) <= 1 -> "insufficient_threads"
            else -> "admitted"
        }
        // admitted is true only when every check passed. The snapshot's thread count is passed
        // through even when the request is refused.
        return PhysicsLevelMultithreadedSpaceDecision(
            requested = requested,
            admitted = reason == "admitted",
            reason = reason,
            threadCount = capabilities.threadCount,
        )
    }
}
