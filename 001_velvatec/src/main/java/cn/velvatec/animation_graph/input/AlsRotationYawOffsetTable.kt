package cn.velvatec.animation_graph.input

// The offset table is disabled: every lookup yields zero offsets.
object AlsRotationYawOffsetTable {
    const val DISABLED_MARKER = "SPARK_DISABLED_ALS_ROTATION_YAW_OFFSET_TABLE"

    fun sample(viewRelativeLeft: Float): AlsRotationYawOffsets = AlsRotationYawOffsets()

    fun sampleIntent(
        forwardAxis: Float,
        leftAxis: Float,
    ): Float = 0.0f

    fun select(offsets: AlsRotationYawOffsets, direction: AlsMovementDirection): Float {
        return 0.0f
    }
}
