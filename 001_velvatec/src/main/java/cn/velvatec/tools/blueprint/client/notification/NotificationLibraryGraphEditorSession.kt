/*
 * Opens a notification or function asset's graph in the blueprint editor, saves the edited graph,
 * and decides how the editor closes. open loads the draft entry, or the official one if there is
 * no draft, and seeds the editor with the stored graph JSON or a template. It registers the
 * session with the notification id in its metadata. save and requestClose read that id back
 * through requireNotificationId, so they only work while the session opened here is still
 * registered. A session is forgotten only on a direct exit or after a save or discard succeeds.
 */
package cn.velvatec.tools.blueprint.client.notification

import cn.velvatec.action.notifications.asset.NotificationLibraryEntry
import cn.velvatec.action.notifications.authoring.NotificationLibraryGraphTemplateFactory
import cn.velvatec.action.notifications.registry.ActionEntryKind
import cn.velvatec.action.notifications.window.ActionWindowTypeRegistry
import cn.velvatec.npc.DbeNpc
import cn.velvatec.tools.blueprint.client.BlueprintEditorClient
import cn.velvatec.tools.blueprint.client.MgmcBlueprintEditorEntry
import cn.velvatec.tools.blueprint.client.MgmcBlueprintEditorSession
import cn.velvatec.tools.storage.notification.NotificationLibraryStorage
import cn.velvatec.ui.blueprint.notification.NotificationLibraryGraphUnsavedScreen
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

/**
 * 通知与功能资产图编辑 session 管理，保持纯 Minecraft Screen 入口，不直接依赖 MGMC Activity。
 */
object NotificationLibraryGraphEditorSession {
    /**
     * Session kind tag. It prefixes the blueprint key built in open, and isSession and
     * requireNotificationId compare session kinds against it.
     */
    const val KIND_NOTIFICATION_LIBRARY = "notification_library"
    /**
     * Metadata key under which open stores the id that save and requestClose read back.
     */
    private const val META_NOTIFICATION_ID = "notification_id"

    @JvmStatic
    fun open(
        parent: Screen,
        notificationId: String,
        displayName: String,
        storage: NotificationLibraryStorage = NotificationLibraryStorage(),
    ): Boolean {
        // A draft wins over the official copy. A storage failure throws out of open, while an
        // entry missing from both returns false.
        val entry = storage.readDraft(notificationId).getOrThrow()
            ?: storage.readOfficial(notificationId).getOrThrow()
            ?: return false
        // Marker entries can always use the graph editor; other kinds need their window type to
        // support notify graphs.
        val supportsGraph = entry.asset.kind == ActionEntryKind.MARKER ||
            ActionWindowTypeRegistry.standard().supportsNotifyGraph(entry.asset.typeId)
        if (!supportsGraph) {
            return false
        }
        // Without stored graph JSON, the editor starts from a template built from the id, display
        // name and kind.
        val initialJson = entry.graphJson ?: NotificationLibraryGraphTemplateFactory.create(
            notificationId,
            displayName,
            entry.asset.kind,
        )
        // For example, id "welcome" gives the key "notification_library/welcome", which later
        // calls pass back as blueprintName.
        val key = "$KIND_NOTIFICATION_LIBRARY/$notificationId"
        return BlueprintEditorClient.openMgmcBlueprint(
            parent = parent,
            blueprintName = key,
            editorKind = KIND_NOTIFICATION_LIBRARY,
            initialJson = initialJson,
            metadata = mapOf(
                META_NOTIFICATION_ID to notificationId,
                "entry_kind" to entry.asset.kind.serializedName,
            ),
        )
    }

    @JvmStatic
    fun isSession(blueprintName: String): Boolean =
        MgmcBlueprintEditorSession.get(blueprintName)?.kind == KIND_NOTIFICATION_LIBRARY

    /**
     * Saving takes two steps: write the graph as a draft, then commit it. A missing session or a
     * failed step is logged and returns false instead of throwing.
     */
    @JvmStatic
    fun save(blueprintName: String, json: String): Boolean = runCatching {
        val notificationId = requireNotificationId(blueprintName)
        val storage = NotificationLibraryStorage()
        val drafted = storage.writeGraphDraft(notificationId, json).getOrThrow()
        require(drafted.ok) { notificationSessionText("draft_save_failed") }
        val committed = storage.commit(notificationId)
        require(committed.ok) { notificationSessionText("save_failed") }
    }.onFailure {
        DbeNpc.LOGGER.error("Notification library graph save failed", it)
    }.isSuccess

    /**
     * Returns false when the session is not this kind or there is no parent, so the caller handles
     * the close itself. Returns true once it has switched screens.
     */
    @JvmStatic
    fun requestClose(
        editorScreen: Screen,
        parent: Screen?,
        blueprintName: String,
        json: String,
        dirty: Boolean,
    ): Boolean {
        if (!isSession(blueprintName) || parent == null) {
            return false
        }
        val notificationId = runCatching { requireNotificationId(blueprintName) }.getOrElse { return false }
        val storage = NotificationLibraryStorage()
        // A failed draft read counts as no draft.
        val hasDraft = storage.readDraft(notificationId).getOrNull() != null
        if (!dirty && !hasDraft) {
            MgmcBlueprintEditorSession.forget(blueprintName)
            Minecraft.getInstance().setScreen(parent)
            return true
        }
        Minecraft.getInstance().setScreen(NotificationLibraryGraphUnsavedScreen(
            editorScreen = editorScreen,
            returnScreen = parent,
            saveAndClose = {
                val saved = if (dirty) save(blueprintName, json) else storage.commit(notificationId).ok
                if (saved) {
                    // On failure the session is kept, so the user can retry from the
                    // unsaved-changes screen.
                    MgmcBlueprintEditorSession.forget(blueprintName)
                }
                saved
            },
            discardAndClose = {
                val discarded = discardDraftIfPresent(storage, notificationId)
                if (discarded) {
                    MgmcBlueprintEditorSession.forget(blueprintName)
                }
                discarded
            },
        ))
        return true
    }

    /**
     * Succeeds when no draft exists or the maintenance discard reports ok. A failed read gives
     * false, so the caller keeps the session.
     */
    internal fun discardDraftIfPresent(
        storage: NotificationLibraryStorage,
        notificationId: String,
    ): Boolean = storage.readDraft(notificationId).fold(
        onSuccess = { draft -> draft == null || storage.discardDraftForMaintenance(notificationId).ok },
        onFailure = { false },
    )

    /**
     * Throws IllegalArgumentException with a translated message when the session is absent, has
     * the wrong kind, or lacks an id. Callers wrap this in runCatching.
     */
    private fun requireNotificationId(blueprintName: String): String {
        val entry = MgmcBlueprintEditorSession.get(blueprintName)
            ?: throw IllegalArgumentException(notificationSessionText("session_missing"))
        require(entry.kind == KIND_NOTIFICATION_LIBRARY) {
            notificationSessionText("session_type_invalid")
        }
        // Missing metadata becomes an empty string and then fails the blank check.
        return entry.metadata[META_NOTIFICATION_ID].orEmpty().also {
            require(it.isNotBlank()) { notificationSessionText("identity_missing") }
        }
    }
}

/**
 * Resolves the key under "screen.dbe_npc.notification_library.session." to text in the client's
 * current language each time it is called.
 */
private fun notificationSessionText(key: String): String =
    Component.translatable("screen.dbe_npc.notification_library.session.$key").string
