/*
 * Bridges action notify graphs and the MGMC blueprint editor. open loads a draft, falls back to
 * the official graph and then to a generated template, and normalizes the result. It then opens an
 * editor session whose metadata records the action id, graph ref, pack id and entry kind. save
 * reads that metadata back and writes the edited JSON as a draft into the matching pack.
 * saveAndClose and closeWithoutSave forget the session, so later saves under that name return
 * false.
 */
package cn.velvatec.action.editor.blueprint

import cn.velvatec.action.authoring.ActionEntryGraphSchema
import cn.velvatec.action.authoring.ActionNotifyGraphTemplateFactory
import cn.velvatec.action.authoring.AttackWindowParameters
import cn.velvatec.action.notifications.registry.ActionEntryKind
import cn.velvatec.action.storage.ActionAssetStorage
import cn.velvatec.npc.DbeNpc
import cn.velvatec.tools.blueprint.client.BlueprintEditorClient
import cn.velvatec.tools.blueprint.client.MgmcBlueprintEditorSession
import net.minecraft.client.gui.screens.Screen

/**
 * Opens, saves and closes action_notify MGMC blueprint sessions.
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
        windowFields: Map<String, Any> = emptyMap(),
    ): Boolean {
        // The draft wins over the official graph. A failed read throws out of open instead of
        // falling through to the template.
        val draft = storage.readNotifyGraphDraft(actionId, graphRef).getOrThrow()
            ?: storage.readNotifyGraphOfficial(actionId, graphRef).getOrThrow()
            ?: ActionNotifyGraphTemplateFactory.create(actionId, graphRef, displayName, entryKind, windowTypeId)
        val normalized = ActionEntryGraphSchema.normalize(draft, entryKind)
        // Only attack windows get windowFields written into the JSON. For every other window type
        // the map is ignored.
        val initialJson = if (windowTypeId == "dbe:attack_window") {
            AttackWindowParameters.write(normalized, windowFields)
        } else {
            normalized
        }
        // The blueprint name has the form action_notify/actionId/graphRef.
        return BlueprintEditorClient.openMgmcBlueprint(
            parent,
            "action_notify/$actionId/$graphRef",
            KIND_ACTION_NOTIFY,
            initialJson,
            mapOf(
                META_ACTION_ID to actionId,
                META_GRAPH_REF to graphRef,
                META_PACK_ID to storage.packId,
                "entry_kind" to entryKind.serializedName,
            ),
        )
    }

    @JvmStatic
    fun isSession(blueprintName: String): Boolean =
        MgmcBlueprintEditorSession.get(blueprintName)?.kind == KIND_ACTION_NOTIFY

    @JvmStatic
    @JvmOverloads
    fun save(
        blueprintName: String,
        json: String,
        draftOwner: ActionNotifyGraphDraftOwner? = null,
    ): Boolean {
        val session = MgmcBlueprintEditorSession.get(blueprintName) ?: return false
        if (session.kind != KIND_ACTION_NOTIFY) return false
        // Missing metadata becomes an empty string, so the blank check below rejects the save.
        val actionId = session.metadata[META_ACTION_ID] ?: ""
        val graphRef = session.metadata[META_GRAPH_REF] ?: ""
        val packId = session.metadata[META_PACK_ID] ?: ""
        if (actionId.isBlank() || graphRef.isBlank() || json.isBlank()) return false
        // Creating storage, writing the draft and calling the owner callback all run inside
        // runCatching. Any exception is logged and turns into false. The owner is notified only
        // after the write succeeds.
        val saved = runCatching {
            // A blank pack id falls back to the default storage constructor.
            val storage = if (packId.isBlank()) ActionAssetStorage() else ActionAssetStorage(packId)
            storage.writeNotifyGraphDraft(actionId, graphRef, json).getOrThrow()
            draftOwner?.onActionNotifyGraphDraftChanged(actionId, graphRef)
        }.onFailure { throwable ->
            DbeNpc.LOGGER.error("Action notify graph save failed action={} graph={}", actionId, graphRef, throwable)
        }.isSuccess
        return saved
    }

    @JvmStatic
    @JvmOverloads
    fun saveAndClose(
        blueprintName: String,
        json: String,
        draftOwner: ActionNotifyGraphDraftOwner? = null,
    ): Boolean {
        // A failed save leaves the session registered.
        if (!save(blueprintName, json, draftOwner)) return false
        MgmcBlueprintEditorSession.forget(blueprintName)
        return true
    }

    @JvmStatic
    fun closeWithoutSave(blueprintName: String): Boolean {
        // For names that are not action_notify sessions, this returns false and forgets nothing.
        if (!isSession(blueprintName)) return false
        MgmcBlueprintEditorSession.forget(blueprintName)
        return true
    }
}
