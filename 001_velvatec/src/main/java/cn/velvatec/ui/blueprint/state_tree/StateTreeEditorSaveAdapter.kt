/*
 * Connects the state tree editor to a StateTreeSaveSession. The session decides when a save goes
 * out and where to go afterwards, and this adapter supplies the callbacks it needs. When a save
 * goes out, the adapter collects the pending blueprint writes and deletes, the one-shot overwrite
 * flag and packId into a C2SSaveStateTreeDocumentPayload for the server. When the server replies,
 * handleSaveResult gives the session callbacks that apply the returned document, report status,
 * and register the saved tree in the parent NPC screen before the saved id is replaced. A leave
 * target passed to saveAndLeave or leaveWithoutAutoSave comes back later through
 * navigateAfterSave.
 */
package cn.velvatec.ui.blueprint.state_tree

import cn.velvatec.npc.network.editor.state_tree.C2SSaveStateTreeDocumentPayload
import cn.velvatec.npc.network.editor.state_tree.StateTreeBlueprintWritePayload
import cn.velvatec.state_tree.authoring.StateTreeAuthoringCodec
import cn.velvatec.tools.storage.state_tree.StateTreeSaveSession
import cn.velvatec.ui.npc.NpcBasicEditorScreen
import cn.velvatec.ui.npc.NpcBindingEditorScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.neoforged.neoforge.network.PacketDistributor

/**
 * 把状态树编辑器接入 [cn.velvatec.tools.storage.state_tree.StateTreeSaveSession] 的回调桥接：
 * 负责发送保存请求、显示状态消息以及保存后的导航。
 */
class StateTreeEditorSaveAdapter(
    private val parent: Screen?,
    private val currentTreeId: () -> String,
    private val savedTreeId: () -> String,
    private val setSavedTreeId: (String) -> Unit,
    private val displayName: () -> String,
    private val buildDocumentJson: (String) -> String,
    private val pendingBlueprintWrites: () -> List<StateTreeBlueprintWritePayload>,
    private val pendingBlueprintDeletes: () -> List<String>,
    /** 保存时随 payload 发送的 packId。 */
    private val packId: String = "default",
    private val clearPendingBlueprintChanges: () -> Unit,
    private val flushBeforeSave: () -> Unit,
    private val applyServerDocumentSnapshot: (documentJson: String, scxml: String, warnings: List<String>) -> Unit,
    private val setStatus: (message: String, success: Boolean, ttlTicks: Int) -> Unit,
    private val openParentScreen: () -> Unit,
    private val openBindingScreen: (treeId: String, displayName: String) -> Boolean,
    private val onNavigationFailed: () -> Unit,
) {
    /**
     * Remembered by the session and handed back to navigateAfterSave once a save-and-leave or a
     * plain leave finishes.
     */
    private enum class PendingNavigation { PARENT, BINDING }

    /**
     * Assigned once in init. Most public methods here delegate to it; matchesTreeId is the
     * exception and only reads the id suppliers.
     */
    private val saveSession: StateTreeSaveSession<PendingNavigation>

    /** 是否有尚未落盘的修改. */
    val dirty: Boolean get() = saveSession.dirty

    /** 下一次保存是否覆盖已存在的树；发送一次后复位. */
    private var overwriteNextSave = false

    init {
        // The arguments are positional: the id suppliers, the JSON builder, the flush hook, the
        // payload sender, a status sink that always passes ttl -1 (the screen's tick never clears
        // that), and the navigation callback.
        saveSession = StateTreeSaveSession(
            currentTreeId,
            savedTreeId,
            buildDocumentJson,
            flushBeforeSave,
            { requestId, originalTreeId, activeTreeId, documentJson, reloadRunning ->
                val blueprintChanges = pendingBlueprintWrites()
                val deletedBlueprints = pendingBlueprintDeletes()
                // The flag is read and reset in the same callback, so an overwrite applies to
                // exactly one outgoing payload. Later payloads send false unless a caller sets the
                // flag again.
                val overwrite = overwriteNextSave
                overwriteNextSave = false
                PacketDistributor.sendToServer(
                    C2SSaveStateTreeDocumentPayload(
                        requestId,
                        originalTreeId,
                        activeTreeId,
                        documentJson,
                        reloadRunning,
                        blueprintChanges,
                        deletedBlueprints,
                        overwrite,
                        packId,
                    ),
                )
            },
            { message, success -> setStatus(message, success, -1) },
            { navigateAfterSave(it) },
        )
    }

    /** 拖拽结束后保存. */
    fun saveAfterDrag() = saveSession.saveAfterDrag()

    /** 离开到父界面，不触发自动保存. */
    fun leaveToParent() = saveSession.leaveWithoutAutoSave(PendingNavigation.PARENT)

    /** 离开到绑定页，不触发自动保存. */
    fun leaveToBinding() = saveSession.leaveWithoutAutoSave(PendingNavigation.BINDING)

    /** 保存后离开到父界面；overwriteExisting 为 true 时本次保存覆盖已存在的树. */
    fun saveAndLeaveToParent(overwriteExisting: Boolean = false) {
        // OR-ing keeps an overwrite that was asked for but not yet sent. Passing false never
        // cancels a pending overwrite.
        overwriteNextSave = overwriteNextSave || overwriteExisting
        saveSession.saveAndLeave(
            PendingNavigation.PARENT,
            Component.translatable("screen.dbe_npc.state_tree_editor.status.saving_and_exiting", currentTreeId()).string,
        )
    }

    /** 保存后离开到绑定页. */
    fun saveAndLeaveToBinding(overwriteExisting: Boolean = false) {
        overwriteNextSave = overwriteNextSave || overwriteExisting
        saveSession.saveAndLeave(
            PendingNavigation.BINDING,
            Component.translatable("screen.dbe_npc.state_tree_editor.status.saving_and_exiting", currentTreeId()).string,
        )
    }

    /** 应用服务器下发的文档并标记为已保存. */
    fun applyServerDocument(documentJson: String, scxmlXml: String, warnings: List<String>) {
        // Order matters here. The editor state is replaced with the server document first, and
        // only then is the session told that the document matches the server.
        applyServerDocumentSnapshot(documentJson, scxmlXml, warnings)
        saveSession.markSavedFromServerDocument()
    }

    /**
     * 处理服务器返回的保存结果：更新保存后状态或显示错误.
     * @return 保存会话对该结果的处理结果.
     */
    fun handleSaveResult(
        requestId: Long,
        ok: Boolean,
        message: String,
        savedTreeId: String,
        documentJson: String,
        resultScxmlXml: String,
        resultWarnings: List<String>,
    ): Boolean = saveSession.finishSaveResult(
        requestId,
        ok,
        {
            // This is the first of four callbacks handed to finishSaveResult. The session decides
            // which of them run for a given reply.
            applyServerDocumentSnapshot(documentJson, resultScxmlXml, resultWarnings)
        },
        {
            // Pending blueprint drafts are cleared only on success, so a failed save keeps them
            // for the next attempt. A success message clears after 80 ticks; a failure message
            // stays until it is replaced.
            if (ok) clearPendingBlueprintChanges()
            setStatus(message, ok, if (ok) 80 else -1)
        },
        { setStatus(message, false, -1) },
        { sentTreeId ->
            val resolvedTreeId = savedTreeId.ifBlank { sentTreeId }
            registerSavedTreeInParent(resolvedTreeId, savedDisplayName(documentJson, resolvedTreeId))
        },
    )

    /**
     * Manual save entry point. overwriteExisting accumulates into the one-shot flag in the same
     * way as in the leave variants.
     */
    fun requestSave(
        statusMessage: String = Component.translatable("screen.dbe_npc.state_tree_editor.status.saving_tree", currentTreeId()).string,
        overwriteExisting: Boolean = false,
    ) {
        overwriteNextSave = overwriteNextSave || overwriteExisting
        saveSession.requestSave(statusMessage, true)
    }

    /** 标记为脏，延迟保存. */
    fun markDirtyDelayed() = saveSession.markDirtyDelayed()

    fun markDirtyImmediate(
        statusMessage: String = Component.translatable("screen.dbe_npc.state_tree_editor.status.unsaved_tree", currentTreeId()).string,
    ) {
        saveSession.markDirtyImmediate()
    }

    /** 拖拽过程中标记为脏. */
    fun markDirtyDuringDrag() = saveSession.markDirtyDuringDrag()

    /** 判断 candidate 是否为原始、已保存或当前的树 id. */
    fun matchesTreeId(candidate: String, originalTreeId: String): Boolean =
        candidate == originalTreeId || candidate == savedTreeId() || candidate == currentTreeId()

    /**
     * Invoked by the session after a leave completes. The target is the PendingNavigation passed
     * earlier to saveAndLeave or leaveWithoutAutoSave.
     */
    private fun navigateAfterSave(navigation: PendingNavigation) {
        when (navigation) {
            PendingNavigation.PARENT -> openParentScreen()
            PendingNavigation.BINDING -> openStateTreeBindingTab()
        }
    }

    private fun openStateTreeBindingTab() {
        val treeId = currentTreeId()
        // openBindingScreen returns false when no binding screen can be shown. The user then sees
        // a persistent error, and onNavigationFailed lets the owner reset its leave state.
        if (!openBindingScreen(treeId, displayName())) {
            setStatus(Component.translatable("screen.dbe_npc.state_tree_editor.status.no_return_screen").string, false, -1)
            onNavigationFailed()
        }
    }

    /**
     * This must run before setSavedTreeId. previousId is still the old saved id and decides
     * between re-registering the same id and replacing a renamed one. Example: previous "a" and
     * new "b" calls replaceAvailableStateTree("a", "b", name). Parents of any other type are left
     * alone, but the saved id still changes.
     */
    private fun registerSavedTreeInParent(treeId: String, displayName: String) {
        val previousId = savedTreeId()
        when (val screen = parent) {
            is NpcBasicEditorScreen -> {
                if (previousId == treeId) {
                    screen.registerAvailableStateTree(treeId, displayName)
                } else {
                    screen.replaceAvailableStateTree(previousId, treeId, displayName)
                }
            }
            is NpcBindingEditorScreen -> if (previousId == treeId) {
                screen.registerAvailableStateTree(treeId, displayName)
            } else {
                screen.replaceAvailableStateTree(previousId, treeId, displayName)
            }
        }
        setSavedTreeId(treeId)
    }

    /**
     * Prefers the trimmed display name decoded from the server document. If decoding throws or the
     * name is blank, the editor's current display name is used instead.
     */
    private fun savedDisplayName(documentJson: String, treeId: String): String =
        runCatching {
            StateTreeAuthoringCodec.decode(documentJson, treeId).displayName.trim()
        }.getOrNull()?.takeIf { it.isNotBlank() } ?: displayName()
}
