/*
 * Identifies a playback request by source and positive sequence, giving a trimmed copy only when
 * valid.
 */
package cn.velvatec.animation_graph.execution

data class PlaybackRequestIdentity(
  val source: String,
  val sequence: Long,
) {
  val valid: Boolean
    get() = source.trim().isNotEmpty() && sequence > 0L

  fun normalizedOrNull(): PlaybackRequestIdentity? {
    if (!valid) return null
    val normalizedSource = source.trim()
    // Reuses this instance when trimming changes nothing.
    return if (normalizedSource == source) this else copy(source = normalizedSource)
  }
}
