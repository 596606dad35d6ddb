/*
 * Opens an action's notify graph in the blueprint editor and writes edits back as drafts. open
 * loads the draft, else the official graph, else a new template. It normalizes that graph and
 * registers a session whose metadata holds the action, graph and pack ids. save, saveAndClose and
 * closeWithoutSave later look that session up by name and act only when its kind is action_notify.
 */
package cn.velvatec.action.editor.blueprint

import cn.velvatec.action.authoring.ActionEntryGraphSchema
import cn.velvatec.action.authoring.ActionNotifyGraphTemplateFactory
import cn.velvatec.action.notifications.registry.ActionEntryKind
import cn.velvatec.action.storage.ActionAssetStorage
import cn.velvatec.npc.DbeNpc
import cn.velvatec.tools.blueprint.client.BlueprintEditorClient
import cn.velvatec.tools.blueprint.client.MgmcBlueprintEditorSession
import net.minecraft.client.gui.screens.Screen

/**
 * 动作通知图（notify graph）节点图编辑会话。
 */
object ActionNotifyGraphEditorSession {
    const val KIND_ACTION_NOTIFY = "action_notify"

    private const val META_ACTION_ID = "action_id"
    private const val META_GRAPH_REF = "notify_graph_ref"
    private const val META_PACK_ID = "pack_id"

    @JvmStatic
    fun open(
        parent: Screen,
        actionId: String,
        graphRef: String,
        displayName: String,
        entryKind: ActionEntryKind = ActionEntryKind.WINDOW,
        windowTypeId: String? = null,
        storage: ActionAssetStorage = ActionAssetStorage(),
    ): Boolean {
        // Read errors throw out of open, while a missing draft or official file falls through to
        // the next source.
        val json = storage.readNotifyGraphDraft(actionId, graphRef).getOrThrow()
            ?: storage.readNotifyGraphOfficial(actionId, graphRef).getOrThrow()
            ?: ActionNotifyGraphTemplateFactory.create(actionId, graphRef, displayName, entryKind, windowTypeId)

        val normalized = ActionEntryGraphSchema.normalize(json, entryKind)
        // For example, action "wave" with graph "main" gives the session name
        // action_notify/wave/main.
        val sessionName = "action_notify/$actionId/$graphRef"

        // The pack id is kept in the metadata so that save writes to the same pack the graph was
        // read from.
        return BlueprintEditorClient.openMgmcBlueprint(
            parent = parent,
            sessionName = sessionName,
            kind = KIND_ACTION_NOTIFY,
            initialJson = normalized,
            metadata = mapOf(
                META_ACTION_ID to actionId,
                META_GRAPH_REF to graphRef,
                META_PACK_ID to storage.packId,
                "entry_kind" to entryKind.serializedName,
            ),
        )
    }

    @JvmStatic
    fun isSession(blueprintName: String): Boolean {
        val session = MgmcBlueprintEditorSession.get(blueprintName) ?: return false
        return session.kind == KIND_ACTION_NOTIFY
    }

    @JvmStatic
    @JvmOverloads
    fun save(blueprintName: String, json: String, draftOwner: ActionNotifyGraphDraftOwner? = null): Boolean {
        val session = MgmcBlueprintEditorSession.get(blueprintName) ?: return false
        if (session.kind != KIND_ACTION_NOTIFY) return false
        val actionId = session.metadata[META_ACTION_ID].orEmpty()
        val graphRef = session.metadata[META_GRAPH_REF].orEmpty()
        val packId = session.metadata[META_PACK_ID].orEmpty()
        // Missing metadata or an empty body rejects the save without touching storage.
        if (actionId.isBlank() || graphRef.isBlank() || json.isBlank()) return false

        return runCatching {
            // If no pack id was stored, the default ActionAssetStorage is used.
            val storage = if (packId.isNotBlank()) ActionAssetStorage(packId = packId) else ActionAssetStorage()
            storage.writeNotifyGraphDraft(actionId = actionId, graphRef = graphRef, json = json).getOrThrow()
            // The owner is notified only after the write succeeds. An exception it throws also
            // marks the save as failed and is logged.
            draftOwner?.onActionNotifyGraphDraftChanged(actionId, graphRef)
        }.onFailure { e ->
            DbeNpc.LOGGER.error("Action notify graph save failed action={} graph={}", actionId, graphRef, e)
        }.isSuccess
    }

    @JvmStatic
    @JvmOverloads
    fun saveAndClose(blueprintName: String, json: String, draftOwner: ActionNotifyGraphDraftOwner? = null): Boolean {
        // A failed save keeps the session registered, so the user can retry.
        if (!save(blueprintName, json, draftOwner)) return false
        MgmcBlueprintEditorSession.forget(blueprintName)
        return true
    }

    @JvmStatic
    fun closeWithoutSave(blueprintName: String): Boolean {
        // Sessions of other kinds are left registered.
        if (!isSession(blueprintName)) return false
        MgmcBlueprintEditorSession.forget(blueprintName)
        return true
    }
}
