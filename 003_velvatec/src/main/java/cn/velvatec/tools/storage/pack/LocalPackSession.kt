package cn.velvatec.tools.storage.pack

import java.nio.file.Path

/** The folders of one pack, open for a read or an edit through LocalPackAccess. */
data class LocalPackSession(
    val ref: LocalPackContainerRef,
    val packRoot: Path,
    val draftsRoot: Path,
    val operationsRoot: Path,
) : AutoCloseable {
    /**
     * Close has nothing to release, since the session only carries paths.
     */
    override fun close() = Unit
}
