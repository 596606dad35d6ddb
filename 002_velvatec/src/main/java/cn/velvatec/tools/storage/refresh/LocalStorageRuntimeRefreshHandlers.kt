/*
 * Routes each local-storage refresh request, by its board, to the runtime work it needs. That work
 * is a skill, attribute, input-mapping or tag reload, a local package reload broadcast to every
 * player, or an animation graph refresh followed by a state tree init broadcast. register hooks
 * the dispatcher into the refresh center once and tries to run it on the server thread. The
 * package-reload steps go through a bundle of function values, so refresh and reloadPackages can
 * be handed another bundle; the default one uses the live server, loader and network.
 */
package cn.velvatec.tools.storage.refresh

import cn.velvatec.action.trigger.route.ActionRouteRuntime
import cn.velvatec.animation_graph.integration.GraphRuntimeReloader
import cn.velvatec.attributes.AttributeRuntime
import cn.velvatec.gas.runtime.SkillRuntime
import cn.velvatec.input_mapping.runtime.InputMappingRuntime
import cn.velvatec.npc.DbeNpc
import cn.velvatec.pack.PackLoader
import cn.velvatec.pack.sync.PackReloadPayload
import cn.velvatec.state_tree.core.StateTreeEntityManager
import cn.velvatec.state_tree.core.StateTreeManagerRegistry
import cn.velvatec.tags.registry.GameplayTagRegistry
import cn.velvatec.tags.weapon.PlayerWeaponTagService
import cn.velvatec.tools.storage.core.base.LocalStorageBoard
import cn.velvatec.tools.storage.core.refresh.LocalStorageRefreshCenter
import cn.velvatec.tools.util.ServerThreading
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.server.ServerLifecycleHooks
import java.util.UUID

/**
 * Applies local-storage refresh requests to runtime systems.
 */
object LocalStorageRuntimeRefreshHandlers {
    private val logger = DbeNpc.logger("StorageRefresh")
    /**
     * Makes register idempotent: a second call returns before a second listener is added.
     */
    private var registered = false

    /**
     * Holds the four side effects of a package reload, so reloadPackages depends only on these
     * functions and not on global server state.
     */
    internal data class PackageReloadRuntime(
        val serverAvailable: () -> Boolean,
        val loaderReady: () -> Boolean,
        val reload: (fullRollback: Boolean, reason: String) -> PackLoader.LocalReloadResult,
        val broadcast: (PackReloadPayload) -> Unit,
    )

    private val packageReloadRuntime = PackageReloadRuntime(
        serverAvailable = { ServerLifecycleHooks.getCurrentServer() != null },
        loaderReady = { isPackLoaderReady() },
        reload = { fullRollback, reason ->
            PackLoader.reloadLocalPackages(fullRollback, reason)
        },
        broadcast = { payload ->
            PacketDistributor.sendToAllPlayers(payload)
        },
    )

    /**
     * Registers the refresh listener and routes refresh requests to
     * their matching runtime handlers.
     */
    fun register() {
        if (registered) return
        registered = true

        // When runOnServer returns false, the request is refreshed directly on the calling thread,
        // so it is still applied.
        LocalStorageRefreshCenter.register { request ->
            val executed = ServerThreading.runOnServer {
                refresh(request)
            }
            if (!executed) {
                refresh(request)
            }
        }
    }

    internal fun refresh(
        request: LocalStorageRefreshCenter.Request,
        runtime: PackageReloadRuntime = packageReloadRuntime,
    ) {
        when (request.board) {
            LocalStorageBoard.SKILL,
            LocalStorageBoard.ACTION -> SkillRuntime.reload()

            // getOrThrow turns a failed attribute reload into an exception thrown out of refresh
            // rather than a silently ignored result.
            LocalStorageBoard.ATTRIBUTE -> AttributeRuntime.reload().getOrThrow()

            LocalStorageBoard.RESOURCE,
            LocalStorageBoard.OTHERS -> {
                reloadPackages("local_storage_package:${request.reason}", runtime)
            }

            // A renamed action id takes the full package reload, so "action_id_renamed" yields
            // reason "local_storage_animation_graph:action_id_renamed"; any other reason only
            // refreshes graph controllers.
            LocalStorageBoard.ANIMATION_GRAPH -> if (request.reason == "action_id_renamed") {
                reloadPackages("local_storage_animation_graph:${request.reason}", runtime)
            } else {
                refreshAnimationGraphs("local_storage_animation_graph:${request.reason}")
            }

            // These boards need no runtime work on refresh.
            LocalStorageBoard.NOTIFICATION,
            LocalStorageBoard.STATE_TREE,
            LocalStorageBoard.NPC -> Unit

            LocalStorageBoard.TAG -> refreshGameplayTags()

            LocalStorageBoard.INPUT_MAPPING -> {
                InputMappingRuntime.reload()
                ActionRouteRuntime.reload()
            }
        }
    }

    private fun refreshGameplayTags() {
        GameplayTagRegistry.reloadFromLocalPacks()
        refreshOnlinePlayerWeaponTags()
    }

    private fun refreshOnlinePlayerWeaponTags() {
        val server = ServerLifecycleHooks.getCurrentServer() ?: return
        // The per-player weapon tag refresh is queued on the server executor, after the tag
        // registry has been reloaded.
        server.execute {
            server.playerList.players.forEach(PlayerWeaponTagService::refresh)
        }
    }

    internal fun reloadPackages(
        reason: String,
        runtime: PackageReloadRuntime = packageReloadRuntime,
    ): Boolean {
        // Both the server and the loader must be available; otherwise nothing is reloaded or
        // broadcast and false tells the caller the reload was skipped.
        if (!runtime.serverAvailable() || !runtime.loaderReady()) {
            logger.debug("local_storage.refresh skip package_reload reason={}", reason)
            return false
        }

        // Always a partial reload (fullRollback false), and each reload's remote snapshot goes to
        // all players so clients match the server.
        val result = runtime.reload(false, reason)
        runtime.broadcast(PackReloadPayload(result.remoteSnapshot))
        logger.debug(
            "local_storage.refresh package_reload reason={} packs={}",
            reason,
            result.loadedPackIds.size,
        )
        return true
    }

    private fun refreshAnimationGraphs(reason: String) {
        if (ServerLifecycleHooks.getCurrentServer() == null) {
            logger.debug("local_storage.refresh skip animation_graph reason={}", reason)
            return
        }
        GraphRuntimeReloader.refreshAllControllers(reason)
        broadcastStateTreeInit("animation_graph_refresh", reason)
        logger.debug("local_storage.refresh animation_graph reason={}", reason)
    }

    private fun broadcastStateTreeInit(reason: String, refreshReason: String) {
        // Sums the active counts of managers that have any active entities, e.g. managers with 3
        // and 0 active give 3; the total is only logged.
        var delivered = 0
        val data = mapOf("reason" to reason, "refresh_reason" to refreshReason)
        StateTreeManagerRegistry.forEach { _: UUID, manager: StateTreeEntityManager ->
            if (manager.activeCount > 0) {
                manager.broadcast("entity.init", data)
                delivered += manager.activeCount
            }
        }
        logger.debug(
            "local_storage.refresh state_tree_init reason={} refreshReason={} delivered={}",
            reason,
            refreshReason,
            delivered,
        )
    }

    private fun isPackLoaderReady(): Boolean {
        // The loader counts as ready when reading its modules does not throw.
        return runCatching {
            PackLoader.modules
        }.isSuccess
    }
}
