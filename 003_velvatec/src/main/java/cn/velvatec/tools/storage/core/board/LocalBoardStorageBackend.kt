/*
 * Routes changes to official board data through a backend. DIRECT and the defaults run each action
 * at once on the calling thread.
 */
package cn.velvatec.tools.storage.core.board

import java.nio.file.Path

interface LocalBoardStorageBackend {
    fun <T> mutateOfficial(action: () -> T): T
    /**
     * The default never evaluates protectedPaths, so implementers that override only the
     * one-argument form drop those paths.
     */
    fun <T> mutateOfficial(protectedPaths: () -> List<Path>, action: () -> T): T = mutateOfficial(action)
    fun afterOfficialCommit(action: () -> Unit) = action()

    companion object {
        val DIRECT: LocalBoardStorageBackend = object : LocalBoardStorageBackend {
            override fun <T> mutateOfficial(action: () -> T): T = action()
        }
    }
}
