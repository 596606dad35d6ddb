/*
 * Each check reads its JVM system property on every call and parses it with Boolean.parseBoolean,
 * so only a case-insensitive "true" turns the trace on; a missing property counts as false.
 */
package cn.velvatec.animation.debug;

/** 统一 Root Motion 诊断系统属性。 */
public final class RootMotionDiagnostics {
	private static final String VERBOSE_PROPERTY = "dbe.root_motion_verbose";
	private static final String BLEND_SPACE_PROPERTY = "dbe.root_motion_blend_space_trace";
	private static final String ISSUE_TRACE_PROPERTY = "dbe.root_motion_issue_trace";
	private static final String ISSUE_TRACE_DEFAULT = "false";

	private RootMotionDiagnostics() {
	}

	public static boolean verboseEnabled() {
		return Boolean.parseBoolean(System.getProperty(VERBOSE_PROPERTY, "false"));
	}

	public static boolean blendSpaceTraceEnabled() {
		return Boolean.parseBoolean(System.getProperty(BLEND_SPACE_PROPERTY, "false"));
	}

	public static boolean issueTraceEnabled() {
		return Boolean.parseBoolean(System.getProperty(ISSUE_TRACE_PROPERTY, ISSUE_TRACE_DEFAULT));
	}
}
