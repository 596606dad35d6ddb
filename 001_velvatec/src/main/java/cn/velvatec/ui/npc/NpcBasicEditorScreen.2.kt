package cn.velvatec.ui.npc

import cn.velvatec.npc.client.gui.BasicEditorOpenSnapshot
import cn.velvatec.npc.client.gui.BasicEditorTargetKind
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen
import com.lowdragmc.lowdraglib2.gui.ui.UI
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.data.ScrollerMode
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView
import com.lowdragmc.lowdraglib2.gui.ui.elements.Slider
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextArea
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField
import net.minecraft.network.chat.Component
import java.util.Locale

class NpcBasicEditorScreen : ModularUIScreen() {

    private enum class EditorTab(val titleKey: String) {
        BASIC("screen.dbe_npc.basic_editor.tab.basic"),
        MODEL("screen.dbe_npc.basic_editor.tab.model"),
        EQUIPMENT("screen.dbe_npc.basic_editor.tab.equipment"),
        STATE_TREES("screen.dbe_npc.basic_editor.tab.state_trees"),
        ANIMATION_GRAPH("screen.dbe_npc.basic_editor.tab.animation_graph")
    }

    private val initialSettings: BasicEditorOpenSnapshot
    private val initialViewState: BasicEditorViewState
    private val editorView: NpcBasicEditorView
    private var currentName = initialSettings.name
    private var currentHealth = initialSettings.health.toDouble()
    private var currentVisionFov = initialSettings.visionFov.toDouble()
    private var currentVisionRange = initialSettings.visionRange.toDouble()
    private var currentSpeed = initialSettings.speed.toDouble()
    private var currentCollisionWidth = initialSettings.collisionWidth.toDouble()
    private var currentCollisionHeight = initialSettings.collisionHeight.toDouble()
    private var currentAttackDamage = initialSettings.attackDamage.toDouble()
    private var currentAttackInterval = initialSettings.attackInterval.toDouble()
    private var currentAttackRange = initialSettings.attackRange.toDouble()
    private var currentAttackDistance = initialSettings.attackDistance.toDouble()
    private var currentTab = EditorTab.BASIC
    /**
     * Bindings are kept ';'-separated in the view state but edited one per line, so the separators
     * become newlines for the text area.
     */
    private var stateTreeText = initialViewState.primaryStateTreeBindings.replace(';', '\n')
    /**
     * With no existing bindings the editor id starts at the default melee tree; otherwise it
     * starts empty.
     */
    private var editorTreeId = if (initialViewState.primaryStateTreeBindings.isBlank()) "dbe_npc:melee_combat" else ""
    private var stateTreeArea: TextArea? = null
    private var editorIdField: TextField? = null
    private var modelPreviewWidget: NpcModelPreviewWidget? = null
    private var animationGraphPageUi: UI? = null
    private var animationGraphBlueprintField: TextField? = null
    private var animationGraphIdField: TextField? = null
    private var npcModelIndexField: TextField? = null

    private fun buildEditorWidgets() {
        // Inputs from the page being torn down are read into the current fields first, because the
        // widget references are cleared just below and the page is rebuilt from these fields.
        captureStateTreeInputs()
        captureAnimationGraphInputs()
        // A tab the target's capabilities do not allow falls back to BASIC, which supportsTab
        // always accepts, so the when below never builds a forbidden page.
        if (!supportsTab(currentTab)) currentTab = EditorTab.BASIC
        stateTreeArea = null
        editorIdField = null
        animationGraphBlueprintField = null
        animationGraphIdField = null
        npcModelIndexField = null
        // The preview widget is detached before its reference is dropped, so a rebuilt model tab
        // does not leave an old preview attached.
        modelPreviewWidget?.removeSelf()
        modelPreviewWidget = null
        clearEquipmentBindingFieldRefs()
        animationGraphPageUi = null
        // The tab strip, content and footer are emptied and refilled here, so each tab builder
        // adds to a clear content area.
        rebuildLdlibChrome()
        when (currentTab) {
            EditorTab.BASIC -> buildBasicTab()
            EditorTab.MODEL -> buildModelTab()
            EditorTab.EQUIPMENT -> buildEquipmentTab()
            EditorTab.STATE_TREES -> buildStateTreeTab()
            EditorTab.ANIMATION_GRAPH -> buildAnimationGraphTab()
        }
    }

    /**
     * Tabs keep their enum declaration order, limited to those this target supports.
     */
    private fun availableTabs(): List<EditorTab> = EditorTab.entries.filter(::supportsTab)

    private fun supportsTab(tab: EditorTab): Boolean = when (tab) {
        EditorTab.BASIC -> true
        EditorTab.MODEL -> initialSettings.capabilities.canSwitchModel
        EditorTab.EQUIPMENT -> initialSettings.capabilities.canEditEquipmentBinding
        EditorTab.STATE_TREES -> initialSettings.capabilities.canEditStateTrees
        EditorTab.ANIMATION_GRAPH -> initialSettings.capabilities.canEditAnimationGraph
    }

    private fun rebuildLdlibChrome() {
        editorView.brand.setText(Component.literal("SPARK"))
        editorView.title.setText(title)
        editorView.context.setText(Component.literal("${initialSettings.targetKind.name}  #${initialSettings.entityId}"))
        val message = initialViewState.messageKey
        // The status line is hidden when there is no message key and shows the translated message
        // otherwise.
        editorView.state.setDisplay(message != null)
        editorView.state.setText(message?.let { Component.translatable(it) } ?: Component.empty())

        editorView.tabs.clearAllChildren()
        availableTabs().forEach { tab ->
            val text = Component.translatable(tab.titleKey)
            editorView.tabs.addChild(
                ldlibButton(text) { switchTab(tab) }.also {
                    // Ids are the lowercase enum name, e.g. ANIMATION_GRAPH gives
                    // npc-editor-tab-animation_graph; Locale.ROOT keeps lowercasing independent of
                    // the player's locale.
                    it.setId("npc-editor-tab-${tab.name.lowercase(Locale.ROOT)}")
                    it.addClass("npc-editor-tab")
                    if (tab == currentTab) it.addClass("selected")
                    it.layout { layout -> layout.flex(1f).height(18f) }
                }
            )
        }

        editorView.content.clearAllChildren()
        editorView.footer.clearAllChildren()
        // The animation graph, equipment and model tabs get no footer, so delete and close appear
        // only on the basic and state tree tabs.
        val footerVisible = currentTab != EditorTab.ANIMATION_GRAPH &&
            currentTab != EditorTab.EQUIPMENT &&
            currentTab != EditorTab.MODEL
        editorView.footer.setDisplay(footerVisible)
        if (footerVisible) {
            if (initialSettings.capabilities.canDeleteTarget) {
                editorView.footer.addChild(
                    ldlibButton(Component.translatable("screen.dbe_npc.basic_editor.button.delete"), ::deleteTarget)
                )
            }
            editorView.footer.addChild(
                ldlibButton(Component.translatable("screen.dbe_npc.basic_editor.button.close"), ::onClose)
            )
        }
    }

    /**
     * Throws when the page layout lacks an element with this id and type, so a renamed id fails
     * when the tab is built rather than being skipped.
     */
    private fun <T> requireElement(ui: UI, id: String, type: Class<T>): T =
        ui.selectId(id, type).findFirst().orElseThrow { IllegalStateException("Missing LDLib2 element #$id") }

    private fun ldlibButton(text: Component, click: () -> Unit): Button = Button().apply {
        setText(text)
        setOnClick { click() }
    }

    private fun buildBasicTab() {
        val ui = NpcEditorPages.basic()
        editorView.content.addChild(ui.rootElement)
        requireElement(ui, "basic-scroller", ScrollerView::class.java)
            .scrollerStyle { it.mode(ScrollerMode.VERTICAL) }
        requireElement(ui, "basic-name", TextField::class.java).apply {
            setText(currentName, false)
            setActive(initialSettings.capabilities.canEditName)
            setTextResponder { currentName = it }
        }
        requireElement(ui, "basic-faction-row", UIElement::class.java)
            .setDisplay(initialSettings.capabilities.canEditFaction)
        requireElement(ui, "basic-faction", Button::class.java).apply {
            setText(factionButtonMessage())
            setOnClick { openFactionEditor() }
        }
        bindBasicSlider(ui, "health", initialSettings.capabilities.canEditHealth, 1.0, 100.0, 1.0, 2, currentHealth) { currentHealth = it }
        bindBasicSlider(ui, "vision-fov", initialSettings.capabilities.canEditVision, 30.0, 360.0, 10.0, 0, currentVisionFov) { currentVisionFov = it }
        bindBasicSlider(ui, "vision-range", initialSettings.capabilities.canEditVision, 4.0, 64.0, 1.0, 1, currentVisionRange) { currentVisionRange = it }
        bindBasicSlider(ui, "speed", initialSettings.capabilities.canEditSpeed, 0.0, 1.0, 0.05, 2, currentSpeed) { currentSpeed = it }
        // Collision size is shown only for NPC targets; the lower bound is 0.1f widened to a
        // double, slightly above 0.1.
        bindBasicSlider(ui, "collision-width", initialSettings.targetKind == BasicEditorTargetKind.NPC,
            0.1f.toDouble(), 32.0, 0.1, 2, currentCollisionWidth) { currentCollisionWidth = it }
        bindBasicSlider(ui, "collision-height", initialSettings.targetKind == BasicEditorTargetKind.NPC,
            0.1f.toDouble(), 32.0, 0.1, 2, currentCollisionHeight) { currentCollisionHeight = it }
        // Attack distance is always shown, unlike the other combat sliders, which depend on
        // canEditCombat.
        bindBasicSlider(ui, "attack-distance", true,
            0.5, 16.0, 0.1, 1, currentAttackDistance) { currentAttackDistance = it }
        bindBasicSlider(ui, "attack-damage", initialSettings.capabilities.canEditCombat, 0.0, 100.0, 0.5, 1, currentAttackDamage) { currentAttackDamage = it }
        bindBasicSlider(ui, "attack-interval", initialSettings.capabilities.canEditCombat, 10.0, 100.0, 1.0, 0, currentAttackInterval) { currentAttackInterval = it }
        bindBasicSlider(ui, "attack-range", initialSettings.capabilities.canEditCombat, 0.5, 16.0, 0.5, 1, currentAttackRange) { currentAttackRange = it }
    }

    private fun bindBasicSlider(
        ui: UI,
        id: String,
        visible: Boolean,
        min: Double,
        max: Double,
        step: Double,
        digits: Int,
        initial: Double,
        update: (Double) -> Unit
    ) {
        // Each slider uses the ids basic-<id>-row, basic-<id>-value and basic-<id>; hidden rows
        // return before the other two are looked up, so they may be absent.
        requireElement(ui, "basic-$id-row", UIElement::class.java).setDisplay(visible)
        if (!visible) return
        val valueLabel = requireElement(ui, "basic-$id-value", Label::class.java)
        val slider = requireElement(ui, "basic-$id", Slider.Horizontal::class.java)

        // Shows the value with the given number of digits and passes it on.
        fun updateValue(value: Float) {
            // Digits is spliced into the format pattern, so 2 gives "%.2f" and 0 gives a whole
            // number; Locale.ROOT keeps a dot as the decimal separator whatever the player's
            // locale.
            valueLabel.setText(Component.literal(String.format(Locale.ROOT, "%.${digits}f", value)))
            update(value.toDouble())
        }

        slider.setRange(min.toFloat(), max.toFloat())
        // The step is given to the slider as a fraction of the range, so the slider snaps to real
        // steps; for health, 1.0 / (100.0 - 1.0) is about 0.0101, one point per notch.
        slider.sliderStyle { it.sliderStep((step / (max - min)).toFloat()) }
        // Sets the value without notifying, so the update callback runs once, below, rather than
        // twice.
        slider.setValue(initial.toFloat(), false)
        slider.setOnValueChanged { updateValue(it) }
        // Fills the value label and pushes the starting value back into the current field before
        // any user change; the label otherwise stays empty until the slider moves.
        updateValue(initial.toFloat())
    }

    private fun buildStateTreeTab() {
        val ui = NpcEditorPages.stateTree()
        editorView.content.addChild(ui.rootElement)
        requireElement(ui, "state-tree-bindings-group", UIElement::class.java)
            .setDisplay(initialSettings.capabilities.canSaveStateTreeBindings)
        requireElement(ui, "state-tree-bindings", TextArea::class.java).apply {
            // The text is split back into lines, and line edits are joined with newlines, keeping
            // stateTreeText in one form across tab rebuilds.
            setValue(stateTreeText.split('\n').toTypedArray(), false)
            setLinesResponder { stateTreeText = it.joinToString("\n") }
            stateTreeArea = this
        }
        requireElement(ui, "state-tree-editor-id", TextField::class.java).apply {
            // Input longer than 160 characters is refused.
            setTextValidator { it.length <= 160 }
            setText(editorTreeId, false)
            // The id is stored trimmed, so surrounding spaces never reach the saved editor id.
            setTextResponder { editorTreeId = it.trim() }
            editorIdField = this
        }
        bindLdlibButton(ui, "state-tree-save", "screen.dbe_npc.binding_editor.button.save", ::saveStateTreeBindings)
            .setDisplay(initialSettings.capabilities.canSaveStateTreeBindings)
        bindLdlibButton(ui, "state-tree-open", "screen.dbe_npc.binding_editor.button.open_editor", ::openStateTreeEditor)
        bindLdlibButton(ui, "state-tree-new", "screen.dbe_npc.binding_editor.button.new_tree", ::createNewStateTree)
    }

}
