package cn.velvatec.action.runtime.playback

/**
 * Tolerance used when comparing positions at section entry.
 */
private const val SECTION_ENTRY_STOP_EPSILON = 1.0e-6
