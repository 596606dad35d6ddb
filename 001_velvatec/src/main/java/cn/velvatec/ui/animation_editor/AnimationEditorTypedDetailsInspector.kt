/*
 * Builds the inspector form for the selected animation notify node inside `container` and turns
 * edits into calls on `AnimationEditorDocument`. `syncNode` computes a structure key from the node
 * and its visible fields. When the key changes, `rebuild` clears the container and recreates
 * labels, text fields, choice buttons and dedicated-field buttons; otherwise only unfocused text
 * fields are refreshed from their canonical getters. Typing is grouped into one document undo
 * transaction per field, which closes on blur, focus loss or Enter. Button, menu and tag choices
 * each get their own transaction through `discreteUndo` and set `projectionKey` to null, so the
 * next `syncNode` rebuilds. `suppressResponder` is raised around programmatic `setText` calls so
 * those writes do not feed back into the document.
 */
package cn.velvatec.ui.animation_editor

import cn.velvatec.action.asset.ActionSectionMarkers
import cn.velvatec.action.editor.animation.AnimationEditorActionRouteSelector
import cn.velvatec.action.notifications.sound.ActionSoundWindowConfig
import cn.velvatec.action.notifications.sound.client.ActionSoundResourceCatalog
import cn.velvatec.action.storage.ActionAssetStorage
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
import java.util.UUID

import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.network.chat.Component

import org.lwjgl.glfw.GLFW

/**
 * The callbacks let the host show status text, open dedicated-field editors, context menus and a
 * tag picker. Their defaults do nothing, so an inspector built without them silently ignores those
 * requests.
 */
internal class AnimationEditorTypedDetailsInspector(
    private val container: UIElement,
    private val document: AnimationEditorDocument,
    private val showStatus: (String) -> Unit,
    private val openDedicatedField: (String) -> Unit = {},
    private val openContextMenu: (ContextMenu) -> Unit = {},
    private val openTagSelection: (String, Set<String>, (Set<String>) -> Unit) -> Unit =
        { _, _, _ -> },
) {
    // Structure key of the form currently shown. Null means nothing is projected, or that the next
    // `syncNode` must rebuild even if the computed key is unchanged; choice handlers rely on this.
    private var projectionKey: String? = null
    // GUID of the node the form was built for. `selectedNode` resolves it against `document.nodes`
    // on every call, so getters and handlers read current document state instead of the node
    // captured at build time.
    private var projectedNodeGuid: UUID? = null
    // Together with `undoTransactionOpen`, tracks the single open text-edit transaction. It is
    // reused only while the same field id keeps typing.
    private var activeUndoFieldId: String? = null
    private var undoTransactionOpen = false
    // True while this class writes into text fields itself, so their responders skip document
    // updates and undo handling.
    private var suppressResponder = false
    // Identifier of the sound last auditioned from the sound menu. Choosing that entry again
    // commits it. It is cleared on rebuild, detach and commit.
    private var previewedSoundOption: String? = null

    // Every text field created since the last rebuild, paired with its getter. Used for resync,
    // focus queries and the name-field lookup.
    private val textBindings = mutableListOf<TextBinding>()

    private data class TextBinding(
        val id: String,
        val field: TextField,
        val canonicalValue: () -> String,
    )

    fun syncNode(node: AnimationEditorNotifyNode) {
        // Only standard typed notifies get a descriptor. Other nodes get null, so they show no
        // typed or dedicated fields.
        val descriptor = node
            .takeIf { it.isStandardTypedNotify }
            ?.let { AnimationEditorNotifyCatalog.descriptor(it.typedNotifyType) }
        val visibleFields = descriptor?.let { visibleTypedFields(node, it) } ?: emptyList()
        val visibleDedicatedFields = descriptor?.let { visibleDedicatedFields(node, it) } ?: emptyList()
        // 键描述当前界面结构；结构不变时只同步文本
        val nextKey = buildString {
            append(node.guid).append('|')
            append(node.nodeType.name).append('|')
            append(node.typedNotifyType).append('|')
            append(node.usesRawPayloadEditor).append('|')
            // BOOLEAN and ENUM values go into the key because their buttons bake in the current
            // value when built. For example, a flag flipping from true to false turns
            // "flag:BOOLEAN=true;" into "flag:BOOLEAN=false;" and forces a rebuild, while a
            // changed FLOAT value leaves the key alone and only updates text.
            visibleFields.forEach { field ->
                append(field.name).append(':').append(field.type.name)
                if (field.type == AuthoringFieldType.BOOLEAN || field.type == AuthoringFieldType.ENUM) {
                    append('=').append(descriptor?.let { typedValue(node, it, field) })
                }
                append(';')
            }
            visibleDedicatedFields.forEach { field -> append("dedicated:").append(field.name).append(';') }
        }

        // A different key covers another node, another notify type, a raw/typed switch, a changed
        // field set or a changed discrete value.
        if (nextKey != projectionKey) {
            rebuild(node, descriptor, visibleFields, visibleDedicatedFields, nextKey)
        } else {
            syncCanonicalText()
        }
    }

    fun detach() {
        // Returns early when nothing is projected, so repeated calls skip the transaction and
        // container work.
        if (projectionKey == null && textBindings.isEmpty()) return
        // Closes any open text transaction before the fields that own it are removed.
        endUndoTransaction()
        previewedSoundOption = null
        projectionKey = null
        projectedNodeGuid = null
        textBindings.clear()
        container.clearAllChildren()
    }

    fun hasFocusedTextField(): Boolean = textBindings.any { it.field.isFocused }

    fun hasPendingUndoTransaction(): Boolean = undoTransactionOpen

    // Blurring fires each field's "blur" listener, which closes that field's undo transaction.
    fun blurFocusedTextFields() {
        textBindings.forEach { binding ->
            if (binding.field.isFocused) {
                binding.field.blur()
            }
        }
    }

    // Returns false when no form is built, for example after `detach`, since the name field is
    // then absent from `textBindings`.
    fun focusNodeNameField(): Boolean {
        val field = textBindings
            .firstOrNull { it.id == "animation-editor-inspector-node-name" }
            ?.field
            ?: return false
        field.focus()
        return true
    }

    fun endUndoTransaction() {
        // The document transaction is ended only if this class opened one, but the flags are reset
        // in every case.
        if (undoTransactionOpen) {
            document.endUndoTransaction()
        }
        undoTransactionOpen = false
        activeUndoFieldId = null
    }

    private fun rebuild(
        node: AnimationEditorNotifyNode,
        descriptor: AnimationNotifyDescriptor?,
        visibleFields: List<AuthoringFieldSchema>,
        visibleDedicatedFields: List<AuthoringFieldSchema>,
        nextKey: String,
    ) {
        // Closes pending edits and resets state before clearing, so no old field keeps an open
        // transaction or a binding to a removed widget.
        endUndoTransaction()
        previewedSoundOption = null
        projectionKey = nextKey
        projectedNodeGuid = node.guid
        textBindings.clear()
        container.clearAllChildren()

        container.addChild(sectionLabel("animation-editor-inspector-selected-node", node.name))
        container.addChild(readOnlyLine("animation-editor-inspector-selected-node-type", node.nodeType.label))
        // Getters read `selectedNode()` rather than the `node` parameter, so later resyncs show
        // the document's current values. Length limits are 128 for the name, 32 for numbers and 16
        // for the track.
        addTextField("animation-editor-inspector-node-name", aeText("field.name"), { selectedNode()?.name.orEmpty() }, 128) {
            document.updateSelectedName(it)
        }
        addTextField("animation-editor-inspector-node-start", aeText("field.start_seconds"), { selectedNode()?.startTime?.formatFloat().orEmpty() }, 32) {
            document.updateSelectedTime(it)
        }
        addTextField("animation-editor-inspector-node-track", aeText("field.track"), { selectedNode()?.trackIndex?.toString().orEmpty() }, 16) {
            document.updateSelectedTrack(it)
        }
        // Duration is shown only for NOTIFY_STATE nodes. Trigger weight is shown for every type
        // except SYNC_MARKER.
        if (node.nodeType == AnimationEditorNodeType.NOTIFY_STATE) {
            addTextField("animation-editor-inspector-node-duration", aeText("field.duration_seconds"), { selectedNode()?.duration?.formatFloat().orEmpty() }, 32) {
                document.updateSelectedDuration(it)
            }
        }
        if (node.nodeType != AnimationEditorNodeType.SYNC_MARKER) {
            addTextField("animation-editor-inspector-node-trigger", aeText("field.trigger"), { selectedNode()?.triggerWeight?.formatFloat().orEmpty() }, 32) {
                document.updateSelectedTriggerWeight(it)
            }
        }

        // The raw payload editor replaces all typed and dedicated fields. Its label depends on
        // whether the node is a legacy script notify.
        if (node.usesRawPayloadEditor) {
            addTextField(
                "animation-editor-inspector-node-payload",
                if (node.isLegacyScriptNotify) aeText("field.raw_script") else aeText("field.class_payload"),
                { selectedNode()?.payloadClass.orEmpty() },
                2048,
            ) { document.updateSelectedPayload(it) }
        } else if (descriptor != null) {
            visibleFields.forEach { field ->
                addTypedField(node, descriptor, field)
            }
            // Each dedicated field gets a label and a button that passes the field name to
            // `openDedicatedField`. "glow_override" gets its own button text.
            visibleDedicatedFields.forEach { field ->
                container.addChild(
                    fieldLabel(
                        "animation-editor-inspector-dedicated-${field.name.safeId()}-label",
                        AnimationEditorNotifyI18n.fieldLabel(descriptor, field),
                    ),
                )
                container.addChild(
                    Button().apply {
                        id = "animation-editor-inspector-dedicated-${field.name.safeId()}"
                        addClass("animation-editor-inspector-choice")
                        leftAlignEditorText()
                        setText(Component.literal(if (field.name == "glow_override") aeText("particle_glow.open") else aeText("field.edit_dedicated")))
                        layout { it.widthPercent(100f).height(18f) }
                        setOnClick { openDedicatedField(field.name) }
                    },
                )
            }
        }
        // Aligns every new field with its getter while responders are suppressed.
        syncCanonicalText()
    }

    // Maps each schema type to its widget. Discrete types write through `discreteUndo`; text types
    // write on every change.
    private fun addTypedField(
        node: AnimationEditorNotifyNode,
        descriptor: AnimationNotifyDescriptor,
        field: AuthoringFieldSchema,
    ) {
        val label = AnimationEditorNotifyI18n.fieldLabel(descriptor, field)
        when (field.type) {
            AuthoringFieldType.BOOLEAN -> {
                container.addChild(fieldLabel("animation-editor-inspector-typed-${field.name.safeId()}-label", label))
                // Anything other than a Boolean is shown and toggled as false.
                val value = typedValue(node, descriptor, field) as? Boolean ?: false
                container.addChild(
                    choiceButton(
                        "animation-editor-inspector-typed-${field.name.safeId()}-boolean",
                        AnimationEditorI18n.onOff(value),
                        selected = value,
                    ) {
                        // Writes the negation of the value captured at build time. This stays
                        // correct because the BOOLEAN value is part of the key, so any change
                        // rebuilds and captures the value again.
                        discreteUndo { document.updateSelectedTypedField(field.name, !value) }
                        projectionKey = null
                    },
                )
            }

            AuthoringFieldType.ENUM -> {
                container.addChild(fieldLabel("animation-editor-inspector-typed-${field.name.safeId()}-label", label))
                // Options match case-insensitively. For example, a stored "Left" highlights option
                // "left".
                val current = typedValue(node, descriptor, field)?.toString().orEmpty()
                val row = UIElement().apply {
                    addClass("animation-editor-inspector-choice-row")
                    layout { it.widthPercent(100f).flexDirection(FlexDirection.ROW) }
                }
                field.options.forEach { option ->
                    row.addChild(
                        choiceButton(
                            "animation-editor-inspector-typed-${field.name.safeId()}-${option.safeId()}",
                            AnimationEditorNotifyI18n.enumOption(descriptor, field, option),
                            selected = option.equals(current, ignoreCase = true),
                        ) {
                            discreteUndo { document.updateSelectedTypedField(field.name, option) }
                            projectionKey = null
                        },
                    )
                }
                container.addChild(row)
            }

            AuthoringFieldType.VEC3 -> {
                container.addChild(fieldLabel("animation-editor-inspector-typed-${field.name.safeId()}-label", label))
                val row = UIElement().apply {
                    addClass("animation-editor-inspector-vec3-row")
                    layout { it.widthPercent(100f).flexDirection(FlexDirection.ROW) }
                }
                // Builds one text field per component, with indices 0 to 2, all in one flex row.
                repeat(3) { component ->
                    val componentId = "animation-editor-inspector-typed-${field.name.safeId()}-$component"
                    val textField = createTextField(
                        componentId,
                        { selectedNode()?.let { formatDouble(typedValue(it, descriptor, field).typedVec3Components()[component]) }.orEmpty() },
                        32,
                    ) { value ->
                        selectedNode()?.let { currentNode ->
                            val components = typedValue(currentNode, descriptor, field).typedVec3Components().toMutableList()
                            // Input that does not parse leaves the document unchanged. For
                            // example, typing a lone "-" keeps the old component. Otherwise the
                            // whole three-element list is written back, with missing components
                            // padded to 0.0 by `typedVec3Components`.
                            val parsed = value.trim().toDoubleOrNull()
                            if (parsed != null) {
                                components[component] = parsed
                                document.updateSelectedTypedField(field.name, components)
                            }
                        }
                    }.apply {
                        addClass("animation-editor-inspector-vec3-field")
                        layout { it.flex(1f).height(18f) }
                    }
                    row.addChild(textField)
                }
                container.addChild(row)
            }

            AuthoringFieldType.FLOAT,
            AuthoringFieldType.INT,
            AuthoringFieldType.STRING,
            AuthoringFieldType.GAMEPLAY_TAG,
            AuthoringFieldType.BONE,
            AuthoringFieldType.SOCKET,
            AuthoringFieldType.JSON,
            -> {
                // JSON fields allow 2048 characters and other text types allow 256. The getter
                // formats the stored value, or the schema default, through `formatTypedValue`.
                val inputField = addTextField(
                    "animation-editor-inspector-typed-${field.name.safeId()}",
                    label,
                    { selectedNode()?.let { formatTypedValue(it.typedFields[field.name] ?: field.defaultValue) }.orEmpty() },
                    maxLength = if (field.type == AuthoringFieldType.JSON) 2048 else 256,
                ) { document.updateSelectedTypedField(field.name, it) }
                // GAMEPLAY_TAG fields always open the tag picker on mouse down. Other types open
                // an option menu only when `hasFieldOptions` says so.
                if (field.type == AuthoringFieldType.GAMEPLAY_TAG) {
                    inputField.addClass("animation-editor-inspector-field-with-options")
                    inputField.addEventListener("mouseDown") { openGameplayTagOptions(field, inputField) }
                } else if (hasFieldOptions(node, field)) {
                    inputField.addClass("animation-editor-inspector-field-with-options")
                    inputField.addEventListener("mouseDown") { openFieldOptions(field, inputField) }
                }
            }
        }
    }

    // Adds a label, then the field. It returns the field so callers can attach more listeners.
    private fun addTextField(id: String, label: String, value: () -> String, maxLength: Int, onUpdate: (String) -> Unit): TextField {
        container.addChild(fieldLabel("$id-label", label))
        return createTextField(id, value, maxLength, onUpdate).also(container::addChild)
    }

    // Route-selector fields come first. STRING fields qualify only as sound or particle resources.
    // BONE and SOCKET always qualify even if the document lists none, in which case
    // `openFieldOptions` reports that there are no options.
    private fun hasFieldOptions(node: AnimationEditorNotifyNode, field: AuthoringFieldSchema): Boolean =
        AnimationEditorActionRouteSelector.handles(node, field.name) ||
            when (field.type) {
                AuthoringFieldType.STRING -> isSoundResourceField(node, field) || isParticleResourceField(node, field)
                AuthoringFieldType.BONE, AuthoringFieldType.SOCKET -> true
                else -> false
            }

    private fun openFieldOptions(field: AuthoringFieldSchema, source: TextField) {
        val node = selectedNode() ?: return
        // Sound fields use the two-click preview menu instead of a plain list.
        if (isSoundResourceField(node, field)) {
            openSoundFieldOptions(node, field, source, previewedSoundOption)
            return
        }
        val options = fieldOptions(node, field)
        // An empty list shows a status naming the field. If the descriptor lookup fails, nothing
        // is shown.
        if (options.isEmpty()) {
            val descriptor = AnimationEditorNotifyCatalog.descriptor(node.typedNotifyType) ?: return
            showStatus(aeText("field.no_options", AnimationEditorNotifyI18n.fieldLabel(descriptor, field)))
            return
        }
        val current = node.typedFields[field.name]?.toString().orEmpty()
        // Highlights the entries whose value equals the stored string.
        val selectedLabels = options.filter { it.value == current }.mapTo(linkedSetOf()) { it.label }
        openContextMenu(
            ContextMenu(
                x = source.contentX.toInt(),
                y = (source.contentY + source.contentHeight + 2f).toInt(),
                actions = options.map { option ->
                    ContextAction(option.label, action = {
                        suppressResponder = true
                        try {
                            source.setText(option.value, false)
                        } finally {
                            suppressResponder = false
                        }
                        discreteUndo {
                            // Dependent fields named by the route selector are cleared to ""
                            // before the field itself is set, all in the same transaction, so a
                            // single undo restores them together.
                            if (AnimationEditorActionRouteSelector.handles(node, field.name)) {
                                AnimationEditorActionRouteSelector.fieldsToClearAfterChange(node, field.name, option.value)
                                    .forEach { dependent -> document.updateSelectedTypedField(dependent, "") }
                            }
                            document.updateSelectedTypedField(field.name, option.value)
                        }
                        projectionKey = null
                    })
                },
                selectedLabels = selectedLabels,
            ),
        )
    }

    // The first click on an entry plays a preview and reopens the menu with that entry marked "▶
    // ". Clicking the marked entry commits it.
    private fun openSoundFieldOptions(
        node: AnimationEditorNotifyNode,
        field: AuthoringFieldSchema,
        source: TextField,
        previewed: String?,
    ) {
        val catalogSnapshot = ActionSoundResourceCatalog.snapshot()
        val options = ActionSoundResourceCatalog.displayOptions(catalogSnapshot.identifiers)
        // Only the first catalog issue is described. With several issues, the prefix carries their
        // count.
        catalogSnapshot.issues.firstOrNull()?.let { issue ->
            val prefix = if (catalogSnapshot.issues.size == 1) {
                aeText("sound.unsupported_ignored")
            } else {
                aeText("sound.unsupported_count", catalogSnapshot.issues.size)
            }
            showStatus("$prefix：${issue.fileName}，${issue.message}")
        }
        // "None found" is shown only when there are no issues, because otherwise the issue message
        // has already explained the empty list.
        if (options.isEmpty()) {
            if (catalogSnapshot.issues.isEmpty()) {
                showStatus(aeText("sound.none_found"))
            }
            return
        }
        val current = node.typedFields[field.name]?.toString().orEmpty()
        openContextMenu(
            ContextMenu(
                x = source.contentX.toInt(),
                y = (source.contentY + source.contentHeight + 2f).toInt(),
                actions = options.map { option ->
                    val isPreviewed = previewed == option.identifier
                    val label = if (isPreviewed) "▶ ${option.label}" else option.label
                    ContextAction(label, action = {
                        if (isPreviewed) {
                            suppressResponder = true
                            try {
                                source.setText(option.identifier, false)
                            } finally {
                                suppressResponder = false
                            }
                            discreteUndo { document.updateSelectedTypedField(field.name, option.identifier) }
                            previewedSoundOption = null
                            projectionKey = null
                        } else {
                            // The preview config is built from a copy of the node's fields with
                            // the candidate substituted, so the stored node stays untouched. A
                            // null config plays nothing, but the entry is still marked.
                            val previewConfig = soundPreviewConfig(
                                node,
                                node.typedFields.toMutableMap().apply { put(field.name, option.identifier) },
                            )
                            if (previewConfig != null) {
                                AnimationEditorSoundPreviewPlayer.play(previewConfig)
                            }
                            previewedSoundOption = option.identifier
                            openSoundFieldOptions(node, field, source, option.identifier)
                        }
                    })
                },
                selectedLabels = options.filter { it.identifier == current }
                    .mapTo(linkedSetOf()) { option ->
                        if (previewed == option.identifier) "▶ ${option.label}" else option.label
                    },
            ),
        )
    }

    private fun fieldOptions(node: AnimationEditorNotifyNode, field: AuthoringFieldSchema): List<FieldOption> =
        if (AnimationEditorActionRouteSelector.handles(node, field.name)) {
            // Section names, action ids and other actions' sections are supplied as lambdas, so
            // the selector asks only for what it needs.
            AnimationEditorActionRouteSelector.options(
                node,
                field.name,
                { currentActionSectionNames() },
                { packId -> selectableActionIds(packId) },
                { packId, actionId -> actionSectionNames(packId, actionId) },
            ).map { FieldOption(it.value, it.label) }
        } else when (field.type) {
            AuthoringFieldType.STRING -> when {
                isSoundResourceField(node, field) -> {
                    val catalogSnapshot = ActionSoundResourceCatalog.snapshot()
                    catalogSnapshot.issues.firstOrNull()?.let { issue ->
                        val prefix = if (catalogSnapshot.issues.size == 1) {
                            aeText("sound.unsupported_ignored")
                        } else {
                            aeText("sound.unsupported_count", catalogSnapshot.issues.size)
                        }
                        showStatus("$prefix：${issue.fileName}，${issue.message}")
                    }
                    ActionSoundResourceCatalog.displayOptions(catalogSnapshot.identifiers)
                        .map { FieldOption(it.identifier, it.label) }
                }
                isParticleResourceField(node, field) -> {
                    // "dbe:vanilla_particle_window" always uses vanilla particles. Otherwise the
                    // node's "particle_source" decides. A missing source is not "vanilla", so the
                    // resource catalog is used.
                    val source = if (node.typedNotifyType == "dbe:vanilla_particle_window") {
                        "vanilla"
                    } else {
                        node.typedFields["particle_source"]?.toString()
                    }
                    val ids = if (source.equals("vanilla", ignoreCase = true)) {
                        // Vanilla options are the particle registry keys, sorted as strings.
                        BuiltInRegistries.PARTICLE_TYPE.keySet().map { it.toString() }.sorted()
                    } else {
                        ParticleResourceCatalog.identifiers()
                    }
                    ids.map(::FieldOption)
                }
                else -> emptyList()
            }
            // For bones and sockets, each value doubles as its label.
            AuthoringFieldType.BONE -> document.bones.map(::FieldOption)
            AuthoringFieldType.SOCKET -> document.locators.map(::FieldOption)
            else -> emptyList()
        }

    // Sections of the action being edited are the named SYNC_MARKER nodes of the open document,
    // ordered by start time.
    private fun currentActionSectionNames(): List<String> = document.nodes
        .asSequence()
        .filter { it.nodeType == AnimationEditorNodeType.SYNC_MARKER && it.name.isNotBlank() }
        .sortedBy { it.startTime }
        .map { it.name }
        .toList()

    // Returns the official ids of the pack, plus the active action id for the "default" pack. Any
    // exception yields an empty list.
    private fun selectableActionIds(packId: String): List<String> = runCatching {
        val storage = ActionAssetStorage(packId)
        buildList {
            addAll(storage.listOfficialIds())
            if (storage.packId == "default") {
                document.activeActionId?.let(::add)
            }
        }
    }.getOrElse { emptyList() }

    private fun actionSectionNames(packId: String, actionId: String): List<String> {
        // For the active action in "default", the live document markers are used instead of the
        // stored file, so unsaved sections appear.
        if (packId == "default" && actionId == document.activeActionId) {
            return currentActionSectionNames()
        }
        return runCatching {
            // 读取或解析失败时选项为空
            ActionAssetStorage(packId).readOfficial(actionId).getOrNull()
                ?.markers
                ?.asSequence()
                ?.filter(ActionSectionMarkers::isSection)
                ?.sortedBy { it.time }
                ?.map { marker -> marker.name }
                ?.toList()
                ?: emptyList()
        }.getOrElse { emptyList() }
    }

    // Exactly two notify types qualify, each through its own sound field name.
    private fun isSoundResourceField(node: AnimationEditorNotifyNode, field: AuthoringFieldSchema): Boolean =
        field.type == AuthoringFieldType.STRING && when (node.typedNotifyType) {
            "dbe:sound_effect_window" -> field.name == "sound_id"
            "dbe:attack_window" -> field.name == "hit_sound_id"
            else -> false
        }

    // Attack windows build the config from hit fields and sound windows from plain fields. Other
    // types get null, so no preview plays.
    private fun soundPreviewConfig(node: AnimationEditorNotifyNode, fields: Map<String, Any?>): ActionSoundWindowConfig? =
        when (node.typedNotifyType) {
            "dbe:attack_window" -> ActionSoundWindowConfig.fromHitFields(fields)
            "dbe:sound_effect_window" -> ActionSoundWindowConfig.fromFields(fields)
            else -> null
        }

    // Only "particle_id" STRING fields on the two particle window types count as particle
    // resources.
    private fun isParticleResourceField(node: AnimationEditorNotifyNode, field: AuthoringFieldSchema): Boolean =
        field.type == AuthoringFieldType.STRING &&
            field.name == "particle_id" &&
            node.typedNotifyType in setOf(
                "dbe:particle_effect_window",
                "dbe:vanilla_particle_window",
            )

    // The label defaults to the value when no separate label is given.
    private data class FieldOption(val value: String, val label: String = value)

    private fun createTextField(
        id: String,
        value: () -> String,
        maxLength: Int,
        onUpdate: (String) -> Unit,
    ): TextField = TextField().apply {
        this.id = id
        addClass("animation-editor-inspector-field")
        // The validator rejects any text longer than `maxLength`.
        setTextValidator { it.length <= maxLength }
        layout { it.widthPercent(100f).height(18f) }
        setText(value(), false)
        // Each change opens or continues the transaction for this field id, then pushes the text.
        // Successive keystrokes in one field therefore become one undo step.
        setTextResponder { next ->
            if (!suppressResponder) {
                beginUndoTransaction(id)
                onUpdate(next)
            }
        }
        // All three triggers close the transaction only if this field owns it.
        addEventListener("focusOut") { endUndoTransaction(id) }
        addEventListener("blur") { endUndoTransaction(id) }
        addEventListener("keyDown") { event ->
            if (event.keyCode == GLFW.GLFW_KEY_ENTER || event.keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                endUndoTransaction(id)
            }
        }
        // Registers the field for resync and focus queries until the next rebuild or detach.
        textBindings.add(TextBinding(id, this, value))
    }

    private fun openGameplayTagOptions(field: AuthoringFieldSchema, source: TextField) {
        val node = selectedNode() ?: return
        // Passes the current tag as a one-element set, or an empty set when it is blank.
        val values = node.typedFields[field.name]?.toString()?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.let(::setOf)
            .orEmpty()
        openTagSelection(aeText("tag.select_title"), values) { selected ->
            if (selected.size > 1) {
                showStatus(aeText("tag.single_only"))
                return@openTagSelection
            }
            val value = selected.singleOrNull().orEmpty()
            suppressResponder = true
            try {
                source.setText(value, false)
            } finally {
                suppressResponder = false
            }
            discreteUndo { document.updateSelectedTypedField(field.name, value) }
            projectionKey = null
        }
    }

    // Focused fields are skipped so text being typed is not overwritten. Only fields whose text
    // differs are rewritten.
    private fun syncCanonicalText() {
        suppressResponder = true
        try {
            textBindings.forEach { binding ->
                if (!binding.field.isFocused) {
                    val canonical = binding.canonicalValue()
                    if (binding.field.text != canonical) {
                        binding.field.setText(canonical, false)
                    }
                }
            }
        } finally {
            suppressResponder = false
        }
    }

    private fun beginUndoTransaction(fieldId: String) {
        // Typing in "start" and then in "track" ends the first transaction and opens a new one, so
        // the two edits undo separately.
        if (undoTransactionOpen && activeUndoFieldId == fieldId) return
        endUndoTransaction()
        document.beginUndoTransaction()
        undoTransactionOpen = true
        activeUndoFieldId = fieldId
    }

    private fun endUndoTransaction(fieldId: String) {
        if (undoTransactionOpen && activeUndoFieldId == fieldId) {
            endUndoTransaction()
        }
    }

    // Closes any pending text transaction first so the choice is not merged into it. The `finally`
    // ends the transaction even if the block throws.
    private inline fun discreteUndo(block: () -> Unit) {
        endUndoTransaction()
        document.beginUndoTransaction()
        try {
            block()
        } finally {
            document.endUndoTransaction()
        }
    }

    private fun selectedNode(): AnimationEditorNotifyNode? {
        val guid = projectedNodeGuid ?: return null
        return document.nodes.firstOrNull { it.guid == guid }
    }

    // Visibility is evaluated against the descriptor defaults overlaid with the node's own values,
    // so conditions that depend on unset fields see their defaults.
    private fun visibleTypedFields(
        node: AnimationEditorNotifyNode,
        descriptor: AnimationNotifyDescriptor,
    ): List<AuthoringFieldSchema> {
        val fields = descriptor.defaultFields()
        fields.putAll(node.typedFields)
        return descriptor.fields.filter { field ->
            field.editorPlacement == AuthoringFieldEditorPlacement.STANDARD && field.isVisible(fields)
        }
    }

    // Uses the same overlay as `visibleTypedFields`, but keeps the fields placed in the dedicated
    // editor.
    private fun visibleDedicatedFields(
        node: AnimationEditorNotifyNode,
        descriptor: AnimationNotifyDescriptor,
    ): List<AuthoringFieldSchema> {
        val fields = descriptor.defaultFields()
        fields.putAll(node.typedFields)
        return descriptor.fields.filter { field ->
            field.editorPlacement == AuthoringFieldEditorPlacement.DEDICATED && field.isVisible(fields)
        }
    }

    // Resolves the node value first, then the descriptor default, then the schema default. A null
    // stored value falls through to the defaults.
    private fun typedValue(
        node: AnimationEditorNotifyNode,
        descriptor: AnimationNotifyDescriptor,
        field: AuthoringFieldSchema,
    ): Any? = node.typedFields[field.name] ?: descriptor.defaultFields()[field.name] ?: field.defaultValue

    private fun sectionLabel(id: String, value: String): Label = Label().apply {
        this.id = id
        addClass("animation-editor-inspector-section")
        leftAlignEditorText()
        setText(Component.literal(value))
    }

    private fun fieldLabel(id: String, value: String): Label = Label().apply {
        this.id = id
        addClass("animation-editor-inspector-form-label")
        leftAlignEditorText()
        setText(Component.literal(value))
    }

    private fun readOnlyLine(id: String, value: String): Label = Label().apply {
        this.id = id
        addClass("animation-editor-inspector-muted")
        leftAlignEditorText()
        setText(Component.literal(value))
    }

    // `flex(1f)` makes the buttons in a row share its width equally.
    private fun choiceButton(id: String, value: String, selected: Boolean, onClick: () -> Unit): Button = Button().apply {
        this.id = id
        addClass("animation-editor-inspector-choice")
        if (selected) addClass("selected")
        leftAlignEditorText()
        setOverflowVisible(false)
        setText(Component.literal(value))
        layout { it.flex(1f).height(18f) }
        setOnClick { onClick() }
    }

    // Accepts lists, arrays or strings delimited by commas, spaces or semicolons. For example, "1,
    // 2;x" gives [1.0, 2.0], padded to [1.0, 2.0, 0.0]. Values past the third are dropped.
    private fun Any?.typedVec3Components(): List<Double> {
        val values = when (this) {
            is Iterable<*> -> mapNotNull { (it as? Number)?.toDouble() ?: it?.toString()?.toDoubleOrNull() }
            is Array<*> -> mapNotNull { (it as? Number)?.toDouble() ?: it?.toString()?.toDoubleOrNull() }
            else -> this?.toString()?.split(',', ' ', ';')?.filter { it.isNotBlank() }?.mapNotNull { it.toDoubleOrNull() }.orEmpty()
        }
        return List(3) { index -> values.getOrNull(index) ?: 0.0 }
    }

    // Floats and Doubles get trimmed three-decimal text. Other numbers and values use `toString`,
    // and null becomes "".
    private fun formatTypedValue(value: Any?): String = when (value) {
        is Float -> value.formatFloat()
        is Double -> formatDouble(value)
        is Number -> value.toString()
        else -> value?.toString().orEmpty()
    }

    // Formats to three decimals, then strips trailing zeros and the dot. For example, 1.5 becomes
    // "1.500" and then "1.5", and 10.0 becomes "10".
    private fun Float.formatFloat(): String = String.format(Locale.ROOT, "%.3f", this).trimEnd('0').trimEnd('.').ifBlank { "0" }

    private fun formatDouble(value: Double): String = String.format(Locale.ROOT, "%.3f", value).trimEnd('0').trimEnd('.').ifBlank { "0" }

    // Lowercases the text and replaces each non-letter, non-digit character with '-'. For example,
    // "hit_sound_id" becomes "hit-sound-id".
    private fun String.safeId(): String = lowercase(Locale.ROOT).map { if (it.isLetterOrDigit()) it else '-' }.joinToString("")
}
