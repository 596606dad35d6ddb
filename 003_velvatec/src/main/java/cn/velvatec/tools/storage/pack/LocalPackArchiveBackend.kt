/*
 * Binds one pack id to the board storage backend interface, forwarding both official mutation
 * overloads and the post-commit hook to LocalPackAccess with that pack id.
 */
package cn.velvatec.tools.storage.pack

import cn.velvatec.tools.storage.core.board.LocalBoardStorageBackend
import java.nio.file.Path

class LocalPackArchiveBackend(private val packId: String) : LocalBoardStorageBackend {
    override fun <T> mutateOfficial(action: () -> T): T = LocalPackAccess.mutateExisting(packId, block = action)

    /**
     * Unlike the overload above, this calls mutateOfficial with requireExisting set to true and
     * passes the protected-path supplier through without invoking it.
     */
    override fun <T> mutateOfficial(protectedPaths: () -> List<Path>, action: () -> T): T =
        LocalPackAccess.mutateOfficial(packId, requireExisting = true, protectedPaths = protectedPaths, block = action)

    override fun afterOfficialCommit(action: () -> Unit) {
        LocalPackAccess.afterPublish(packId, action)
    }
}
