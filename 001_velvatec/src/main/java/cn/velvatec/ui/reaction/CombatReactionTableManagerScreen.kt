/*
 * A pausing screen that lists the combat reaction tables of one pack and lets the user create,
 * open or delete them. All state lives in the id list, selection, armed-delete id and status
 * fields. Every action changes those fields and then calls refreshSurface, which rebuilds the
 * whole view from them. Creating a table writes it through storage and then opens the editor with
 * this screen as its parent, so closing the editor returns here.
 */
package cn.velvatec.ui.reaction

import cn.velvatec.npc.DbeNpc
import cn.velvatec.sheet.reaction.CombatReactionTableAsset
import cn.velvatec.sheet.reaction.CombatReactionTableNameRules
import cn.velvatec.sheet.reaction.client.combatUiText
import cn.velvatec.tools.storage.sheet.CombatReactionTableStorage
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI
import com.lowdragmc.lowdraglib2.gui.ui.UI
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import dev.vfyjxf.taffy.style.FlexDirection
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.MutableComponent

/**
 * The private constructor takes the UI so the cast of its root element below succeeds; the public
 * constructor builds that UI with CombatReactionTableManagerView().createUi(), which guarantees
 * the cast.
 */
class CombatReactionTableManagerScreen private constructor(
    private val parent: Screen,
    packId: String,
    private val ui: UI,
) : ModularUIScreen(ModularUI.of(ui), TITLE) {
    private val view = ui.rootElement as CombatReactionTableManagerView
    private val storage = CombatReactionTableStorage(packId)
    /**
     * Snapshot of table ids from the last reload; the selection and the row list are both checked
     * against it.
     */
    private var ids = emptyList<String>()
    private var selectedId: String? = null
    /**
     * Id armed for deletion by a first click on delete; only a matching selectedId turns the
     * button into a confirm.
     */
    private var confirmDeleteId: String? = null
    /**
     * An empty status hides the status label; statusOk false styles it as an error.
     */
    private var status = ""
    private var statusOk = true

    constructor(parent: Screen, packId: String = "default") : this(
        parent,
        packId,
        CombatReactionTableManagerView().createUi()
    )

    /**
     * bindView runs before reload so the handlers exist, and refreshSurface is called explicitly
     * because reload(showStatus = false) never triggers a redraw.
     */
    init {
        bindView()
        reload(showStatus = false)
        refreshSurface()
    }

    /**
     * Closing returns to the parent screen instead of leaving the GUI.
     */
    override fun onClose() {
        minecraft?.setScreen(parent)
    }

    override fun isPauseScreen(): Boolean = true

    private fun bindView() {
        view.brand.setText(Component.literal("SPARK"))
        view.title.setText(TITLE)
        view.context.setText(Component.translatable("screen.dbe_npc.combat_reaction.manager.title"))
        view.pack.setText(combatUiText("manager.pack", storage.packId))
        // Edits that would make the text longer than 96 characters are rejected.
        view.idInput.setTextValidator { it.length <= 96 }
        view.idInput.textFieldStyle {
            it.placeholder(Component.translatable("screen.dbe_npc.combat_reaction.table_id.hint"))
        }
        // The invalid-name error is shown only for non-blank text, and it is cleared only while
        // that same message is on display, so other messages such as "deleted" survive typing.
        view.idInput.setTextResponder { raw ->
            val valid = CombatReactionTableNameRules.isValid(raw)
            view.create.setActive(valid)
            if (raw.isNotBlank() && !valid) {
                fail(combatUiText("manager.error.invalid_name"))
            } else if (status == combatUiText("manager.error.invalid_name")) {
                setStatus("", true)
            }
        }
        bindButton(view.create, "screen.dbe_npc.common.create") { createTable() }
        bindButton(view.back, "screen.dbe_npc.common.back") { onClose() }
        bindButton(view.refresh, "screen.dbe_npc.common.refresh") {
            reload(showStatus = true)
            refreshSurface()
        }
        bindButton(view.open, "screen.dbe_npc.common.open") { openSelected() }
        bindButton(view.delete, "screen.dbe_npc.common.delete") { deleteSelected() }
    }

    private fun bindButton(button: Button, key: String, click: () -> Unit) {
        button.setText(Component.translatable(key))
        button.setOnClick { click() }
    }

    /**
     * Rows are cleared and recreated on every call, and the error class is removed before it is
     * re-added, so the label never carries it twice.
     */
    private fun refreshSurface() {
        view.count.setText(combatUiText("manager.count", ids.size))
        view.status.setDisplay(status.isNotBlank())
        view.status.setText(Component.literal(status))
        view.status.removeClass("error")
        if (!statusOk) view.status.addClass("error")
        view.empty.setDisplay(ids.isEmpty())
        view.empty.setText(Component.translatable("screen.dbe_npc.combat_reaction.manager.empty"))
        view.tableList.clearAllChildren()
        ids.forEach { view.tableList.addChild(createRow(it)) }
        view.create.setActive(CombatReactionTableNameRules.isValid(view.idInput.text))
        view.open.setActive(selectedId != null)
        view.delete.setActive(selectedId != null)
        view.delete.setText(
            Component.translatable(
                if (confirmDeleteId != null && confirmDeleteId == selectedId) "screen.dbe_npc.common.confirm_delete"
                else "screen.dbe_npc.common.delete"
            )
        )
    }

    private fun createRow(id: String): Button {
        val row = Button()
        row.noText()
        row.setId("combat-table-row-$id")
        row.addClass("combat-table-row")
        if (selectedId == id) row.addClass("selected")
        // Picking any row disarms a pending delete, so changing the selection always needs two
        // clicks again.
        row.setOnClick {
            selectedId = id
            confirmDeleteId = null
            refreshSurface()
        }
        val copy = UIElement()
        copy.addClass("combat-row-copy")
        copy.layout { it.flexDirection(FlexDirection.COLUMN) }
        val title = Label()
        title.addClass("combat-row-title")
        title.setText(Component.literal(tableLabel(id)))
        copy.addChild(title)
        val meta = Label()
        meta.addClass("combat-row-meta")
        meta.setText(Component.literal(id))
        copy.addChild(meta)
        row.addChild(copy)
        return row
    }

    /**
     * Storage is read once per row on every rebuild; a failed read or a blank name falls back to
     * the bare id, e.g. name "Guard" with id "guard_a" gives "Guard（guard_a）".
     */
    private fun tableLabel(id: String): String {
        val displayName = storage.readCurrent(id).getOrNull()?.displayName?.takeIf(String::isNotBlank)
        return if (displayName == null) id else "$displayName（$id）"
    }

    private fun createTable() {
        // The text is normalized before validation, so the stored id can differ from what was
        // typed.
        val id = CombatReactionTableNameRules.normalize(view.idInput.text)
        if (!CombatReactionTableNameRules.isValid(id)) return fail(combatUiText("manager.error.invalid_name"))
        // The ids are re-read from storage first, so a table added on disk since the last reload
        // is caught here.
        reload(showStatus = false)
        if (id in ids) return fail(combatUiText("manager.error.exists"))
        // The new asset starts with its id as its display name; when the write fails, a null error
        // message is replaced by the unknown-error text.
        storage.writeAndCommit(
            id,
            CombatReactionTableAsset(
                id = id,
                displayName = id,
            )
        ).onSuccess {
            minecraft?.setScreen(CombatReactionTableEditorScreen(this, storage.packId, id))
        }.onFailure { error ->
            DbeNpc.LOGGER.error("Combat reaction table creation failed: {}", id, error)
            fail(combatUiText("manager.error.create_failed", error.message ?: combatUiText("value.unknown_error")))
        }
    }

    /**
     * Does nothing when no row is selected.
     */
    private fun openSelected() {
        selectedId?.let { minecraft?.setScreen(CombatReactionTableEditorScreen(this, storage.packId, it)) }
    }

    private fun deleteSelected() {
        val id = selectedId ?: return
        // First click only arms the deletion; a second click on the same table performs it.
        if (confirmDeleteId != id) {
            confirmDeleteId = id
            // The confirmation prompt goes through fail, so it is shown in the error style.
            fail(combatUiText("manager.status.confirm_delete"))
            refreshSurface()
            return
        }
        // When the delete fails, the id stays armed, so the next click on delete retries at once
        // without asking again.
        storage.deleteAndCommit(id).onSuccess {
            selectedId = null
            confirmDeleteId = null
            reload(showStatus = false)
            setStatus(combatUiText("manager.status.deleted"), true)
            refreshSurface()
        }.onFailure { error ->
            DbeNpc.LOGGER.error("Combat reaction table deletion failed: {}", id, error)
            fail(combatUiText("manager.error.delete_failed", error.message ?: combatUiText("value.unknown_error")))
        }
    }

    /**
     * Drops a selection whose id is no longer listed; the view is only redrawn when showStatus is
     * true (through setStatus), otherwise the caller must call refreshSurface.
     */
    private fun reload(showStatus: Boolean) {
        ids = storage.listIds()
        if (selectedId !in ids) selectedId = null
        if (showStatus) setStatus(combatUiText("manager.status.reloaded"), true)
    }

    private fun fail(message: String) = setStatus(message, false)

    /**
     * Each status change redraws the whole surface.
     */
    private fun setStatus(message: String, ok: Boolean) {
        status = message
        statusOk = ok
        refreshSurface()
    }

    companion object {
        /**
         * One shared component serves as both the screen title passed to the superclass and the
         * text of the title label.
         */
        private val TITLE: MutableComponent = Component.translatable("screen.dbe_npc.combat_reaction.manager.title")
    }
}
