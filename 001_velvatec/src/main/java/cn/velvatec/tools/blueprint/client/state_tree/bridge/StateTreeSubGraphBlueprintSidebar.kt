/*
 * Keeps per-blueprint drafts behind a sidebar view that edits one of two things: a state tree
 * subgraph's id and display name, or a state's stable and state variable lists. createTypedUi
 * builds an owner object whose callbacks the view calls. Each callback looks up the current
 * session again and fetches or reloads the draft, so typed edits stay in the draft until an apply
 * step hands them to the caller's handlers. Drafts and views live in two maps under the same
 * normalized blueprint key. refresh blanks a draft so its next access reloads it, and forget drops
 * both entries.
 */
package cn.velvatec.tools.blueprint.client.state_tree.bridge

import cn.velvatec.state_tree.authoring.StateTreeEditorVariable
import cn.velvatec.tools.blueprint.client.MgmcBlueprintEditorSession
import cn.velvatec.tools.blueprint.subgraph.navigation.BlueprintSubGraphNavigationKeys
import cn.velvatec.ui.blueprint.state_tree.StateTreeBlueprintSidecarMode
import cn.velvatec.ui.blueprint.state_tree.StateTreeBlueprintSidecarOwner
import cn.velvatec.ui.blueprint.state_tree.StateTreeBlueprintSidecarSnapshot
import cn.velvatec.ui.blueprint.state_tree.StateTreeBlueprintSidecarView
import cn.velvatec.ui.blueprint.state_tree.StateTreeBlueprintVariableRow
import cn.velvatec.ui.blueprint.state_tree.StateTreeEditorScreen

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI

import ltd.opens.mg.mc.client.gui.blueprint.BlueprintState

import net.minecraft.client.Minecraft
import net.minecraft.network.chat.Component

object StateTreeSubGraphBlueprintSidebar {
    /**
     * One mutable draft per blueprint, shared by both modes. identityKey decides whether the draft
     * still matches the open session. The committed lists hold copies of the variables last loaded
     * or applied.
     */
    private data class Draft(
        var identityKey: String = "",
        var sessionKey: String = "",
        var subGraphId: String = "",
        var displayName: String = "",
        var variablesExpanded: Boolean = true,
        var variablesLoaded: Boolean = false,
        var stateId: String = "",
        val stableVariables: MutableList<StateTreeEditorVariable> = mutableListOf(),
        val stateVariables: MutableList<StateTreeEditorVariable> = mutableListOf(),
        val committedStableVariables: MutableList<StateTreeEditorVariable> = mutableListOf(),
        val committedStateVariables: MutableList<StateTreeEditorVariable> = mutableListOf(),
    )

    /**
     * Gets the trimmed id and the resolved display name; returning true makes the draft adopt both
     * values.
     */
    fun interface ApplyHandler {
        fun apply(subGraphId: String, displayName: String): Boolean
    }

    /**
     * Returning false makes applyVariables send an error message and leave the draft lists exactly
     * as typed.
     */
    fun interface VariableApplyHandler {
        fun apply(
            stateId: String,
            stableVariables: List<StateTreeEditorVariable>,
            stateVariables: List<StateTreeEditorVariable>,
        ): Boolean
    }

    private val mc: Minecraft
        get() = Minecraft.getInstance()

    /**
     * Entries are created lazily by draftFor or variableDraftFor and stay until forget removes
     * them.
     */
    private val drafts = LinkedHashMap<String, Draft>()
    /**
     * Filled by createTypedUi and read by the forwarding methods, which return false or 0 when no
     * view is registered.
     */
    private val typedViews = LinkedHashMap<String, StateTreeBlueprintSidecarView>()

    @JvmStatic
    fun createTypedUi(
        state: BlueprintState,
        blueprintName: String,
        stateTreeEditor: StateTreeEditorScreen?,
        applyHandler: ApplyHandler,
        variableApplyHandler: VariableApplyHandler,
    ): ModularUI? {
        val key = key(blueprintName)
        // Without a state tree session there is no sidebar, so any stale view is dropped and the
        // forwarding methods fall back to their defaults.
        if (StateTreeSubGraphEditorSession.stateTreeSession(blueprintName) == null) {
            typedViews.remove(key)
            return null
        }
        // The callbacks capture blueprintName, state, the editor and both handlers, but they
        // resolve the session on every call, so a switch of state or subgraph is picked up on the
        // next call.
        val owner = object : StateTreeBlueprintSidecarOwner {
            override fun snapshot(): StateTreeBlueprintSidecarSnapshot {
                val variableSession = variableSession(blueprintName)
                // Variables mode takes priority over subgraph mode, and it needs both a state
                // variable session and an editor to load rows from.
                if (variableSession != null && stateTreeEditor != null) {
                    val draft = variableDraftFor(blueprintName, stateTreeEditor, variableSession)
                    return StateTreeBlueprintSidecarSnapshot(
                        mode = StateTreeBlueprintSidecarMode.VARIABLES,
                        identity = draft.identityKey,
                        variablesExpanded = draft.variablesExpanded,
                        stableVariables = draft.stableVariables.map {
                            StateTreeBlueprintVariableRow(it.name, it.expr)
                        },
                        stateVariables = draft.stateVariables.map {
                            StateTreeBlueprintVariableRow(it.name, it.expr)
                        },
                        dirty = state.isDirty,
                    )
                }
                // NONE is returned when neither a variable session nor a subgraph session exists.
                val session = subGraphSession(blueprintName) ?: return StateTreeBlueprintSidecarSnapshot(
                    mode = StateTreeBlueprintSidecarMode.NONE,
                )
                val draft = draftFor(blueprintName, session.metadata)
                return StateTreeBlueprintSidecarSnapshot(
                    mode = StateTreeBlueprintSidecarMode.SUBGRAPH,
                    identity = draft.identityKey,
                    subGraphId = draft.subGraphId,
                    displayName = draft.displayName,
                    dirty = state.isDirty,
                )
            }

            override fun setSubGraphId(value: String) {
                val session = subGraphSession(blueprintName) ?: return
                draftFor(blueprintName, session.metadata).subGraphId = value
            }

            override fun setDisplayName(value: String) {
                val session = subGraphSession(blueprintName) ?: return
                draftFor(blueprintName, session.metadata).displayName = value
            }

            override fun applySubGraph() {
                val session = subGraphSession(blueprintName) ?: return
                applyDraft(draftFor(blueprintName, session.metadata), applyHandler)
            }

            // name chooses whether the row's name or its expr is written, and an index out of
            // range is ignored. The edit is not applied until a commit or a removal.
            override fun setVariable(stable: Boolean, index: Int, name: Boolean, value: String) {
                val session = variableSession(blueprintName) ?: return
                val editor = stateTreeEditor ?: return
                val draft = variableDraftFor(blueprintName, editor, session)
                val row = (if (stable) draft.stableVariables else draft.stateVariables).getOrNull(index) ?: return
                if (name) row.name = value else row.expr = value
            }

            override fun addVariable(stable: Boolean, afterIndex: Int) {
                val session = variableSession(blueprintName) ?: return
                val editor = stateTreeEditor ?: return
                val draft = variableDraftFor(blueprintName, editor, session)
                val list = if (stable) draft.stableVariables else draft.stateVariables
                // With three rows, afterIndex 1 inserts at position 2, while afterIndex -1 or 5
                // appends at position 3.
                val insert = if (afterIndex in list.indices) afterIndex + 1 else list.size
                list.add(insert, StateTreeEditorVariable(""))
            }

            override fun removeVariable(stable: Boolean, index: Int) {
                val session = variableSession(blueprintName) ?: return
                val editor = stateTreeEditor ?: return
                val draft = variableDraftFor(blueprintName, editor, session)
                val list = if (stable) draft.stableVariables else draft.stateVariables
                if (index in list.indices) list.removeAt(index)
                // Unlike add and set, a removal is applied at once, and this happens even when the
                // index was out of range and nothing was removed.
                applyVariables(blueprintName, draft, variableApplyHandler)
            }

            override fun commitVariables() {
                val session = variableSession(blueprintName) ?: return
                val editor = stateTreeEditor ?: return
                applyVariables(blueprintName, variableDraftFor(blueprintName, editor, session), variableApplyHandler)
            }

            override fun setVariablesExpanded(expanded: Boolean) {
                val session = variableSession(blueprintName) ?: return
                val editor = stateTreeEditor ?: return
                variableDraftFor(blueprintName, editor, session).variablesExpanded = expanded
            }
        }
        val view = StateTreeBlueprintSidecarView(owner)
        // Replaces any earlier view registered for the same key.
        typedViews[key] = view
        return ModularUI.of(view.createUi())
    }

    @JvmStatic
    fun refreshTypedUi(blueprintName: String) {
        typedViews[key(blueprintName)]?.refresh()
    }

    @JvmStatic
    fun shouldHandleTypedPointer(blueprintName: String, mouseX: Double, mouseY: Double): Boolean {
        return typedViews[key(blueprintName)]?.shouldHandlePointer(mouseX, mouseY) ?: false
    }

    @JvmStatic
    fun hasTypedFieldFocus(blueprintName: String): Boolean {
        return typedViews[key(blueprintName)]?.hasFocusedField() ?: false
    }

    @JvmStatic
    fun visibleCanvasLeftInset(blueprintName: String): Int {
        return typedViews[key(blueprintName)]?.visibleCanvasLeftInset() ?: 0
    }

    @JvmStatic
    fun clearTypedFieldFocus(blueprintName: String, commit: Boolean = true) {
        typedViews[key(blueprintName)]?.clearFieldFocus(commit)
    }

    @JvmStatic
    fun commitVariables(blueprintName: String, variableApplyHandler: VariableApplyHandler): Boolean {
        val session = variableSession(blueprintName) ?: return false
        val key = key(blueprintName)
        val draft = drafts[key] ?: return false
        // Applies only a draft that was loaded for the current tree and state. A draft for another
        // state, or one never loaded, returns false without calling the handler.
        if (!draft.variablesLoaded || draft.identityKey != "${session.treeId}:${session.stateId}:variables") return false
        val applied = applyVariables(blueprintName, draft, variableApplyHandler)
        // Focus is cleared without a commit because the values were just applied.
        typedViews[key]?.clearFieldFocus(false)
        return applied
    }

    @JvmStatic
    fun refresh(blueprintName: String) {
        val key = key(blueprintName)
        // The draft is blanked rather than removed, so the empty identity and session keys force a
        // reload from the session on next access. variablesExpanded is left untouched here.
        drafts[key]?.also {
            it.identityKey = ""
            it.sessionKey = ""
            it.subGraphId = ""
            it.displayName = ""
            it.variablesLoaded = false
            it.stateId = ""
            it.stableVariables.clear()
            it.stateVariables.clear()
            it.committedStableVariables.clear()
            it.committedStateVariables.clear()
        }
        typedViews[key]?.refresh()
    }

    @JvmStatic
    fun forget(blueprintName: String) {
        val key = key(blueprintName)
        drafts.remove(key)
        typedViews.remove(key)
    }

    /**
     * Reloads id and name from the metadata only when the identity built from ref and id changes,
     * or when the session key is blank. This lets typed edits survive repeated snapshot calls.
     * Because variable drafts use a different identity format, a switch between modes also
     * triggers a reload.
     */
    private fun draftFor(blueprintName: String, metadata: Map<String, String>): Draft {
        val draft = drafts.getOrPut(key(blueprintName)) { Draft() }
        val ref = metadata["state_tree_ref"].orEmpty()
        // Missing metadata keys become empty strings, and the id is trimmed before it feeds the
        // identity and session keys.
        val id = metadata["state_tree_subgraph_id"].orEmpty().trim()
        val name = BlueprintSubGraphNavigationKeys.displayName(
            metadata["display_name"].orEmpty(),
            id,
        )
        val identity = BlueprintSubGraphNavigationKeys.identityKey(ref, id)
        val session = BlueprintSubGraphNavigationKeys.sessionKey(ref, id, name)
        if (draft.identityKey != identity || draft.sessionKey.isBlank()) {
            draft.identityKey = identity
            draft.sessionKey = session
            draft.subGraphId = id
            draft.displayName = name
        }
        return draft
    }

    private fun variableDraftFor(
        blueprintName: String,
        stateTreeEditor: StateTreeEditorScreen,
        session: StateVariableSession,
    ): Draft {
        val draft = drafts.getOrPut(key(blueprintName)) { Draft() }
        // For tree "t1" and state "idle" the identity is "t1:idle:variables". A mismatch or an
        // unloaded draft reloads both lists from the editor.
        val identity = "${session.treeId}:${session.stateId}:variables"
        if (draft.identityKey != identity || !draft.variablesLoaded) {
            draft.identityKey = identity
            draft.sessionKey = identity
            draft.stateId = session.stateId
            replaceVariables(draft.stableVariables, stateTreeEditor.stableVariableDrafts())
            replaceVariables(draft.stateVariables, stateTreeEditor.stateVariableDrafts(session.stateId))
            // The committed copies are taken from the just-loaded lists, so the working and
            // committed lists start out equal.
            replaceVariables(draft.committedStableVariables, draft.stableVariables)
            replaceVariables(draft.committedStateVariables, draft.stateVariables)
            // A reload always re-expands the section and publishes the loaded lists to
            // StateTreeVariableDirectory.
            draft.variablesExpanded = true
            draft.variablesLoaded = true
            StateTreeVariableDirectory.update(session.treeId, session.stateId, draft.stableVariables, draft.stateVariables)
        }
        return draft
    }

    private fun applyDraft(draft: Draft, onApply: ApplyHandler) {
        val id = draft.subGraphId.trim()
        // The display name is resolved before the blank check. A blank id after trimming returns
        // without calling the handler.
        val name = BlueprintSubGraphNavigationKeys.displayName(draft.displayName, id)
        if (id.isBlank()) return
        if (onApply.apply(id, name)) {
            draft.subGraphId = id
            draft.displayName = name
            // On success the session key is rebuilt with an empty ref, not the metadata ref that
            // draftFor used.
            draft.sessionKey = BlueprintSubGraphNavigationKeys.sessionKey("", id, name)
        }
    }

    /**
     * Normalizes both lists and passes them to the handler with the current state id. On success
     * the working lists, the committed lists and the directory all take the normalized rows. On
     * failure the local player, if any, gets a translatable message and the draft stays as typed.
     */
    private fun applyVariables(
        blueprintName: String,
        draft: Draft,
        onApplyVariables: VariableApplyHandler,
    ): Boolean {
        val session = variableSession(blueprintName) ?: return false
        val stable = normalizedVariables(draft.stableVariables)
        val state = normalizedVariables(draft.stateVariables)
        if (!onApplyVariables.apply(session.stateId, stable, state)) {
            mc.player?.sendSystemMessage(Component.translatable("screen.dbe_npc.state_tree.error.variable_table_write"))
            return false
        }
        replaceVariables(draft.stableVariables, stable)
        replaceVariables(draft.stateVariables, state)
        replaceVariables(draft.committedStableVariables, stable)
        replaceVariables(draft.committedStateVariables, state)
        StateTreeVariableDirectory.update(session.treeId, session.stateId, stable, state)
        return true
    }

    private fun normalizedVariables(variables: List<StateTreeEditorVariable>): List<StateTreeEditorVariable> {
        val used = LinkedHashSet<String>()
        // Names and exprs are trimmed. A blank name becomes a fixed prefix followed by its
        // one-based position. Uniqueness holds only within one list, because each call starts a
        // fresh set.
        return variables.mapIndexed { index, variable ->
            val base = variable.name.trim().ifBlank { "变量${index + 1}" }
            StateTreeEditorVariable(uniqueVariableName(base, used), variable.expr.trim())
        }
    }

    /**
     * Tries base first, then base2, base3 and so on until one is unused. For names "a2", "a", "a"
     * this gives "a2", "a", "a3", because "a2" is already taken.
     */
    private fun uniqueVariableName(base: String, used: MutableSet<String>): String {
        if (used.add(base)) return base
        var index = 2
        while (true) {
            val candidate = "$base$index"
            if (used.add(candidate)) return candidate
            index++
        }
    }

    private fun replaceVariables(
        target: MutableList<StateTreeEditorVariable>,
        source: List<StateTreeEditorVariable>,
    ) {
        target.clear()
        // Each row is rebuilt, so target never holds the same objects as source. The in-place
        // edits from setVariable therefore change only the list that owns the row.
        target.addAll(source.map { StateTreeEditorVariable(it.name, it.expr) })
    }

    private data class StateVariableSession(val treeId: String, val stateId: String)

    private fun subGraphSession(blueprintName: String) =
        StateTreeSubGraphEditorSession.subGraphSession(blueprintName)

    /**
     * Returns null when there is no state tree session, when a subgraph session is open, when the
     * owner kind is not STATE, or when the tree id or state id is blank. The kind check ignores
     * case and treats a blank kind as STATE.
     */
    private fun variableSession(blueprintName: String): StateVariableSession? {
        val session = StateTreeSubGraphEditorSession.stateTreeSession(blueprintName) ?: return null
        if (StateTreeSubGraphEditorSession.isSubGraphSession(blueprintName)) return null
        val ownerKind = session.metadata["state_tree_owner_kind"].orEmpty().ifBlank { "STATE" }
        if (!ownerKind.equals("STATE", true)) return null
        val treeId = session.metadata["tree_id"].orEmpty().trim()
        val stateId = session.metadata["current_state_id"].orEmpty().trim()
        return if (treeId.isBlank() || stateId.isBlank()) null else StateVariableSession(treeId, stateId)
    }

    /**
     * Every map lookup goes through this key, so all entry points reach the same draft and view
     * for a blueprint name.
     */
    private fun key(blueprintName: String) = MgmcBlueprintEditorSession.normalizeBlueprintName(blueprintName)
}
