/*
 * Reports whether each runtime trace category is enabled, based on JVM system properties. The
 * properties are read again on every call, so changing them at runtime takes effect on the next
 * check. A category is on when its own property or the global dbe.runtime_trace property parses as
 * true. Action tracing works differently: it is enabled through player-input tracing or through
 * its own property.
 */
package cn.velvatec.tools.debug;

public final class DbeRuntimeDiagnostics {
    /**
     * Global switch: when true, every category method below returns true.
     */
    private static final String TRACE_ALL_PROPERTY = "dbe.runtime_trace";
    private static final String ANIMATION_REQUEST_TRACE_PROPERTY = "dbe.animation_request_trace";
    private static final String ANIMATION_ACTIVE_TRACE_PROPERTY = "dbe.animation_active_trace";
    private static final String PLAYER_INPUT_TRACE_PROPERTY = "dbe.player_input_trace";
    private static final String ACTION_TRACE_PROPERTY = "dbe.action_trace";
    private static final String MESH_RECOVERY_TRACE_PROPERTY = "dbe.mesh_recovery_trace";
    private static final String STEP_TARGET_TRACE_PROPERTY = "dbe.step_target_trace";
    private static final String PHYSICS_DETAIL_TRACE_PROPERTY = "dbe.physics_detail_trace";
    private static final String PERFORMANCE_TRACE_PROPERTY = "dbe.performance_trace";
    private static final String ACTION_STUTTER_TRACE_PROPERTY = "dbe.action_stutter_trace";

    private DbeRuntimeDiagnostics() {
    }

    public static boolean animationRequestTraceEnabled() {
        return traceEnabled(ANIMATION_REQUEST_TRACE_PROPERTY);
    }

    public static boolean animationActiveTraceEnabled() {
        return traceEnabled(ANIMATION_ACTIVE_TRACE_PROPERTY);
    }

    public static boolean playerInputTraceEnabled() {
        return traceEnabled(PLAYER_INPUT_TRACE_PROPERTY);
    }

    public static boolean actionTraceEnabled() {
        // This also picks up the global switch, because playerInputTraceEnabled checks it. Turning
        // on player-input tracing therefore turns on action tracing as well.
        return playerInputTraceEnabled() || Boolean.parseBoolean(System.getProperty(ACTION_TRACE_PROPERTY, "false"));
    }

    public static boolean meshRecoveryTraceEnabled() {
        return traceEnabled(MESH_RECOVERY_TRACE_PROPERTY);
    }

    public static boolean stepTargetTraceEnabled() {
        return traceEnabled(STEP_TARGET_TRACE_PROPERTY);
    }

    public static boolean physicsDetailTraceEnabled() {
        return traceEnabled(PHYSICS_DETAIL_TRACE_PROPERTY);
    }

    public static boolean performanceTraceEnabled() {
        return traceEnabled(PERFORMANCE_TRACE_PROPERTY);
    }

    public static boolean actionStutterTraceEnabled() {
        return traceEnabled(ACTION_STUTTER_TRACE_PROPERTY);
    }

    /**
     * Boolean.parseBoolean is true only for "true" in any letter case. An absent or other value
     * counts as off, so -Ddbe.runtime_trace=TRUE enables every category.
     */
    private static boolean traceEnabled(String property) {
        return Boolean.parseBoolean(System.getProperty(TRACE_ALL_PROPERTY, "false"))
                || Boolean.parseBoolean(System.getProperty(property, "false"));
    }
}
