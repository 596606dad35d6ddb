/*
 * Builds a panel of labels, text fields, suggestion lists and action buttons from the owner's
 * inspector projection, and keeps that panel in step with it. sync compares the projection key and
 * a metadata signature; when either changes it tears down and rebuilds the panel, and otherwise it
 * only copies canonical values into unfocused fields and refreshes suggestions. Edits are
 * bracketed by the owner's beginInspectorEdit and endInspectorEdit, with activeEditFieldId naming
 * the field whose edit is open. Fields send values either on each keystroke or on blur or Enter,
 * depending on commitOnBlur. suppressResponder stops text set by code from being treated as
 * typing.
 */
package cn.velvatec.ui.blueprint.state_tree

import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField

import dev.vfyjxf.taffy.style.FlexDirection

import net.minecraft.network.chat.Component

import org.lwjgl.glfw.GLFW

/**
 * Renders the editor-level StateTree inspector projection into the existing inspector container.
 *
 * Text fields keep lightweight draft state; field values are not part of the structure signature, so value changes
 * alone do not rebuild the fields while the user is typing.
 */
internal class StateTreeTypedInspector(
    private val container: UIElement,
    private val owner: () -> StateTreeEditorOwner?,
) {
    /**
     * Holds the sentinel "missing" while no projection exists, and "" after detach or an action
     * click, so that the next sync rebuilds.
     */
    private var projectionKey: String = ""
    private var structureSignature: String = ""
    /**
     * Set to true around setText calls made by code, so the text responder ignores those changes.
     */
    private var suppressResponder: Boolean = false
    /**
     * Field id of the edit opened on the owner, or null when no edit is open.
     */
    private var activeEditFieldId: String? = null
    private val textBindings = mutableListOf<TextBinding>()
    /**
     * Suggestion containers keyed by field id; LinkedHashMap keeps build order for iteration.
     */
    private val suggestionContainers = LinkedHashMap<String, UIElement>()
    /**
     * Last rendered suggestion signature per field, so a container is rebuilt only when its list
     * changes.
     */
    private val suggestionSignatures = mutableMapOf<String, String>()

    fun sync(force: Boolean = false) {
        val projection = owner()?.inspectorProjection()
        if (projection == null) {
            // While the projection stays absent, only the first unforced call rebuilds the
            // placeholder row; later calls return without doing anything.
            if (force || projectionKey != "missing") {
                endEdit()
                projectionKey = "missing"
                structureSignature = "missing"
                textBindings.clear()
                suggestionContainers.clear()
                suggestionSignatures.clear()
                container.clearAllChildren()
                container.addChild(readonlyRow("state-tree-inspector-missing", "Session", "Unavailable"))
            }
            return
        }

        // Field values are left out on purpose; for example, key "k" with one field (name, Name,
        // true, 32, false) and no actions gives "k|name:Name:true:32:false;|".
        val nextStructure = buildString {
            append(projection.key)
            append('|')
            projection.fields.forEach { field ->
                append(field.id)
                append(':')
                append(field.label)
                append(':')
                append(field.editable)
                append(':')
                append(field.maxLength)
                append(':')
                append(field.commitOnBlur)
                append(';')
            }
            append('|')
            projection.actions.forEach { action ->
                append(action.id)
                append(':')
                append(action.label)
                append(':')
                append(action.destructive)
                append(':')
                append(action.active)
                append(';')
            }
        }
        // Any open edit is closed before the fields it refers to are destroyed.
        if (force || projection.key != projectionKey || nextStructure != structureSignature) {
            endEdit()
            projectionKey = projection.key
            structureSignature = nextStructure
            rebuild(projection)
        } else {
            // With an unchanged structure, only values and suggestions are refreshed, so a field
            // the user is typing in keeps its text.
            syncCanonicalText(projection)
            syncSuggestions()
        }
    }

    fun endEdit() {
        activeEditFieldId = null
        owner()?.endInspectorEdit()
    }

    /**
     * A field with an open edit has its draft committed through commitAndEnd; with no such field,
     * or no binding for it, only the edit is closed.
     */
    fun finishEditForGlobalCommand() {
        activeEditFieldId?.let { fieldId ->
            textBindings.firstOrNull { it.fieldId == fieldId }?.let { commitAndEnd(it) }
                ?: endEdit()
        } ?: endEdit()
    }

    fun hasFocusedField(): Boolean = textBindings.any { it.field.isFocused }

    /**
     * Resetting both keys to "" makes the next sync rebuild, whatever projection it receives.
     */
    fun detach() {
        endEdit()
        projectionKey = ""
        structureSignature = ""
        textBindings.clear()
        suggestionContainers.clear()
        suggestionSignatures.clear()
        container.clearAllChildren()
    }

    /**
     * For each editable field this adds a label, the text field and possibly a suggestion
     * container, in that order; read-only fields get one key/value row, and the divider and
     * buttons appear only when there are actions.
     */
    private fun rebuild(projection: StateTreeEditorInspectorProjection) {
        container.clearAllChildren()
        textBindings.clear()
        suggestionContainers.clear()
        suggestionSignatures.clear()
        projection.fields.forEach { field ->
            if (field.editable) {
                container.addChild(fieldLabel("state-tree-inspector-${safeId(field.id)}-label", field.label))
                container.addChild(editableField(field))
                // Only the field with id transition_event gets a suggestion container, and it
                // starts hidden until syncSuggestions finds entries.
                if (field.id == "transition_event") {
                    val suggestions = UIElement().apply {
                        id = "state-tree-inspector-${safeId(field.id)}-suggestions"
                        addClass("state-tree-inspector-suggestions")
                        display = false
                        layout { it.widthPercent(100f).flexDirection(FlexDirection.COLUMN) }
                    }
                    suggestionContainers[field.id] = suggestions
                    container.addChild(suggestions)
                }
            } else {
                container.addChild(readonlyRow("state-tree-inspector-${safeId(field.id)}", field.label, field.value))
            }
        }
        if (projection.actions.isNotEmpty()) {
            container.addChild(
                UIElement().apply {
                    addClass("state-tree-inspector-divider")
                    layout { it.widthPercent(100f).height(1f) }
                },
            )
            projection.actions.forEach { action -> container.addChild(actionButton(action)) }
        }
        // Runs after the bindings exist, because syncSuggestions looks up each container's binding
        // by field id.
        syncSuggestions()
    }

    private fun editableField(model: StateTreeEditorInspectorField): TextField {
        // Declared before the TextField because its listeners capture it; it is assigned only
        // after the field is built, so every handler checks it for null.
        var binding: TextBinding? = null
        val textField = TextField().apply {
            id = "state-tree-inspector-field-${safeId(model.id)}"
            addClass("state-tree-inspector-field")
            // Rejects any text longer than the field's maxLength.
            setTextValidator { it.length <= model.maxLength }
            layout { it.widthPercent(100f).height(20f) }
            setText(model.value, false)
            setTextResponder { raw ->
                if (suppressResponder) return@setTextResponder
                val currentBinding = binding ?: return@setTextResponder
                currentBinding.draftValue = raw
                // Fields that commit immediately open an edit and push every keystroke to the
                // owner; commitOnBlur fields only store the draft.
                if (!currentBinding.commitOnBlur) {
                    beginEdit(currentBinding.fieldId)
                    owner()?.updateInspectorField(currentBinding.fieldId, raw)
                }
            }
            // Losing focus, blurring or pressing Enter or keypad Enter commits the draft through
            // commitAndEnd.
            addEventListener("focusOut") { binding?.let(::commitAndEnd) }
            addEventListener("blur") { binding?.let(::commitAndEnd) }
            addEventListener("keyDown") { event ->
                if (event.keyCode == GLFW.GLFW_KEY_ENTER || event.keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                    binding?.let(::commitAndEnd)
                }
            }
        }
        binding = TextBinding(
            fieldId = model.id,
            field = textField,
            commitOnBlur = model.commitOnBlur,
            canonicalValue = { owner()?.inspectorProjection()?.fields?.firstOrNull { it.id == model.id }?.value.orEmpty() },
            draftValue = model.value,
        )
        textBindings.add(binding)
        return textField
    }

    private fun actionButton(action: StateTreeEditorInspectorAction): Button =
        Button().apply {
            id = "state-tree-inspector-action-${safeId(action.id)}"
            addClass("state-tree-inspector-action")
            if (action.destructive) addClass("danger")
            if (action.active) addClass("active")
            setText(Component.literal(action.label))
            layout { it.widthPercent(100f).height(20f) }
            // Closes any edit before the action runs, then clears both keys and forces a sync so
            // the panel is rebuilt from the state after the action.
            setOnClick {
                endEdit()
                owner()?.invokeInspectorAction(action.id)
                projectionKey = ""
                structureSignature = ""
                sync(force = true)
            }
        }

    private fun fieldLabel(id: String, value: String): Label =
        Label().apply {
            this.id = id
            addClass("state-tree-inspector-field-label")
            setText(Component.literal(value))
            layout { it.widthPercent(100f).height(14f) }
        }

    private fun readonlyRow(id: String, label: String, value: String): UIElement =
        UIElement().apply {
            this.id = id
            addClass("state-tree-inspector-row")
            layout { it.widthPercent(100f).height(20f).flexDirection(FlexDirection.ROW) }
            addChild(
                Label().apply {
                    addClass("state-tree-inspector-key")
                    setText(Component.literal(label))
                    layout { it.widthPercent(36f).heightPercent(100f) }
                },
            )
            addChild(
                Label().apply {
                    addClass("state-tree-inspector-value")
                    setText(Component.literal(value))
                    layout { it.flex(1f).heightPercent(100f) }
                },
            )
        }

    private fun syncSuggestions() {
        val activeOwner = owner() ?: return
        suggestionContainers.forEach { (fieldId, suggestionContainer) ->
            val binding = textBindings.firstOrNull { it.fieldId == fieldId } ?: return@forEach
            // Only a focused field asks the owner for suggestions; an unfocused one gets an empty
            // list, which hides its container.
            val suggestions = if (binding.field.isFocused) {
                activeOwner.inspectorSuggestions(fieldId, binding.field.text)
            } else {
                emptyList()
            }
            // An empty list gives "", so a container that is already empty is not rebuilt again.
            val signature = suggestions.joinToString("|") { "${it.value}:${it.label}:${it.description}" }
            if (suggestionSignatures[fieldId] == signature) return@forEach
            suggestionSignatures[fieldId] = signature
            suggestionContainer.clearAllChildren()
            suggestionContainer.display = suggestions.isNotEmpty()
            suggestions.forEachIndexed { index, suggestion ->
                suggestionContainer.addChild(
                    Button().apply {
                        id = "state-tree-inspector-${safeId(fieldId)}-suggestion-$index"
                        addClass("state-tree-inspector-suggestion")
                        setText(
                            Component.literal(
                                if (suggestion.description.isBlank()) suggestion.label
                                else "${suggestion.label}  ·  ${suggestion.description}",
                            ),
                        )
                        layout { it.widthPercent(100f).height(18f) }
                        setOnClick {
                            beginEdit(fieldId)
                            // The owner may return a normalized value; when it returns null, the
                            // suggestion's own value is shown.
                            val canonical = activeOwner.updateInspectorField(fieldId, suggestion.value) ?: suggestion.value
                            // Guards the programmatic setText so the responder does not treat it
                            // as a second, typed edit.
                            suppressResponder = true
                            try {
                                binding.field.setText(canonical, false)
                                binding.draftValue = canonical
                            } finally {
                                suppressResponder = false
                            }
                            endEdit()
                            // Dropping the cached signature forces the list to be rebuilt even
                            // when the new suggestions match the old ones.
                            suggestionSignatures.remove(fieldId)
                            syncSuggestions()
                        }
                    },
                )
            }
        }
    }

    /**
     * Calling this again for the same field does nothing; switching to another field closes the
     * previous edit before a new one opens.
     */
    private fun beginEdit(fieldId: String) {
        if (activeEditFieldId == fieldId) return
        endEdit()
        owner()?.beginInspectorEdit()
        activeEditFieldId = fieldId
    }

    /**
     * Fields that commit immediately already sent their value, so here only the edit is closed;
     * the edit ends only if this field holds it, and unfocused fields are then refreshed from the
     * owner.
     */
    private fun commitAndEnd(binding: TextBinding) {
        if (binding.commitOnBlur) {
            beginEdit(binding.fieldId)
            val canonical = owner()?.updateInspectorField(binding.fieldId, binding.draftValue)
            if (canonical != null) {
                binding.draftValue = canonical
            }
        }
        if (activeEditFieldId == binding.fieldId) {
            endEdit()
        }
        syncCanonicalText(owner()?.inspectorProjection())
    }

    /**
     * Focused fields are skipped so that text being typed is never overwritten; a field missing
     * from the projection falls back to its canonicalValue lookup.
     */
    private fun syncCanonicalText(projection: StateTreeEditorInspectorProjection?) {
        val fieldsById = projection?.fields?.associateBy { it.id }.orEmpty()
        suppressResponder = true
        try {
            textBindings.forEach { binding ->
                if (!binding.field.isFocused) {
                    val value = fieldsById[binding.fieldId]?.value ?: binding.canonicalValue()
                    binding.draftValue = value
                    // Text is set only when it differs, so unchanged fields are not touched.
                    if (binding.field.text != value) {
                        binding.field.setText(value, false)
                    }
                }
            }
        } finally {
            suppressResponder = false
        }
    }

    /**
     * Replaces every character other than letters, digits, '-' and '_' with '-', for example
     * "transition event.1" becomes "transition-event-1".
     */
    private fun safeId(value: String): String =
        value.map { if (it.isLetterOrDigit() || it == '-' || it == '_') it else '-' }.joinToString("")

    /**
     * Links a projection field id to its TextField; draftValue holds the text most recently typed
     * or synced.
     */
    private data class TextBinding(
        val fieldId: String,
        val field: TextField,
        val commitOnBlur: Boolean,
        val canonicalValue: () -> String,
        var draftValue: String,
    )
}
