/*
 * Client-side screen for managing NPC templates: it shows the template list sent by the server,
 * lets the user pick or type a template id, and sends save, load or delete requests for that id.
 * State lives in the mutable template list, the selected row index, the typed id and the pending
 * request id. Each request takes a new id from beginRequest, which disables the three action
 * buttons. They re-enable only when applyOperationResult receives the matching server result, or
 * when a confirmation dialog is cancelled. That result can replace the list, after which the
 * selection is recomputed by id and the list is rebuilt.
 */
package cn.velvatec.ui.npc

import cn.velvatec.npc.network.preset.C2SDeleteNpcTemplatePayload
import cn.velvatec.npc.network.preset.C2SLoadNpcTemplatePayload
import cn.velvatec.npc.network.preset.C2SSaveNpcTemplatePayload
import cn.velvatec.npc.network.preset.NpcTemplateOptionPayload
import cn.velvatec.npc.network.preset.NpcTemplateRequestIds
import cn.velvatec.npc.network.preset.S2CNpcTemplateOperationResultPayload
import cn.velvatec.npc.network.preset.S2COpenNpcCopyWandScreenPayload

import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI
import com.lowdragmc.lowdraglib2.gui.ui.UI
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label

import dev.vfyjxf.taffy.style.FlexDirection

import net.minecraft.network.chat.Component
import net.neoforged.neoforge.network.PacketDistributor

class NpcCopyWandScreen private constructor(
    private val openPayload: S2COpenNpcCopyWandScreenPayload,
    private val ui: UI,
) : ModularUIScreen(ModularUI.of(ui), TITLE) {
    /**
     * The cast throws ClassCastException if the root element is another type; the public
     * constructor supplies a UI built by NpcCopyWandView().createUi().
     */
    private val editorView = ui.rootElement as NpcCopyWandView
    /**
     * Copied into a mutable list so server results can replace its contents in place.
     */
    private val templates: MutableList<NpcTemplateOptionPayload> = openPayload.templates.toMutableList()

    /**
     * Is -1 when suggestedId is not in the list. It must be declared before templateId, because
     * initialTemplateId reads it through selectedTemplateId during property initialization.
     */
    private var selectedIndex = templates.indexOfFirst { it.id == openPayload.suggestedId }
    private var templateId = initialTemplateId()
    private var status: Component = Component.translatable("screen.dbe_npc.copy_wand.status.ready")
    /**
     * Zero means no request is outstanding; any other value keeps the save, load and delete
     * buttons inactive.
     */
    private var pendingRequestId = 0L

    constructor(openPayload: S2COpenNpcCopyWandScreenPayload) : this(
        openPayload,
        NpcCopyWandView().createUi(),
    )

    /**
     * Runs after the property initializers, so templateId and status are set. updateStatus is
     * false so the initial "ready" status is kept.
     */
    init {
        bindView()
        rebuildTemplateList()
        refreshButtons(updateStatus = false)
    }

    fun applyOperationResult(payload: S2CNpcTemplateOperationResultPayload) {
        // Only the response to the currently pending request is applied.
        if (payload.requestId <= 0L || payload.requestId != pendingRequestId) {
            return
        }

        pendingRequestId = 0L
        // If the list is not marked valid, the old list is kept, but the message and button state
        // still update.
        if (payload.templatesValid) {
            templates.clear()
            templates.addAll(payload.templates)
        }

        status = Component.literal(payload.message)
        // The selection is found again by id because the new list may differ. After deleting
        // "guard" the id is gone, so the index becomes -1 and load and delete are turned off.
        selectedIndex = templates.indexOfFirst { it.id == templateId.trim() }
        rebuildTemplateList()
        setStatus(status, isError = !payload.ok)
        // updateStatus is false so the server message is not replaced by the id hint from
        // refreshTemplateIdStatus.
        refreshButtons(updateStatus = false)
    }

    override fun isPauseScreen(): Boolean = true

    private fun bindView() {
        editorView.brand.setText(Component.literal("SPARK"))
        editorView.title.setText(TITLE)
        editorView.libraryTitle.setText(Component.translatable("screen.dbe_npc.copy_wand.library"))
        // A negative targetEntityId means there is no NPC to copy from; saving is then disabled
        // throughout.
        editorView.context.setText(
            Component.literal(
                if (openPayload.targetEntityId >= 0) {
                    "NPC  #${openPayload.targetEntityId}"
                } else {
                    "Template Library"
                }
            )
        )
        editorView.close.setText(Component.literal("\u00D7"))
        editorView.close.setOnClick { _ -> onClose() }

        editorView.idField.apply {
            setText(templateId, false)
            // Rejects any edit that would make the id longer than MAX_ID_LENGTH characters.
            setTextValidator { it.length <= MAX_ID_LENGTH }
            textFieldStyle { style ->
                style.placeholder(Component.translatable("screen.dbe_npc.copy_wand.template_id"))
            }
            setTextResponder { value ->
                templateId = value
                // Typing " guard " trims to "guard" and highlights that row if it exists;
                // otherwise the index becomes -1.
                selectedIndex = templates.indexOfFirst { it.id == value.trim() }
                refreshButtons()
            }
        }
        editorView.status.setText(status)
        bindButton(editorView.save, "screen.dbe_npc.copy_wand.button.save", ::saveTemplate)
        bindButton(editorView.load, "screen.dbe_npc.copy_wand.button.load", ::loadTemplate)
        bindButton(editorView.delete, "screen.dbe_npc.copy_wand.button.delete", ::deleteTemplate)
    }

    private fun rebuildTemplateList() {
        editorView.count.setText(Component.literal(templates.size.toString()))
        // The whole list is redrawn on every change so the "selected" class follows selectedIndex.
        editorView.templateList.clearAllChildren()
        if (templates.isEmpty()) {
            editorView.templateList.addChild(
                Label().apply {
                    addClass("copy-empty")
                    setText(Component.translatable("screen.dbe_npc.copy_wand.empty"))
                }
            )
            return
        }

        templates.forEachIndexed { index, template ->
            val row = Button().apply {
                noText()
                addClass("copy-template-row")
                if (index == selectedIndex) {
                    addClass("selected")
                }
                // The row index captured here is only valid until the next rebuild, which happens
                // whenever the list or the selection changes.
                setOnClick { _ -> selectTemplate(index) }
                addChild(
                    UIElement().apply {
                        addClass("copy-template-copy")
                        layout { layout -> layout.flexDirection(FlexDirection.COLUMN) }
                        addChild(
                            Label().apply {
                                addClass("copy-template-title")
                                // Blank display names fall back to the id, so every row has a
                                // title.
                                setText(Component.literal(template.displayName.ifBlank { template.id }))
                            }
                        )
                        addChild(
                            Label().apply {
                                addClass("copy-template-meta")
                                setText(Component.literal(template.id))
                            }
                        )
                    }
                )
            }
            editorView.templateList.addChild(row)
        }
    }

    private fun bindButton(button: Button, translationKey: String, click: () -> Unit): Button = button.also {
        button.setText(Component.translatable(translationKey))
        button.setOnClick { _ -> click() }
    }

    /**
     * Saving needs a non-blank id and a target NPC. An id already in the list asks for overwrite
     * confirmation first.
     */
    private fun saveTemplate() {
        val id = currentTemplateId()
        if (id.isNotBlank() && openPayload.targetEntityId >= 0) {
            if (currentTemplateExists(id)) {
                openConfirmation(
                    Component.translatable("screen.dbe_npc.copy_wand.confirm.overwrite.title"),
                    Component.translatable("screen.dbe_npc.copy_wand.confirm.overwrite.message", id),
                ) {
                    sendSaveTemplate(id)
                }
            } else {
                sendSaveTemplate(id)
            }
        }
    }

    /**
     * beginRequest runs before refreshButtons so the buttons are already disabled when they are
     * refreshed.
     */
    private fun sendSaveTemplate(id: String) {
        PacketDistributor.sendToServer(
            C2SSaveNpcTemplatePayload(openPayload.targetEntityId, id, beginRequest())
        )
        setStatus(Component.translatable("screen.dbe_npc.copy_wand.status.saving"))
        refreshButtons(updateStatus = false)
    }

    /**
     * Sends spawnPos along with the id. The button is only active for ids in the list, but this
     * method checks only that the id is not blank.
     */
    private fun loadTemplate() {
        val id = currentTemplateId()
        if (id.isBlank()) return

        PacketDistributor.sendToServer(
            C2SLoadNpcTemplatePayload(id, openPayload.spawnPos, beginRequest())
        )
        setStatus(Component.translatable("screen.dbe_npc.copy_wand.status.loading"))
        refreshButtons(updateStatus = false)
    }

    private fun deleteTemplate() {
        val id = currentTemplateId()
        // Only ids already in the list can be deleted, and deletion always asks for confirmation.
        if (id.isNotBlank() && currentTemplateExists(id)) {
            openConfirmation(
                Component.translatable("screen.dbe_npc.copy_wand.confirm.delete.title"),
                Component.translatable("screen.dbe_npc.copy_wand.confirm.delete.message", id),
            ) {
                PacketDistributor.sendToServer(C2SDeleteNpcTemplatePayload(id, beginRequest()))
                setStatus(Component.translatable("screen.dbe_npc.copy_wand.status.deleting"))
                refreshButtons(updateStatus = false)
            }
        }
    }

    /**
     * Cancelling re-enables the buttons and restores the id hint. Confirming runs the callback,
     * which starts a request.
     */
    private fun openConfirmation(title: Component, message: Component, onConfirmed: () -> Unit) {
        val dialog = Dialog.showCheckBox(title.string, message) { confirmed ->
            if (confirmed) {
                onConfirmed()
            } else {
                refreshButtons()
            }
        }
        dialog.overlay.layout { layout -> layout.width(320f) }
        dialog.darkenBackground().show(modularUI)
    }

    private fun selectTemplate(index: Int) {
        val template = templates.getOrNull(index) ?: return
        selectedIndex = index
        templateId = template.id
        // Puts the chosen id into the field; rebuildTemplateList then moves the highlight.
        editorView.idField.setText(templateId, false)
        rebuildTemplateList()
        refreshButtons()
    }

    private fun refreshButtons(updateStatus: Boolean = true) {
        val id = currentTemplateId()
        // While a request is pending, all three buttons stay inactive whatever the id is.
        val requestFree = pendingRequestId == 0L
        editorView.save.setActive(requestFree && openPayload.targetEntityId >= 0 && id.isNotBlank())
        editorView.load.setActive(requestFree && currentTemplateExists(id))
        editorView.delete.setActive(requestFree && currentTemplateExists(id))
        if (updateStatus) {
            refreshTemplateIdStatus(id)
        }
    }

    private fun refreshTemplateIdStatus(id: String) {
        // The first matching branch wins. With a target and an existing id the status warns about
        // overwriting; with a target and a new id it says a template will be created; without a
        // target, an unknown id is reported as missing.
        val message = when {
            openPayload.targetEntityId >= 0 && currentTemplateExists(id) ->
                Component.translatable("screen.dbe_npc.copy_wand.status.overwrite", id)
            openPayload.targetEntityId >= 0 && id.isNotBlank() ->
                Component.translatable("screen.dbe_npc.copy_wand.status.create", id)
            id.isNotBlank() && !currentTemplateExists(id) ->
                Component.translatable("screen.dbe_npc.copy_wand.status.missing", id)
            else ->
                Component.translatable("screen.dbe_npc.copy_wand.status.ready")
        }
        setStatus(message)
    }

    private fun setStatus(message: Component, isError: Boolean = false) {
        status = message
        // The error class is always removed first, so only results with isError true show as
        // errors.
        editorView.status.removeClass("error")
        if (isError) {
            editorView.status.addClass("error")
        }
        editorView.status.setText(message)
    }

    private fun beginRequest(): Long {
        val requestId = NpcTemplateRequestIds.next()
        // Recording the id means applyOperationResult accepts only the response to this request;
        // any older pending id is replaced.
        pendingRequestId = requestId
        return requestId
    }

    override fun onClose() {
        // Clearing the pending id makes any result that arrives later be ignored.
        pendingRequestId = 0L
        super.onClose()
    }

    /**
     * Uses the typed id, then the selected row's id, then the server's suggestion. With an empty
     * field and no selected row, suggestedId is used.
     */
    private fun currentTemplateId(): String {
        val enteredId = templateId.trim()
        return enteredId
            .ifBlank { selectedTemplateId() }
            .ifBlank { openPayload.suggestedId }
    }

    private fun selectedTemplateId(): String {
        return templates.getOrNull(selectedIndex)?.id.orEmpty()
    }

    private fun currentTemplateExists(id: String): Boolean {
        // Exact, case-sensitive match on id.
        return templates.any { it.id == id }
    }

    private fun initialTemplateId(): String {
        // Used only while the screen is being constructed; falls back to suggestedId when no row
        // matches.
        return selectedTemplateId().ifBlank { openPayload.suggestedId }
    }

    private companion object {
        val TITLE: Component = Component.translatable("screen.dbe_npc.copy_wand.title")
        /**
         * Limit enforced by the id field's text validator.
         */
        const val MAX_ID_LENGTH = 64
    }
}
