package cn.velvatec.ui.workspace

import cn.velvatec.pack.PackLoader
import cn.velvatec.tools.debug.LocalSaveTrace
import cn.velvatec.tools.editor.workspace.DbeWorkspaceTreeItemKind
import cn.velvatec.tools.storage.pack.LocalPackAccess
import cn.velvatec.tools.storage.pack.LocalPackRoots
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicLong
import net.minecraft.client.Minecraft
import net.minecraft.network.chat.Component
import net.minecraft.server.MinecraftServer
import net.neoforged.neoforge.server.ServerLifecycleHooks

class DbeWorkspaceTypedShellScreen : ModularUIScreen() {
    class Owner(
        private val view: DbeWorkspaceEditorViews = DbeWorkspaceEditorViews(),
    ) : DbeWorkspaceTypedOwner, DbeMenuWorkspaceTypedOwner {
        private var packOperation: CompletableFuture<Unit>? = null
        private var disposed = false
        internal var selectedPackId: String? = null
        private var assetCommitInProgress = false
        internal val assetDrafts = DbeWorkspaceAssetDrafts()

        private fun finishAssetCommitResult(
            onFailure: () -> Unit,
            server: MinecraftServer?,
            onSuccess: () -> Unit,
            unit: Unit?,
            error: Throwable?,
        ) {
            // Runs on the client thread because the commit future completes elsewhere; every field
            // below is only touched from that thread.
            Minecraft.getInstance().execute {
                packOperation = null
                if (error != null) {
                    // A failed commit returns early, so assetCommitInProgress is left for
                    // assetCommitFailed to handle and no reload happens.
                    assetCommitFailed(error.cause ?: error, onFailure)
                    return@execute
                }
                // With no integrated server running, local packages are reloaded here directly.
                if (server == null) PackLoader.reloadLocalPackages(true, "workspace_pack_unload")
                assetCommitInProgress = false
                reloadPacks()
                LocalSaveTrace.measure("after_commit", "pack=${selectedPackId}", onSuccess)
            }
        }

        private fun runPackActionResult(action: String, unit: Unit?, failure: Throwable?) {
            Minecraft.getInstance().execute {
                packOperation = null
                // The load or reload failure is captured rather than thrown, so the UI still
                // reloads packs and reports the outcome.
                val result = runCatching {
                    // Unwraps the future's wrapper exception so the status shows the underlying
                    // cause.
                    failure?.let { throw it.cause ?: it }
                    // Only load and unload change which packs are active, and only without a
                    // server is the reload done locally.
                    if ((action == "load" || action == "unload") && ServerLifecycleHooks.getCurrentServer() == null) {
                        PackLoader.reloadLocalPackages(true, "workspace_pack_$action")
                    }
                }
                // After the screen is disposed the result is dropped without touching the view.
                if (!disposed) {
                    reloadPacks()
                    refresh(view)
                    result.exceptionOrNull().let {
                        // The status key is built from the action, e.g. "load" gives
                        // screen.dbe_npc.workspace.pack.load_success.
                        if (it == null) showStatus(Component.translatable("screen.dbe_npc.workspace.pack.${action}_success"))
                        else showPackMutationFailure(it)
                    }
                }
            }
        }

        private fun unloadPackTarget(target: String) {
            LocalPackAccess.unloadPack(target).getOrThrow()
        }

        private fun stagePackCreation(packId: String) {
            // Blank ids are rejected before trimming, so "  " reports id_empty instead of staging
            // an empty pack.
            if (packId.isBlank()) {
                showStatus(Component.translatable("screen.dbe_npc.workspace.pack.id_empty"))
                return
            }
            runCatching {
                assetDrafts.stageCreatedPack(packId.trim())
            }.onSuccess {
                refreshAfterAssetDraft()
            }.onFailure(::showPackMutationFailure)
        }

        private fun stagePackDraft(source: String, target: String) {
            if (target.isBlank()) {
                showStatus(Component.translatable("screen.dbe_npc.workspace.pack.id_empty"))
                return
            }
            runCatching {
                assetDrafts.stageCreatedPack(target.trim(), source)
            }.onSuccess {
                refreshAfterAssetDraft()
            }.onFailure(::showPackMutationFailure)
        }

        private fun renamePackDraft(source: String, target: String) {
            if (target.isBlank()) {
                showStatus(Component.translatable("screen.dbe_npc.workspace.pack.id_empty"))
                return
            }
            runCatching {
                // Reject ids that the pack root sanitizer would change
                if (target.trim() != LocalPackRoots.safePackId(target.trim())) {
                    throw IllegalArgumentException("无效的包 ID：$target")
                }
                assetDrafts.stageRenamePack(source, target.trim())
            }.onSuccess {
                refreshAfterAssetDraft()
            }.onFailure(::showPackMutationFailure)
        }

        private data class PackTreeTarget(
            val packId: String,
            val kind: DbeWorkspaceTreeItemKind,
            val assetId: String,
            val nodeId: String,
            val boardId: String = "",
        )
    }

    companion object {
        /**
         * Seeded from nanoTime so ids differ between sessions, and atomic so concurrent callers
         * never get the same value.
         */
        private val REQUEST_IDS = AtomicLong(System.nanoTime())
    }
}
