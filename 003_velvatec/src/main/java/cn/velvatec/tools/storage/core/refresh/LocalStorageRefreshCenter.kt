package cn.velvatec.tools.storage.core.refresh

import cn.velvatec.tools.storage.core.base.LocalStorageBoard
import cn.velvatec.tools.storage.core.sync.LocalStorageAction
import cn.velvatec.tools.storage.core.sync.LocalStorageResult
import java.util.concurrent.CopyOnWriteArrayList
import org.slf4j.LoggerFactory

/**
 * Tells every registered listener that stored assets of a board changed, so runtimes and open
 * editors can reload them. A failing listener is logged and does not stop the others.
 */
object LocalStorageRefreshCenter {
    private val LOGGER = LoggerFactory.getLogger(LocalStorageRefreshCenter::class.java)
    /**
     * Copy-on-write lets a listener register, or close its handle, while a notification is
     * running. The running loop sees the list as it was when it started.
     */
    private val listeners = CopyOnWriteArrayList<(Request) -> Unit>()

    /** One change: the board, the asset id ("" for the whole board), what was done and why. */
    data class Request(
        val board: LocalStorageBoard,
        val id: String,
        val action: LocalStorageAction,
        val reason: String,
        val sourcePack: String = "",
    )

    /** Adds a listener; closing the returned handle removes it again. */
    fun register(listener: (Request) -> Unit): AutoCloseable {
        listeners += listener
        // Removes one equal entry, so a listener registered twice needs both handles closed.
        return AutoCloseable { listeners.remove(listener) }
    }

    fun notifyBoardChange(
        board: LocalStorageBoard,
        id: String,
        action: LocalStorageAction,
        reason: String,
        sourcePack: String = "",
    ) {
        val request = Request(board, id, action, reason, sourcePack)
        // runCatching catches any Throwable, Errors included, so one listener never keeps the rest
        // from being called.
        listeners.forEach { listener ->
            runCatching { listener(request) }.onFailure { failure ->
                LOGGER.error("Local storage refresh listener failed for {}", request, failure)
            }
        }
    }

    /** Reports an official change made by a storage action, whether or not the action succeeded. */
    fun notifyAfterOfficialChange(result: LocalStorageResult, source: String) {
        // No sourcePack is passed, so listeners always see "" here.
        notifyBoardChange(result.ref.board, result.ref.id, result.action, source)
    }
}
