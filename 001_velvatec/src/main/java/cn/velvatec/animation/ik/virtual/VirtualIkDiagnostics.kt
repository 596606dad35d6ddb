package cn.velvatec.animation.ik.virtual

/**
 * Structured diagnostics emitted by the virtual IK pipeline.
 */
data class VirtualIkDiagnostics(
    val warnings: List<VirtualIkWarning> = emptyList(),
    val residualError: Double? = null,
) {
    /**
     * Only warnings count here; a large residual alone shows up as a warning only when it was
     * reported.
     */
    val hasWarnings: Boolean
        get() = warnings.isNotEmpty()
}
