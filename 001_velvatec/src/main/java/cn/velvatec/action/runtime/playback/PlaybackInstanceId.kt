package cn.velvatec.action.runtime.playback

import java.util.UUID

/**
 * Wraps a UUID so instance ids can't be mixed with other UUIDs.
 */
@JvmInline
value class PlaybackInstanceId(val value: UUID) {
    /** The same UUID, under the name the playback manager reads it by. */
    val uuid: UUID get() = value
}
