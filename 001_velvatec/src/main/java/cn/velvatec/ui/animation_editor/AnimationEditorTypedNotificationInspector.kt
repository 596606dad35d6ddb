/*
 * Builds and refreshes the Inspector form for one selected animation notification from its catalog
 * descriptor. A caller invokes sync with fresh details. sync tears down and rebuilds the form only
 * when the item, its editability, its notify type or its set of visible fields changes. Otherwise
 * it just rewrites unfocused text fields from current data. Each edit goes out through the
 * injected update callbacks. A successful edit from a button, tag picker or option menu clears
 * projectionKey, so the next sync rebuilds. The shared suppressResponder flag keeps programmatic
 * setText calls from being sent back as user edits.
 */
package cn.velvatec.ui.animation_editor

import cn.velvatec.action.notifications.sound.client.ActionSoundResourceCatalog
import cn.velvatec.animation.playback.notify.AnimationNotifyDescriptor
import cn.velvatec.effect.particle.client.ParticleResourceCatalog
import cn.velvatec.tools.common.authoring.AuthoringFieldEditorPlacement
import cn.velvatec.tools.common.authoring.AuthoringFieldSchema
import cn.velvatec.tools.common.authoring.AuthoringFieldType
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField
import dev.vfyjxf.taffy.style.FlexDirection
import java.util.Locale
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.network.chat.Component

/** Renders the catalog-declared animation notification authoring schema in the Inspector panel. */
internal class AnimationEditorTypedNotificationInspector(
    private val container: UIElement,
    private val detailsProvider: () -> AnimationEditorNotificationDetails?,
    private val updateName: (String) -> Boolean,
    private val updateDuration: (String) -> Boolean,
    private val updateTypedField: (String, Any?) -> Boolean,
    private val bones: () -> List<String> = { emptyList() },
    private val locators: () -> List<String> = { emptyList() },
    private val openContextMenu: (ContextMenu) -> Unit = {},
    private val openTagSelection: (title: String, currentTags: Set<String>, onTagSelected: (Set<String>) -> Unit) -> Unit =
        { _, _, _ -> },
) {
    // Pairs a text field with a lambda that reads its current value from detailsProvider, so
    // syncCanonicalText can refresh the field without rebuilding.
    private data class TextBinding(
        val field: TextField,
        val canonicalValue: () -> String,
    )

    // A single option-menu entry. The label defaults to the stored value, as for bone, socket and
    // particle identifiers, which show as-is.
    private data class FieldOption(
        val value: String,
        val label: String = value,
    )

    // Signature of the last built layout. A null value forces the next sync to rebuild, so callers
    // set it to null after any edit that changes button selection or visible fields.
    private var projectionKey: String? = null
    // While true, text responders ignore changes, so text set by code does not call the mutation
    // callbacks.
    private var suppressResponder = false
    // Holds every text field made since the last rebuild. Focus queries and canonical text syncs
    // use it, and both clear it before the container's children are removed.
    private val textBindings = mutableListOf<TextBinding>()

    // The key lists the visible field names and types but not their values. Changing a value alone
    // keeps the layout, unless a visibility predicate reacts to it, which changes the list.
    fun sync(details: AnimationEditorNotificationDetails) {
        val descriptor = AnimationEditorNotifyCatalog.descriptor(details.node.typedNotifyType)
        val visibleFields = descriptor?.let { visibleTypedFields(details.node, it) }.orEmpty()
        val key = buildString {
            append(details.item.id).append('|')
            append(details.item.editable).append('|')
            append(details.node.typedNotifyType).append('|')
            visibleFields.forEach { field -> append(field.name).append(':').append(field.type.name).append(';') }
        }
        // A structural change, such as selecting a different item or toggling a field's
        // visibility, rebuilds. rebuild already syncs text, so this returns early.
        if (key != projectionKey) {
            rebuild(details, descriptor, visibleFields, key)
            return
        }
        syncCanonicalText()
    }

    // Does nothing when nothing is built. Clearing projectionKey makes the next sync rebuild from
    // scratch.
    fun detach() {
        if (projectionKey == null && textBindings.isEmpty()) return
        projectionKey = null
        textBindings.clear()
        container.clearAllChildren()
    }

    // Callers can use this to avoid handling input meant for a text field currently being edited.
    fun hasFocusedTextField(): Boolean =
        textBindings.any { it.field.isFocused }

    fun blurFocusedTextFields() {
        textBindings.forEach { binding ->
            if (binding.field.isFocused) binding.field.blur()
        }
    }

    // The name field exists only for editable items, so read-only notifications return false here.
    fun focusNameField(): Boolean {
        val field = textBindings.firstOrNull { it.field.id == "animation-editor-inspector-notification-name" }?.field ?: return false
        field.focus()
        return true
    }

    // Components are added in a fixed order: header, type line, then either the read-only notice
    // or the name, optional duration and typed fields.
    private fun rebuild(
        details: AnimationEditorNotificationDetails,
        descriptor: AnimationNotifyDescriptor?,
        visibleFields: List<AuthoringFieldSchema>,
        key: String,
    ) {
        projectionKey = key
        // Bindings are cleared together with the children, so no stale field stays bound after
        // rebuilding.
        textBindings.clear()
        container.clearAllChildren()
        container.addChild(sectionLabel("animation-editor-inspector-selected-notification", details.item.displayName))
        container.addChild(readOnlyLine("animation-editor-inspector-notification-type", details.item.typeId))

        // Read-only items get no text fields, which leaves textBindings empty for them.
        if (!details.item.editable) {
            container.addChild(
                readOnlyLine(
                    "animation-editor-inspector-notification-read-only",
                    aeText("notification.status.default_read_only"),
                ),
            )
            return
        }

        // The value lambda reads through detailsProvider, not the captured details, so later syncs
        // show the latest name.
        addTextField(
            id = "animation-editor-inspector-notification-name",
            label = aeText("field.name"),
            value = { detailsProvider()?.item?.displayName.orEmpty() },
            maxLength = 128,
            mutation = updateName,
        )

        // Only NOTIFY_STATE nodes have a duration, so other node types get no duration field.
        if (details.node.nodeType == AnimationEditorNodeType.NOTIFY_STATE) {
            addTextField(
                id = "animation-editor-inspector-notification-duration",
                label = aeText("field.duration_seconds"),
                value = { detailsProvider()?.node?.duration?.let(::formatFloat).orEmpty() },
                maxLength = 32,
                mutation = updateDuration,
            )
        }

        // Without a descriptor, visibleFields is empty and only the name and duration fields are
        // shown.
        descriptor?.let { notificationDescriptor ->
            visibleFields.forEach { field -> addTypedField(notificationDescriptor, field) }
        }
        // Fills fields with their canonical text while suppressing responders, so the initial fill
        // is not reported as an edit.
        syncCanonicalText()
    }

    // Picks the widget from the schema type. Booleans become a toggle button, enums a row of
    // buttons, VEC3 three numeric fields, and other listed types a single text field, with an
    // option picker where one applies.
    private fun addTypedField(
        descriptor: AnimationNotifyDescriptor,
        field: AuthoringFieldSchema,
    ) {
        val label = AnimationEditorNotifyI18n.fieldLabel(descriptor, field)
        when (field.type) {
            AuthoringFieldType.BOOLEAN -> {
                container.addChild(fieldLabel("animation-editor-inspector-notification-${safeId(field.name)}-label", label))
                // Only a stored Boolean true counts as on. Any other value, including null or the
                // string "true", reads as off.
                val current = typedValue(descriptor, field) == true
                container.addChild(
                    choiceButton(
                        id = "animation-editor-inspector-notification-${safeId(field.name)}-boolean",
                        text = AnimationEditorI18n.onOff(current),
                        selected = current,
                    ) {
                        // The click negates current as captured when the layout was built.
                        // Clearing projectionKey rebuilds, so the next click sees the new value.
                        if (updateTypedField(field.name, !current)) projectionKey = null
                    },
                )
            }

            AuthoringFieldType.ENUM -> {
                container.addChild(fieldLabel("animation-editor-inspector-notification-${safeId(field.name)}-label", label))
                // Enum matching ignores case. A stored "Left", for example, selects the option
                // "left".
                val current = typedValue(descriptor, field)?.toString().orEmpty()
                val row = UIElement()
                row.addClass("animation-editor-inspector-choice-row")
                row.layout { layout ->
                    layout.widthPercent(100.0f).flexDirection(FlexDirection.ROW)
                }
                // Each button id joins the field and option through safeId. For field "Mode" and
                // option "Fast In", the id ends in "-mode-fast-in".
                field.options.forEach { option ->
                    row.addChild(
                        choiceButton(
                            id = "animation-editor-inspector-notification-${safeId(field.name)}-${safeId(option)}",
                            text = AnimationEditorNotifyI18n.enumOption(descriptor, field, option),
                            selected = option.equals(current, ignoreCase = true),
                        ) {
                            if (updateTypedField(field.name, option)) projectionKey = null
                        },
                    )
                }
                container.addChild(row)
            }

            AuthoringFieldType.VEC3 -> {
                container.addChild(fieldLabel("animation-editor-inspector-notification-${safeId(field.name)}-label", label))
                val row = UIElement()
                row.addClass("animation-editor-inspector-vec3-row")
                row.layout { layout ->
                    layout.widthPercent(100.0f).flexDirection(FlexDirection.ROW)
                }
                // Makes one text field per axis. Each reads and writes only its own index of the
                // three-component list.
                repeat(3) { index ->
                    val component = createTextField(
                        id = "animation-editor-inspector-notification-${safeId(field.name)}-$index",
                        value = {
                            typedValue(descriptor, field)
                                ?.let { typedVec3Components(it)[index] }
                                ?.let(::formatDouble)
                                .orEmpty()
                        },
                        maxLength = 32,
                        mutation = { value ->
                            val node = detailsProvider()?.node ?: return@createTextField false
                            val components = typedVec3Components(node.typedFields[field.name] ?: typedValue(descriptor, field)).toMutableList()
                            val parsed = value.trim().toDoubleOrNull() ?: return@createTextField false
                            components[index] = parsed
                            updateTypedField(field.name, components)
                        },
                    )
                    component.addClass("animation-editor-inspector-vec3-field")
                    component.layout { layout -> layout.flex(1.0f).height(18.0f) }
                    row.addChild(component)
                }
                container.addChild(row)
            }

            // These types all edit as raw text. The stored value is sent back as a String, and
            // parsing or validation is left to updateTypedField.
            AuthoringFieldType.FLOAT,
            AuthoringFieldType.INT,
            AuthoringFieldType.STRING,
            AuthoringFieldType.GAMEPLAY_TAG,
            AuthoringFieldType.BONE,
            AuthoringFieldType.SOCKET,
            AuthoringFieldType.JSON,
            -> {
                val textField = addTextField(
                    id = "animation-editor-inspector-notification-${safeId(field.name)}",
                    label = label,
                    value = {
                        val value = detailsProvider()?.node?.typedFields?.get(field.name) ?: field.defaultValue
                        formatTypedValue(value)
                    },
                    maxLength = if (field.type == AuthoringFieldType.JSON) 2048 else 256,
                    mutation = { value -> updateTypedField(field.name, value) },
                )
                // Option availability is checked once, against the node at build time. A rebuild
                // picks up later changes.
                val node = detailsProvider()?.node
                if (field.type == AuthoringFieldType.GAMEPLAY_TAG) {
                    // Gameplay tags open the tag selection picker instead of the option menu.
                    textField.addClass("animation-editor-inspector-field-with-options")
                    textField.addEventListener("mouseDown", { openGameplayTagOptions(field, textField) })
                } else if (node != null && hasFieldOptions(node, field)) {
                    textField.addClass("animation-editor-inspector-field-with-options")
                    textField.addEventListener("mouseDown", { openFieldOptions(field, textField) })
                }
            }
        }
    }

    // Shows the tag picker with at most one current tag. An empty or blank stored value means no
    // tag is selected.
    private fun openGameplayTagOptions(field: AuthoringFieldSchema, textField: TextField) {
        val currentValue = detailsProvider()?.node?.typedFields?.get(field.name)?.toString()?.trim().orEmpty()
        val currentTags = if (currentValue.isEmpty()) emptySet() else setOf(currentValue)
        openTagSelection(aeText("tag.select_title"), currentTags) { selection ->
            if (selection.size > 1) {
                return@openTagSelection
            }
            val selectedValue = selection.singleOrNull().orEmpty()
            // The text is set under suppression so the responder does not send a second update
            // alongside the explicit one below.
            suppressResponder = true
            try {
                textField.setText(selectedValue, false)
            } finally {
                suppressResponder = false
            }
            if (updateTypedField(field.name, selectedValue)) {
                projectionKey = null
            }
        }
    }

    // Bone and socket fields always offer options. String fields offer them only when they are
    // recognised sound or particle resource fields.
    private fun hasFieldOptions(
        node: AnimationEditorNotifyNode,
        field: AuthoringFieldSchema,
    ): Boolean = field.type == AuthoringFieldType.BONE ||
        field.type == AuthoringFieldType.SOCKET ||
        (field.type == AuthoringFieldType.STRING && (isSoundResourceField(node, field) || isParticleResourceField(node, field)))

    // Builds a context menu of candidate values just below the text field, with entries matching
    // the stored value marked as selected.
    private fun openFieldOptions(
        field: AuthoringFieldSchema,
        textField: TextField,
    ) {
        val node = detailsProvider()?.node ?: return
        val options = fieldOptions(node, field)
        // An empty list, for example with no bones loaded, opens no menu, so clicking the field
        // just edits it as text.
        if (options.isEmpty()) return
        val current = node.typedFields[field.name]?.toString().orEmpty()
        val actions = options.map { option ->
            ContextAction(
                label = option.label,
                action = {
                    suppressResponder = true
                    try {
                        textField.setText(option.value, false)
                    } finally {
                        suppressResponder = false
                    }
                    if (updateTypedField(field.name, option.value)) {
                        projectionKey = null
                    }
                },
            )
        }
        openContextMenu(
            ContextMenu(
                x = textField.contentX.toInt(),
                y = (textField.contentY + textField.contentHeight + 2.0f).toInt(),
                actions = actions,
                selectedLabels = options.filter { it.value == current }.mapTo(LinkedHashSet()) { it.label },
            ),
        )
    }

    // Resolves candidates from the injected bones and locators providers or from the resource
    // catalogs. Types with no source give an empty list.
    private fun fieldOptions(
        node: AnimationEditorNotifyNode,
        field: AuthoringFieldSchema,
    ): List<FieldOption> = when (field.type) {
        AuthoringFieldType.BONE -> bones().map(::FieldOption)
        AuthoringFieldType.SOCKET -> locators().map(::FieldOption)
        AuthoringFieldType.STRING -> when {
            isSoundResourceField(node, field) -> {
                val snapshot = ActionSoundResourceCatalog.snapshot()
                ActionSoundResourceCatalog.displayOptions(snapshot.identifiers).map { FieldOption(it.identifier, it.label) }
            }
            isParticleResourceField(node, field) -> {
                // The vanilla particle window always uses vanilla particles. Other particle
                // notifies follow their "particle_source" field, and a missing source falls
                // through to the particle catalog.
                val source = if (node.typedNotifyType == "dbe:vanilla_particle_window") {
                    "vanilla"
                } else {
                    node.typedFields["particle_source"]?.toString()
                }
                if (source.equals("vanilla", ignoreCase = true)) {
                    // Registry keys are sorted as strings so the menu order is stable.
                    BuiltInRegistries.PARTICLE_TYPE.keySet().map { it.toString() }.sorted().map(::FieldOption)
                } else {
                    ParticleResourceCatalog.identifiers().map(::FieldOption)
                }
            }
            else -> emptyList()
        }
        else -> emptyList()
    }

    // Only some notify types mark a string field as a sound id, and the field name differs per
    // type, so both must match.
    private fun isSoundResourceField(
        node: AnimationEditorNotifyNode,
        field: AuthoringFieldSchema,
    ): Boolean = field.type == AuthoringFieldType.STRING && when (node.typedNotifyType) {
        "dbe:sound_effect_window" -> field.name == "sound_id"
        "dbe:attack_window" -> field.name == "hit_sound_id"
        else -> false
    }

    private fun isParticleResourceField(
        node: AnimationEditorNotifyNode,
        field: AuthoringFieldSchema,
    ): Boolean = field.type == AuthoringFieldType.STRING && field.name == "particle_id" &&
        node.typedNotifyType in setOf("dbe:particle_effect_window", "dbe:vanilla_particle_window")

    // Falls back in order: the node's stored value, the descriptor's default, then the schema
    // default. With no details at all, it uses the schema default straight away.
    private fun typedValue(
        descriptor: AnimationNotifyDescriptor,
        field: AuthoringFieldSchema,
    ): Any? {
        val node = detailsProvider()?.node ?: return field.defaultValue
        return node.typedFields[field.name]
            ?: descriptor.defaultFields()[field.name]
            ?: field.defaultValue
    }

    private fun visibleTypedFields(
        node: AnimationEditorNotifyNode,
        descriptor: AnimationNotifyDescriptor,
    ): List<AuthoringFieldSchema> {
        // Node values override the defaults in the merged map, so each visibility predicate sees
        // the effective values, even for fields never set on the node.
        val fields = descriptor.defaultFields().apply { putAll(node.typedFields) }
        // Only STANDARD-placement fields are shown here, so fields with other placements are left
        // out of this form.
        return descriptor.fields.filter { field ->
            field.editorPlacement == AuthoringFieldEditorPlacement.STANDARD && field.isVisible(fields)
        }
    }

    // Adds a label plus a text field and returns the field, so callers can attach option pickers
    // to it.
    private fun addTextField(
        id: String,
        label: String,
        value: () -> String,
        maxLength: Int,
        mutation: (String) -> Boolean,
    ): TextField {
        container.addChild(fieldLabel("$id-label", label))
        val field = createTextField(id, value, maxLength, mutation)
        container.addChild(field)
        return field
    }

    // Creates a field that is registered in textBindings but not added to any parent, so the VEC3
    // row can place it itself.
    private fun createTextField(
        id: String,
        value: () -> String,
        maxLength: Int,
        mutation: (String) -> Boolean,
    ): TextField {
        val field = TextField()
        field.id = id
        field.addClass("animation-editor-inspector-field")
        // The validator only limits length. Content is checked later by the mutation callback.
        field.setTextValidator { text -> text.length <= maxLength }
        field.layout { layout -> layout.widthPercent(100.0f).height(18.0f) }
        field.setText(value(), false)
        field.setTextResponder { text ->
            if (!suppressResponder) mutation(text)
        }
        textBindings += TextBinding(field, value)
        return field
    }

    private fun syncCanonicalText() {
        suppressResponder = true
        try {
            // Focused fields are skipped so text the user is typing is not overwritten. Unchanged
            // fields are not set again.
            textBindings.forEach { binding ->
                if (!binding.field.isFocused) {
                    val canonical = binding.canonicalValue()
                    if (binding.field.text != canonical) binding.field.setText(canonical, false)
                }
            }
        } finally {
            suppressResponder = false
        }
    }

    private fun sectionLabel(id: String, text: String): Label = Label().apply {
        this.id = id
        addClass("animation-editor-inspector-section")
        leftAlignEditorText(this)
        setText(Component.literal(text))
    }

    private fun fieldLabel(id: String, text: String): Label = Label().apply {
        this.id = id
        addClass("animation-editor-inspector-form-label")
        leftAlignEditorText(this)
        setText(Component.literal(text))
    }

    private fun readOnlyLine(id: String, text: String): Label = Label().apply {
        this.id = id
        addClass("animation-editor-inspector-muted")
        leftAlignEditorText(this)
        setText(Component.literal(text))
    }

    private fun choiceButton(id: String, text: String, selected: Boolean, click: () -> Unit): Button = Button().apply {
        this.id = id
        addClass("animation-editor-inspector-choice")
        if (selected) addClass("selected")
        leftAlignEditorText(this)
        setOverflowVisible(false)
        setText(Component.literal(text))
        layout { layout -> layout.flex(1.0f).height(18.0f) }
        setOnClick { click() }
    }

    // Floats and doubles go through three-decimal formatting, while other numbers and objects use
    // toString. Null gives "".
    private fun formatTypedValue(value: Any?): String = when (value) {
        is Float -> formatFloat(value)
        is Double -> formatDouble(value)
        is Number -> value.toString()
        else -> value?.toString().orEmpty()
    }

    // Always returns three components. "1, 2" splits into "1", "" and "2", the blank part is
    // dropped, and padding gives [1.0, 2.0, 0.0]. Entries that are not numbers are dropped, which
    // shifts later values down, and extra values are ignored.
    private fun typedVec3Components(value: Any?): List<Double> {
        val parsed = when (value) {
            is Iterable<*> -> value.mapNotNull { item -> (item as? Number)?.toDouble() ?: item?.toString()?.toDoubleOrNull() }
            is Array<*> -> value.mapNotNull { item -> (item as? Number)?.toDouble() ?: item?.toString()?.toDoubleOrNull() }
            else -> value?.toString()
                ?.split(',', ' ', ';')
                ?.filter(String::isNotBlank)
                ?.mapNotNull(String::toDoubleOrNull)
                .orEmpty()
        }
        return List(3) { index -> parsed.getOrElse(index) { 0.0 } }
    }

    // Rounds to three decimals in Locale.ROOT, which always uses a dot as separator, then trims
    // trailing zeros and the dot: 1.25 gives "1.250" then "1.25", and 2.0 gives "2".
    private fun formatFloat(value: Float): String =
        String.format(Locale.ROOT, "%.3f", value).trimEnd('0').trimEnd('.').ifBlank { "0" }

    private fun formatDouble(value: Double): String =
        String.format(Locale.ROOT, "%.3f", value).trimEnd('0').trimEnd('.').ifBlank { "0" }

    // Lowercases the text and turns every character that is not a letter or digit into '-', so
    // "sound_id" becomes "sound-id". Distinct names can therefore map to the same id.
    private fun safeId(value: String): String = value
        .lowercase(Locale.ROOT)
        .map { character -> if (character.isLetterOrDigit()) character else '-' }
        .joinToString("")
}
