/*
 * Sends each local storage write to the runtime reload that matches its board. Package boards
 * rebuild the content packs and send the new remote snapshot to all players. The tag board reloads
 * the tag registry and weapon mapping, then recomputes online players' weapon tags. The input
 * mapping board reloads input and action routes, and the animation graph board rebinds controllers
 * and then sends entity.init to active state tree managers. Nothing runs until register hooks
 * refresh into LocalStorageRefreshCenter.
 */
package cn.velvatec.tools.storage.refresh

import cn.velvatec.action.trigger.route.ActionRouteRuntime
import cn.velvatec.animation_graph.integration.GraphRuntimeReloader
import cn.velvatec.input_mapping.runtime.InputMappingRuntime
import cn.velvatec.npc.DbeNpc
import cn.velvatec.pack.PackLoader
import cn.velvatec.pack.sync.PackReloadPayload
import cn.velvatec.state_tree.core.StateTreeManagerRegistry
import cn.velvatec.tags.registry.GameplayTagRegistry
import cn.velvatec.tags.weapon.PlayerWeaponTagService
import cn.velvatec.tags.weapon.WeaponTypeMappingRuntime
import cn.velvatec.tools.storage.core.base.LocalStorageBoard
import cn.velvatec.tools.storage.core.refresh.LocalStorageRefreshCenter
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.server.ServerLifecycleHooks

/**
 * 本地仓库写入后的运行时刷新策略。
 */
object LocalStorageRuntimeRefreshHandlers {
    private val logger = DbeNpc.logger("StorageRefresh")
    /**
     * Set by register and never cleared, so refresh is added to the refresh center at most once.
     */
    private var registered = false
    /**
     * Default used by reloadPackages; each lambda is called at reload time, so server and loader
     * state are read fresh on every reload.
     */
    private val packageReloadRuntime = PackageReloadRuntime(
        serverAvailable = { ServerLifecycleHooks.getCurrentServer() != null },
        loaderReady = ::isPackLoaderReady,
        reload = PackLoader::reloadLocalPackages,
        broadcast = { payload ->
            PacketDistributor.sendToAllPlayers(payload)
        }
    )

    /**
     * 注册刷新处理器（只注册一次），副作用：追加运行时处理器。
     */
    fun register() {
        if (registered) {
            return
        }
        registered = true
        LocalStorageRefreshCenter.register(::refresh)
    }

    /**
     * The request reason gets a board-specific prefix for logging, e.g. reason "save" on RESOURCE
     * becomes "local_storage_package:save".
     */
    private fun refresh(request: LocalStorageRefreshCenter.Request) {
        when (request.board) {
            LocalStorageBoard.RESOURCE,
            LocalStorageBoard.OTHERS -> reloadPackages("local_storage_package:${request.reason}")

            LocalStorageBoard.TAG -> refreshGameplayTags()
            LocalStorageBoard.INPUT_MAPPING -> {
                InputMappingRuntime.reload()
                ActionRouteRuntime.reload()
            }
            LocalStorageBoard.ANIMATION_GRAPH -> refreshAnimationGraphs("local_storage_animation_graph:${request.reason}")

            // These boards start no runtime reload from this handler.
            LocalStorageBoard.ACTION,
            LocalStorageBoard.NOTIFICATION,
            LocalStorageBoard.STATE_TREE,
            LocalStorageBoard.NPC -> Unit
        }
    }

    /**
     * 按本地包存储重建内容包并广播远端快照。
     */
    internal fun reloadPackages(
        reason: String,
        runtime: PackageReloadRuntime = packageReloadRuntime
    ): Boolean {
        // Returns false without reloading when no server is running or reading PackLoader.modules
        // throws, so callers can tell a skipped reload from a done one.
        if (!runtime.serverAvailable() || !runtime.loaderReady()) {
            logger.debug("local_storage.refresh skip package_reload reason={}", reason)
            return false
        }

        // The remote snapshot from this result is broadcast to every player before logging, and
        // the log reports the count of loadedPackIds.
        val result = runtime.reload(false, reason)
        runtime.broadcast(PackReloadPayload(result.remoteSnapshot))
        logger.debug(
            "local_storage.refresh package_reload reason={} packs={}",
            reason,
            result.loadedPackIds.size
        )
        return true
    }

    /**
     * 把容易受环境影响的副作用收拢成参数注入。
     */
    internal data class PackageReloadRuntime(
        val serverAvailable: () -> Boolean,
        val loaderReady: () -> Boolean,
        val reload: (Boolean, String) -> PackLoader.LocalReloadResult,
        val broadcast: (PackReloadPayload) -> Unit
    )

    /**
     * 标签写入后需要刷新 Tag 注册表与武器标签服务。
     */
    private fun refreshGameplayTags() {
        /**
         * The registry always reloads; the weapon mapping reload returns a Result, so online
         * players are refreshed only on success and a failure is logged with its message or an
         * empty string.
         */
        GameplayTagRegistry.reloadFromLocalPacks()
        WeaponTypeMappingRuntime.reload()
            .onSuccess {
                refreshOnlinePlayerWeaponTags()
            }
            .onFailure { error ->
                logger.warn("local_storage.refresh weapon_mapping decision=reject error={}", error.message.orEmpty())
            }
    }

    /**
     * 重新计算全部在线玩家的武器标签。
     */
    private fun refreshOnlinePlayerWeaponTags() {
        // With no running server the player refresh is skipped without a log.
        val server = ServerLifecycleHooks.getCurrentServer() ?: return
        // execute queues the loop on the server rather than iterating players on the calling
        // thread.
        server.execute {
            server.playerList.players.forEach(PlayerWeaponTagService::refresh)
        }
    }

    /**
     * 动画图写入后重绑所有已加载的控制器。
     */
    private fun refreshAnimationGraphs(reason: String) {
        if (ServerLifecycleHooks.getCurrentServer() == null) {
            logger.debug("local_storage.refresh skip animation_graph reason={}", reason)
            return
        }
        GraphRuntimeReloader.refreshAllControllers(reason)
        // Runs only after the controllers are rebound, with a fixed reason and the caller's reason
        // passed as refresh_reason.
        broadcastStateTreeInit(
            reason = "animation_graph_refresh",
            refreshReason = reason
        )
        logger.debug("local_storage.refresh animation_graph reason={}", reason)
    }

    /**
     * 动画图重绑后补发一次 `entity.init` 事件，统一入口为 StateTreeManager 的 broadcast。
     */
    private fun broadcastStateTreeInit(reason: String, refreshReason: String) {
        var delivered = 0
        val data = mapOf(
            "reason" to reason,
            "refresh_reason" to refreshReason
        )
        // Managers with no active entries get no event; delivered adds up activeCount of the rest,
        // e.g. managers with 3, 0 and 2 active give 5.
        StateTreeManagerRegistry.forEach { _, manager ->
            if (manager.activeCount <= 0) {
                return@forEach
            }
            manager.broadcast("entity.init", data)
            delivered += manager.activeCount
        }
        logger.debug(
            "local_storage.refresh state_tree_init reason={} refreshReason={} delivered={}",
            reason,
            refreshReason,
            delivered
        )
    }

    /**
     * 读取一次 PackLoader.modules，成功即视为加载器已就绪。
     */
    private fun isPackLoaderReady(): Boolean {
        // Ready means the read did not throw; the returned modules value itself is discarded.
        return runCatching {
            PackLoader.modules
        }.isSuccess
    }

}
