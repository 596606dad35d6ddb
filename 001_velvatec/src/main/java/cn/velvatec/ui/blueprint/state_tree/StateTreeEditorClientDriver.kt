/*
 * Routes server-to-client state-tree results to whichever local screen can use them: the editor
 * owner found by walking back through BlueprintScreen parents, an NPC binding screen, a workspace
 * shell, or else the chat line. Open, save, operation, draft-confirmation and blueprint-open
 * results each have their own entry point. The blueprint paths also open or reload MGMC blueprint
 * screens and rewrite their session metadata, so that sub-graph screens stay tied to the right
 * tree element. The private name and parent fields of BlueprintScreen, and its loadFromNetwork
 * method, are reached by reflection; failures there yield an empty name, a null parent or a logged
 * warning rather than an exception.
 */
package cn.velvatec.ui.blueprint.state_tree

import cn.velvatec.npc.DbeNpc
import cn.velvatec.npc.network.editor.state_tree.S2CConfirmStateTreeBlueprintDraftPayload
import cn.velvatec.npc.network.editor.state_tree.S2COpenStateTreeBlueprintPayload
import cn.velvatec.npc.network.editor.state_tree.S2COpenStateTreeEditorPayload
import cn.velvatec.npc.network.editor.state_tree.S2CStateTreeOperationResultPayload
import cn.velvatec.npc.network.editor.state_tree.S2CStateTreeSaveResultPayload
import cn.velvatec.state_tree.authoring.StateTreeAuthoringCodec
import cn.velvatec.state_tree.authoring.StateTreeEditorElementKind
import cn.velvatec.tools.blueprint.client.BlueprintEditorClient
import cn.velvatec.tools.blueprint.client.MgmcBlueprintEditorEntry
import cn.velvatec.tools.blueprint.client.MgmcBlueprintEditorSession
import cn.velvatec.tools.blueprint.client.state_tree.bridge.StateTreeSubGraphBlueprintSidebar
import cn.velvatec.tools.storage.state_tree.StateTreeStorageService
import cn.velvatec.ui.npc.NpcBindingEditorScreen
import cn.velvatec.ui.workspace.DbeWorkspaceTypedShellScreen
import ltd.opens.mg.mc.client.gui.screens.BlueprintScreen
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation

/**
 * 接收服务端 state_tree 打开/保存结果。
 *
 * 这里只做"解析 + 转发"，不回包、不构造 S2C/C2S。
 */
object StateTreeEditorClientDriver {
    /**
     * 打开 state_tree 顶级编辑器本地 Screen。
     * 如果当前已经是 state_tree 编辑器，跳过本次覆盖。
     */
    fun openEditor(payload: S2COpenStateTreeEditorPayload) {
        val mc = Minecraft.getInstance()
        val current = mc.screen
        // If either editor class is already on top, the payload is ignored, so a repeated open
        // does not stack a second editor.
        if (current is StateTreeEditorScreen || current is StateTreeEditorShellScreen) return
        val parent = current
        val document = StateTreeAuthoringCodec.decode(payload.documentJson, payload.treeId)
        // The decoded StateTreeEditorScreen is not shown itself. It is handed to the shell as its
        // owner, and both get the same parent, so leaving the shell returns to the screen that was
        // current before the open.
        val legacyOwner = StateTreeEditorScreen(
            treeId = payload.treeId,
            initialDocument = document,
            initialScxml = payload.scxmlXml,
            initialWarnings = payload.warnings,
            parent = parent,
            packId = payload.packId
        )
        mc.setScreen(
            StateTreeEditorShellScreen(
                treeId = payload.treeId,
                documentJson = payload.documentJson,
                scxmlXml = payload.scxmlXml,
                warnings = payload.warnings,
                parent = parent,
                packId = payload.packId,
                owner = legacyOwner
            )
        )
    }

    /**
     * The editor is found through stateTreeEditorFrom, so a save result still reaches it while a
     * blueprint opened from it is on top. returnScreen is the screen actually on top, not the
     * editor.
     */
    fun applySaveResult(payload: S2CStateTreeSaveResultPayload) {
        val mc = Minecraft.getInstance()
        val current = mc.screen
        val currentEditor = stateTreeEditorFrom(current)
        // When the payload has a non-blank key, the message is the translated key; otherwise it is
        // the server's literal text.
        val message = translatedMessage(payload.messageKey, payload.messageArgs, payload.message)
        // handled is false when no editor is reachable or when the editor's handleSaveResult
        // returns false.
        val handled = currentEditor?.handleSaveResult(
            requestId = payload.requestId,
            ok = payload.ok,
            overwriteRequired = payload.overwriteRequired,
            message = message,
            savedTreeId = payload.treeId,
            documentJson = payload.documentJson,
            resultScxmlXml = payload.scxmlXml,
            resultWarnings = payload.warnings,
            returnScreen = current
        ) ?: false
        // Chat gets the message for failures no editor handled, and for handled failures that are
        // not an overwrite prompt; the handled overwrite case is left to the editor.
        if (!payload.ok && (!handled || !payload.overwriteRequired)) {
            mc.player?.sendSystemMessage(Component.literal(message))
        }
    }

    fun applyOperationResult(payload: S2CStateTreeOperationResultPayload) {
        val mc = Minecraft.getInstance()
        DbeNpc.LOGGER.info(
            "state_tree.operation_trace client.recv_result operation={} ok={} tree={} source={} displayName={} screen={}",
            payload.operation,
            payload.ok,
            payload.treeId,
            payload.sourceTreeId,
            payload.displayName,
            mc.screen?.javaClass?.simpleName ?: "none",
        )
        // Only successful delete or delete_package results can close an editor.
        if (payload.ok && (payload.operation == "delete" || payload.operation == "delete_package")) {
            val currentEditor = stateTreeEditorFrom(mc.screen)
            // A single delete affects only payload.treeId. A package delete uses affectedTreeIds,
            // so an editor open on any tree in the package is closed.
            val deletedTreeIds =
                if (payload.operation == "delete") setOf(payload.treeId) else payload.affectedTreeIds.toSet()
            // With no reachable editor the left side is null, which is not in the set, so nothing
            // is closed.
            if (currentEditor?.treeId in deletedTreeIds) {
                var cursor = mc.screen
                var closed = false
                // Steps through at most 8 screens, skipping BlueprintScreens via their parent, so
                // the editor underneath an opened blueprint is the one closed. Any other screen
                // type stops the walk.
                for (step in 0 until 8) {
                    when (val screen = cursor) {
                        is StateTreeEditorShellScreen -> {
                            screen.closeAfterDeletion()
                            closed = true
                            break
                        }
                        is StateTreeEditorScreen -> {
                            screen.closeAfterDeletion()
                            closed = true
                            break
                        }
                        is BlueprintScreen -> cursor = blueprintParent(screen)
                        else -> break
                    }
                }
                // When nothing was closed, for example because the chain is longer than eight
                // screens or is broken by another screen, the result falls through to the normal
                // routing below.
                if (closed) return
            }
        }
        (mc.screen as? NpcBindingEditorScreen)?.let {
            it.handleStateTreeOperationResult(
                operation = payload.operation,
                ok = payload.ok,
                treeId = payload.treeId,
                sourceTreeId = payload.sourceTreeId,
                displayName = payload.displayName,
                message = payload.message,
                affectedTreeIds = payload.affectedTreeIds,
                affectedTreeDisplayNames = payload.affectedTreeDisplayNames,
                defaultTreeIds = payload.defaultTreeIds,
            )
            return
        }
        // 当前是工作区类型外壳时，把结果交给它的 acceptPlayerStateTreeOperationResult 接收口；
        // 否则只在聊天栏输出消息。
        (mc.screen as? DbeWorkspaceTypedShellScreen)?.let {
            it.acceptPlayerStateTreeOperationResult(payload)
            return
        }
        // With neither screen on top, a blank message produces no chat output.
        if (payload.message.isNotBlank()) {
            mc.player?.sendSystemMessage(Component.literal(payload.message))
        }
    }

    fun applyBlueprintDraftConfirmation(payload: S2CConfirmStateTreeBlueprintDraftPayload) {
        val mc = Minecraft.getInstance()
        val current = mc.screen
        val currentEditor = stateTreeEditorFrom(current)
        // When no editor for this tree is reachable, only a failure that carries text reaches
        // chat; a success is dropped.
        if (currentEditor?.matchesTreeId(payload.treeId) != true) {
            if (!payload.ok && payload.message.isNotBlank()) {
                mc.player?.sendSystemMessage(Component.literal(payload.message))
            }
            return
        }
        // The editor decides whether this requestId is still the one it awaits. A rejected
        // confirmation is only logged at debug level, and neither the editor nor any screen is
        // changed.
        if (!currentEditor.acceptsBlueprintDraftConfirmation(payload.requestId)) {
            DbeNpc.LOGGER.debug(
                "state_tree.subgraph_draft stale_confirmation tree={} request={}",
                payload.treeId, payload.requestId
            )
            return
        }
        // On failure the sub-graph sidebar of the top blueprint is refreshed. Chat then shows the
        // server text, or the translated subgraph_sync error when that text is blank.
        if (!payload.ok) {
            (current as? BlueprintScreen)?.let { StateTreeSubGraphBlueprintSidebar.refresh(blueprintName(it)) }
            mc.player?.sendSystemMessage(
                if (payload.message.isBlank()) Component.translatable("screen.dbe_npc.state_tree.error.subgraph_sync")
                else Component.literal(payload.message)
            )
            return
        }
        // The editor's state is updated first; the open blueprint screens are then reloaded from
        // the same payload.
        currentEditor.applyConfirmedBlueprintDrafts(
            parentRef = payload.parentRef,
            parentJson = payload.parentJson,
            childWrites = payload.blueprintWrites,
            childRenames = payload.blueprintRenames,
            message = payload.message
        )
        applyBlueprintDraftToOpenScreen(current, currentEditor, payload)
    }

    fun openBlueprint(payload: S2COpenStateTreeBlueprintPayload) {
        val mc = Minecraft.getInstance()
        val current = mc.screen
        // The payload is dropped when there is no editor owner, or when the owner returns no
        // pending open request for this requestId and tree.
        val currentEditor = stateTreeEditorFrom(current) ?: return
        val openRequest = currentEditor.consumeBlueprintOpenResult(payload.requestId, payload.treeId) ?: return
        // Round-trip milliseconds are the nanoseconds since the request started, divided by
        // 1_000_000; for example, 250_000_000 ns logs as 250.
        DbeNpc.LOGGER.info(
            "[StateTreeBlueprintOpen] request={} phase=client_response roundTripMs={} ok={} screen={} documentChanged={} blueprint={} jsonChars={}",
            payload.requestId,
            (System.nanoTime() - openRequest.startedAtNanos) / 1_000_000,
            payload.ok,
            current?.javaClass?.simpleName ?: "none",
            payload.documentChanged,
            payload.blueprintName,
            payload.blueprintJson.length,
        )
        if (!payload.ok) {
            mc.player?.sendSystemMessage(Component.literal(payload.message))
            return
        }
        // When the server reports a changed document, the editor must merge the new binding. If
        // the merge fails, no blueprint opens and a target_changed error goes to chat.
        if (
            payload.documentChanged &&
            !currentEditor.mergeBlueprintOpenBinding(openRequest, payload.documentJson)
        ) {
            mc.player?.sendSystemMessage(Component.translatable("screen.dbe_npc.state_tree.error.target_changed"))
            return
        }
        // owner is null when the editor belongs to another tree. In that case the server JSON is
        // used, no variable directory is published and state_ids is empty.
        val owner = currentEditor.takeIf { it.matchesTreeId(payload.treeId) }
        // A pending local draft for the same ref takes priority over the server's blueprint JSON.
        val initialJson = owner?.pendingBlueprintDraft(payload.blueprintRef) ?: payload.blueprintJson
        val inheritedSubGraphEventMetadata =
            inheritedSubGraphEventMetadata(current, payload.treeId, payload.blueprintRef)
        // Event values inherited from the parent blueprint session win over the payload's values.
        // Member ports from the payload are newline-joined to match the session's string form.
        val eventName = inheritedSubGraphEventMetadata["state_tree_event_name"] ?: payload.eventName
        val eventMemberPorts = inheritedSubGraphEventMetadata["state_tree_event_member_ports"]
            ?: payload.eventMemberPorts.joinToString("\n")
        val currentStateId = currentStateId(payload.treeId, payload.blueprintRef)
        owner?.publishVariableDirectory(payload.treeId, currentStateId)
        // The metadata maps are joined with +, so later keys replace earlier ones. For a ref that
        // generates a TRANSITION, current_state_id first holds the sub-graph owner id or empty,
        // then stateTreeBlueprintOwnership replaces it with the transition id; animation
        // navigation keys override both. If the open returns false, the || only serves to send the
        // chat notice naming the blueprint.
        BlueprintEditorClient.openMgmcBlueprint(
            parent = current,
            blueprintName = payload.blueprintName,
            editorKind = "state_tree",
            initialJson = initialJson,
            metadata = mapOf(
                "tree_id" to payload.treeId,
                "state_tree_ref" to payload.blueprintRef,
                "current_state_id" to currentStateId,
                "state_ids" to (owner?.stateIdsForBlueprintPicker().orEmpty()).joinToString("\n"),
                "display_name" to payload.blueprintDisplayName.ifBlank { "蓝图" },
                "warnings" to payload.blueprintWarnings.joinToString("\n"),
                "state_tree_event_name" to eventName,
                "state_tree_event_member_ports" to eventMemberPorts,
                "state_tree_open_request_id" to payload.requestId.toString()
            ) + stateTreeBlueprintOwnership(payload.treeId, payload.blueprintRef) +
                (currentEditor.animationGraphNavigationMetadata() ?: emptyMap()),
        ) || mc.player?.sendSystemMessage(Component.literal("MGMC blueprint editor is not available: ${payload.blueprintName}")) != null
    }

    /**
     * The message args are spread as translation arguments. A blank key falls back to the literal
     * text.
     */
    private fun translatedMessage(key: String, args: List<String>, fallback: String): String =
        if (key.isBlank()) fallback else Component.translatable(key, *args.toTypedArray()).string

    /**
     * Returns empty when either id fails to parse. A ref that yields a non-blank generated STATE
     * id returns that id; otherwise it returns the owner id of a generated sub-graph reference, or
     * empty if the ref is neither.
     */
    private fun currentStateId(treeId: String, blueprintRef: String): String {
        val tree = ResourceLocation.tryParse(treeId) ?: return ""
        val ref = ResourceLocation.tryParse(blueprintRef) ?: return ""
        StateTreeStorageService.generatedElementIdFromRef(ref, tree, StateTreeEditorElementKind.STATE)
            ?.takeIf { it.isNotBlank() }
            ?.let { return it }
        return StateTreeStorageService.generatedSubGraphReferenceFromRef(ref, tree)?.owner?.ownerId.orEmpty()
    }

    /**
     * Tries STATE, then TRANSITION, then a generated sub-graph reference, and the first match
     * decides the owner kind. Only the sub-graph case adds state_tree_subgraph_id. An unparsable
     * id or an unmatched ref gives an empty map.
     */
    private fun stateTreeBlueprintOwnership(treeId: String, blueprintRef: String): Map<String, String> {
        val tree = ResourceLocation.tryParse(treeId) ?: return emptyMap()
        val ref = ResourceLocation.tryParse(blueprintRef) ?: return emptyMap()
        StateTreeStorageService.generatedElementIdFromRef(ref, tree, StateTreeEditorElementKind.STATE)
            ?.takeIf { it.isNotBlank() }
            ?.let {
                return mapOf(
                    "state_tree_owner_kind" to StateTreeEditorElementKind.STATE.name,
                    "current_state_id" to it,
                )
            }
        StateTreeStorageService.generatedElementIdFromRef(ref, tree, StateTreeEditorElementKind.TRANSITION)
            ?.takeIf { it.isNotBlank() }
            ?.let {
                return mapOf(
                    "state_tree_owner_kind" to StateTreeEditorElementKind.TRANSITION.name,
                    "current_state_id" to it,
                )
            }
        val generated = StateTreeStorageService.generatedSubGraphReferenceFromRef(ref, tree) ?: return emptyMap()
        // Owner type ids are compared in lowercase. Only "transition" maps to TRANSITION; every
        // other type is treated as STATE.
        val kind = when (generated.owner.ownerType.id.lowercase()) {
            "transition" -> StateTreeEditorElementKind.TRANSITION
            else -> StateTreeEditorElementKind.STATE
        }
        return mapOf(
            "state_tree_owner_kind" to kind.name,
            "current_state_id" to generated.owner.ownerId,
            "state_tree_subgraph_id" to generated.subGraphId,
        )
    }

    /**
     * Only refs that resolve to a generated sub-graph inherit anything. The event name and member
     * ports are read from the state_tree session of the blueprint on top, which is the screen the
     * sub-graph is opened from. Blank values are left out, so the caller falls back to the
     * payload.
     */
    private fun inheritedSubGraphEventMetadata(
        current: Screen?,
        treeId: String,
        blueprintRef: String,
    ): Map<String, String> {
        val tree = ResourceLocation.tryParse(treeId) ?: return emptyMap()
        val ref = ResourceLocation.tryParse(blueprintRef) ?: return emptyMap()
        if (StateTreeStorageService.generatedSubGraphReferenceFromRef(ref, tree) == null) return emptyMap()
        val parentSession = stateTreeMgmcSessionFrom(current) ?: return emptyMap()
        val eventName = parentSession.metadata["state_tree_event_name"].orEmpty()
        val eventMemberPorts = parentSession.metadata["state_tree_event_member_ports"].orEmpty()
        return buildMap {
            if (eventName.isNotBlank()) put("state_tree_event_name", eventName)
            if (eventMemberPorts.isNotBlank()) put("state_tree_event_member_ports", eventMemberPorts)
        }
    }

    /**
     * Looks up the session by the screen's reflected name and keeps it only if its kind is
     * state_tree. A non-blueprint screen yields null.
     */
    private fun stateTreeMgmcSessionFrom(screen: Screen?) =
        (screen as? BlueprintScreen)
            ?.let(::blueprintName)
            ?.let(MgmcBlueprintEditorSession::get)
            ?.takeIf { it.kind == "state_tree" }

    /**
     * Chooses by the ref stored in the top blueprint's session. The parent ref reloads the parent
     * JSON and opens the confirmed sub-graph on top. The active or previous active ref retargets
     * the session, then reloads the active JSON and the parent underneath. Any other ref reloads
     * the first child write with that ref, if there is one.
     */
    private fun applyBlueprintDraftToOpenScreen(
        screen: Screen?,
        currentEditor: StateTreeEditorOwner,
        payload: S2CConfirmStateTreeBlueprintDraftPayload
    ) {
        val blueprintScreen = screen as? BlueprintScreen ?: return
        val currentName = blueprintName(blueprintScreen)
        val session = MgmcBlueprintEditorSession.get(currentName)
            ?.takeIf { it.kind == "state_tree" } ?: return
        val currentRef = session.metadata["state_tree_ref"].orEmpty()
        if (currentRef == payload.parentRef) {
            loadBlueprintScreen(blueprintScreen, payload.parentJson)
            openConfirmedSubGraph(blueprintScreen, currentEditor, session, payload)
            return
        }
        if (
            currentRef == payload.activeBlueprintRef ||
            currentRef == payload.previousActiveBlueprintRef
        ) {
            updateActiveSubGraphSession(currentName, session, payload)
            loadBlueprintScreen(blueprintScreen, payload.activeBlueprintJson)
            loadParentBlueprintIfOpen(blueprintScreen, payload)
            return
        }
        payload.blueprintWrites.firstOrNull { it.ref == currentRef }?.let {
            loadBlueprintScreen(blueprintScreen, it.json)
        }
    }

    private fun openConfirmedSubGraph(
        parentBlueprint: BlueprintScreen,
        currentEditor: StateTreeEditorOwner,
        parentSession: MgmcBlueprintEditorEntry,
        payload: S2CConfirmStateTreeBlueprintDraftPayload
    ) {
        // Both an active ref and active JSON are required; otherwise only the parent reload done
        // by the caller takes effect.
        if (payload.activeBlueprintRef.isBlank() || payload.activeBlueprintJson.isBlank()) return
        val blueprintName = flatStateTreeBlueprintName(payload.activeBlueprintRef)
        if (blueprintName.isBlank()) return
        // The owner kind falls back from the payload to the parent session and then to STATE. The
        // owner id falls back from the payload to the parent's current_state_id.
        val ownerKind = payload.activeOwnerKind.ifBlank {
            parentSession.metadata["state_tree_owner_kind"].orEmpty().ifBlank { StateTreeEditorElementKind.STATE.name }
        }
        val currentStateId = payload.activeOwnerId.ifBlank { parentSession.metadata["current_state_id"].orEmpty() }
        // Event name and member ports are copied from the parent session as they are, even when
        // empty, unlike in openBlueprint.
        val metadata = linkedMapOf(
            "tree_id" to payload.treeId,
            "state_tree_ref" to payload.activeBlueprintRef,
            "current_state_id" to currentStateId,
            "state_ids" to currentEditor.stateIdsForBlueprintPicker().joinToString("\n"),
            "display_name" to payload.activeBlueprintDisplayName.ifBlank {
                // The display name falls back to the sub-graph id, and then to the literal label.
                payload.activeSubGraphId.ifBlank { "子图" }
            },
            "state_tree_subgraph_id" to payload.activeSubGraphId,
            "state_tree_subgraph_node_id" to payload.activeParentNodeId,
            "state_tree_owner_kind" to ownerKind,
            "state_tree_subgraph_owner_kind" to ownerKind,
            "state_tree_subgraph_owner" to currentStateId,
            "state_tree_event_name" to parentSession.metadata["state_tree_event_name"].orEmpty(),
            "state_tree_event_member_ports" to parentSession.metadata["state_tree_event_member_ports"].orEmpty(),
        ) + currentEditor.animationGraphNavigationMetadata()
        // When the open fails, chat shows the translated subgraph_open error with the sub-graph
        // id.
        if (!BlueprintEditorClient.openMgmcBlueprint(
                parent = parentBlueprint,
                blueprintName = blueprintName,
                editorKind = "state_tree",
                initialJson = payload.activeBlueprintJson,
                metadata = metadata
            )
        ) {
            Minecraft.getInstance().player?.sendSystemMessage(
                Component.translatable("screen.dbe_npc.state_tree.error.subgraph_open", payload.activeSubGraphId)
            )
        }
    }

    /**
     * Copies the session metadata and overwrites only the fields the payload supplies as
     * non-blank. The result is stored under the current screen name and, when the active ref maps
     * to a flat generated name, also under that name, so both lookups find the same metadata.
     */
    private fun updateActiveSubGraphSession(
        blueprintName: String,
        session: MgmcBlueprintEditorEntry,
        payload: S2CConfirmStateTreeBlueprintDraftPayload
    ) {
        // A blank active ref leaves the session untouched and refreshes no sidebar.
        if (payload.activeBlueprintRef.isBlank()) return
        val metadata = session.metadata.toMutableMap()
        metadata["state_tree_ref"] = payload.activeBlueprintRef
        if (payload.activeBlueprintDisplayName.isNotBlank()) {
            metadata["display_name"] = payload.activeBlueprintDisplayName
        }
        if (payload.activeSubGraphId.isNotBlank()) {
            metadata["state_tree_subgraph_id"] = payload.activeSubGraphId
        }
        if (payload.activeOwnerKind.isNotBlank()) {
            metadata["state_tree_owner_kind"] = payload.activeOwnerKind
            metadata["state_tree_subgraph_owner_kind"] = payload.activeOwnerKind
        }
        if (payload.activeOwnerId.isNotBlank()) {
            metadata["current_state_id"] = payload.activeOwnerId
            metadata["state_tree_subgraph_owner"] = payload.activeOwnerId
        }
        if (payload.activeParentNodeId.isNotBlank()) {
            metadata["state_tree_subgraph_node_id"] = payload.activeParentNodeId
        }
        MgmcBlueprintEditorSession.remember(blueprintName, session.kind, metadata)
        flatStateTreeBlueprintName(payload.activeBlueprintRef)
            .takeIf { it.isNotBlank() }
            ?.let {
                MgmcBlueprintEditorSession.remember(it, session.kind, metadata)
                StateTreeSubGraphBlueprintSidebar.refresh(it)
            }
        StateTreeSubGraphBlueprintSidebar.refresh(blueprintName)
    }

    private fun loadParentBlueprintIfOpen(
        screen: BlueprintScreen,
        payload: S2CConfirmStateTreeBlueprintDraftPayload
    ) {
        // Only a parent that is a state_tree blueprint whose ref equals parentRef is reloaded. A
        // blueprint of another element underneath is left unchanged.
        val parent = blueprintParent(screen) as? BlueprintScreen ?: return
        val parentSession = stateTreeMgmcSessionFrom(parent) ?: return
        if (parentSession.metadata["state_tree_ref"].orEmpty() == payload.parentRef) {
            loadBlueprintScreen(parent, payload.parentJson)
        }
    }

    /**
     * Any reflection failure, or a field value that is not a String, gives an empty name.
     */
    private fun blueprintName(screen: BlueprintScreen): String =
        runCatching {
            BlueprintScreen::class.java.getDeclaredField("blueprintName")
                .apply { isAccessible = true }
                .get(screen) as? String
        }.getOrNull().orEmpty()

    /**
     * Walks up to 8 screens through BlueprintScreen parents and returns the first
     * StateTreeEditorOwner, or a shell's owner. Any other screen, a null parent, or a chain longer
     * than eight gives null.
     */
    private fun stateTreeEditorFrom(screen: Screen?): StateTreeEditorOwner? {
        var cursor = screen
        repeat(8) {
            when (val current = cursor) {
                is StateTreeEditorOwner -> return current
                is StateTreeEditorShellScreen -> return current.editorOwner()
                is BlueprintScreen -> cursor = blueprintParent(current)
                else -> return null
            }
        }
        return null
    }

    /**
     * Returns null when the field cannot be read or does not hold a Screen.
     */
    private fun blueprintParent(screen: BlueprintScreen): Screen? =
        runCatching {
            BlueprintScreen::class.java.getDeclaredField("parent")
                .apply { isAccessible = true }
                .get(screen) as? Screen
        }.getOrNull()

    private fun loadBlueprintScreen(screen: BlueprintScreen, json: String) {
        // Blank JSON is skipped. loadFromNetwork is invoked with -1L as its second argument, and
        // any failure, whether the method is not found or it throws, is logged with the blueprint
        // name instead of propagating.
        if (json.isBlank()) return
        runCatching {
            BlueprintScreen::class.java
                .getMethod("loadFromNetwork", String::class.java, Long::class.javaPrimitiveType)
                .invoke(screen, json, -1L)
        }.onFailure {
            DbeNpc.LOGGER.warn("state_tree.subgraph_draft load_blueprint_failed blueprint={}", blueprintName(screen), it)
        }
    }

    private fun flatStateTreeBlueprintName(refText: String): String {
        // The text is trimmed before parsing. An unparsable ref gives empty, which callers treat
        // as having no blueprint name.
        val ref = ResourceLocation.tryParse(refText.trim()) ?: return ""
        return StateTreeStorageService.flatGeneratedName(ref)
    }
}
