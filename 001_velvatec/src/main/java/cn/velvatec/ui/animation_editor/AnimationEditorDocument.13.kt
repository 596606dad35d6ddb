package cn.velvatec.ui.animation_editor

import cn.velvatec.animation.playback.notify.AnimationNotifyDescriptor
import cn.velvatec.animation.playback.notify.TypedAnimationNotifyScriptCodec
import java.util.UUID
import kotlin.math.abs

class AnimationEditorDocument {
    private var nodes: MutableList<AnimationEditorNotifyNode> = mutableListOf()
    private var selectedNodeGuids: MutableSet<UUID> = linkedSetOf()
    private var selectedNotifyNameType: AnimationEditorNodeType? = null
    private var selectedNotifyName: String? = null
    private var findReplaceType: AnimationEditorNodeType? = null
    private var findReplaceSearch: String = ""
    private var findReplaceReplacement: String = ""
    private val declaredNotifyNames = linkedSetOf<ManagedNotifyName>()

    fun renameSelectedNotifyName(value: String): Boolean {
        val type = selectedNotifyNameType ?: return false
        val oldName = selectedNotifyName ?: return false
        val validation = validateSelectedNotifyName(value)
        if (validation != AnimationEditorNotifyNameValidation.OK) return false
        val newName = value.trim()
        // Renaming to the same trimmed name counts as success without marking the document dirty.
        if (newName == oldName) return true
        val oldKey = ManagedNotifyName(type, oldName)
        val declarationRemoved = declaredNotifyNames.remove(oldKey)
        // A declared name is renamed only if it was declared under the old name; an undeclared old
        // name stays undeclared.
        if (declarationRemoved) declaredNotifyNames += ManagedNotifyName(type, newName)
        var changed = false
        nodes
            .filter { !it.isActionSection && it.nodeType == type && it.name == oldName }
            .forEach { node ->
                renameNotifyNode(node, newName)
                changed = true
            }
        // Fails when the old name was neither declared nor used by any node, so the selection is
        // left unchanged.
        if (!changed && !declarationRemoved) return false
        selectedNotifyName = newName
        markDirty()
        return true
    }

    fun validateSelectedNotifyName(value: String): AnimationEditorNotifyNameValidation {
        val type = selectedNotifyNameType
        val oldName = selectedNotifyName
        if (type == null || oldName == null) return AnimationEditorNotifyNameValidation.NO_SELECTION
        val newName = value.trim()
        if (newName.isBlank()) return AnimationEditorNotifyNameValidation.EMPTY
        if (newName.any { it.isISOControl() || it in MANAGED_NOTIFY_NAME_FORBIDDEN }) {
            return AnimationEditorNotifyNameValidation.ILLEGAL_CHAR
        }
        // Duplicate is checked before existence, so a taken target name reports DUPLICATE even
        // when the old name has vanished.
        if (!canUseNotifyName(type, newName, oldName)) return AnimationEditorNotifyNameValidation.DUPLICATE
        if (!notifyNameExists(type, oldName)) return AnimationEditorNotifyNameValidation.NOT_FOUND
        return AnimationEditorNotifyNameValidation.OK
    }

    private fun replaceFindReplaceReferences(selectedOnly: Boolean): Int {
        val type = findReplaceType ?: return 0
        val search = findReplaceSearch.trim()
        // A replacement that fails normalization cancels the whole operation and returns 0.
        val replacement = normalizeManagedNotifyName(findReplaceReplacement) ?: return 0
        if (search.isBlank() || replacement == search) return 0
        // Snapshot of the selection taken before any node is renamed.
        val selectedGuids = selectedNodeGuids.toSet()
        var count = 0
        nodes
            .asSequence()
            .filter { selectedOnly.not() || it.guid in selectedGuids }
            .filter { !it.isActionSection && it.nodeType == type && it.name == search }
            .forEach { node ->
                renameNotifyNode(node, replacement)
                count += 1
            }
        if (count == 0) return 0
        // Keeps the name selection pointing at the renamed references so it does not dangle on the
        // old name.
        if (selectedNotifyNameType == type && selectedNotifyName == search) {
            selectedNotifyName = replacement
        }
        // Search is moved to the new name so a repeated replace finds the same nodes instead of
        // nothing.
        findReplaceSearch = replacement
        findReplaceReplacement = replacement
        markDirty()
        return count
    }

    fun deleteSelectedNotifyName(): Boolean {
        val type = selectedNotifyNameType ?: return false
        val name = selectedNotifyName ?: return false
        val declarationRemoved = declaredNotifyNames.remove(ManagedNotifyName(type, name))
        // Both the declaration and every matching non-section node are removed; either alone
        // counts as success.
        val removed = nodes.removeIf { !it.isActionSection && it.nodeType == type && it.name == name }
        if (!removed && !declarationRemoved) return false
        // Node selection is cleared because the selected nodes may have just been removed.
        selectedNodeGuids.clear()
        clearNotifyNameSelection()
        markDirty()
        return true
    }

    fun selectedNotifyReferences(): List<AnimationEditorNotifyNode> {
        val type = selectedNotifyNameType ?: return emptyList()
        val name = selectedNotifyName ?: return emptyList()
        return nodes.filter { !it.isActionSection && it.nodeType == type && it.name == name }
    }

    fun updateSelectedName(value: String) {
        val nextName = value.trim()
        if (nextName.isBlank()) return
        var changed = false
        selectedNodes().forEach { node ->
            val sectionDuplicate = node.isActionSection &&
                nodes.any { other ->
                    other.guid != node.guid &&
                        other.isActionSection &&
                        other.name.equals(nextName, ignoreCase = true)
                }
            if (sectionDuplicate) return@forEach
            if (node.name == nextName) return@forEach
            val oldName = node.name
            renameNotifyNode(node, nextName)
            // Renaming a section also rewrites references to its old name.
            if (node.isActionSection) updateSectionReferences(oldName, nextName)
            changed = true
        }
        if (changed) markDirty()
    }

    fun updateSelectedTime(raw: String) {
        val seconds = parseSecondsOrFrames(raw) ?: return
        // Every selected node gets the same start time; notify states then have their duration
        // reclamped to fit from the new start.
        val nextStartTime = clampTime(seconds)
        var changed = false
        selectedNodes().forEach { node ->
            val oldStart = node.startTime
            val oldDuration = node.duration
            node.startTime = nextStartTime
            if (node.nodeType == AnimationEditorNodeType.NOTIFY_STATE) {
                node.duration = clampNotifyStateDuration(node.startTime, node.duration)
            }
            if (nodeTimingChanged(node, oldStart, oldDuration)) changed = true
        }
        if (changed) markDirty()
    }

    fun updateSelectedDuration(raw: String) {
        val seconds = parseSecondsOrFrames(raw) ?: return
        var changed = false
        selectedNodes().forEach { node ->
            if (node.nodeType != AnimationEditorNodeType.NOTIFY_STATE) return@forEach
            val oldDuration = node.duration
            node.duration = clampNotifyStateDuration(node.startTime, seconds)
            // Differences of 0.0001 s or less count as unchanged, so float noise from clamping
            // does not mark the document dirty.
            if (abs(node.duration - oldDuration) > 0.0001f) {
                changed = true
            }
        }
        if (changed) markDirty()
    }

    fun updateSelectedTrack(raw: String) {
        // Negative track numbers become 0; a non-integer input does nothing.
        val nextTrack = raw.trim().toIntOrNull()?.coerceAtLeast(0) ?: return
        // The track must exist before nodes are assigned to it.
        ensureTrack(nextTrack)
        selectedNodes().forEach { it.trackIndex = nextTrack }
        // Marks dirty even when no node is selected or the track is unchanged.
        markDirty()
    }

    fun updateSelectedPayload(value: String) {
        var changed = false
        selectedNodes().forEach { node ->
            if (node.isStandardTypedNotify) return@forEach
            if (node.isTypedNotify) {
                // Text that does not parse for the node's type leaves that node unchanged.
                val parsed = TypedAnimationNotifyScriptCodec.parseEditorFields(node.typedNotifyType, value)
                    ?: return@forEach
                node.typedFields = parsed
                // Payload text is regenerated from the parsed fields so both stay consistent.
                node.payloadClass = TypedAnimationNotifyScriptCodec.fieldsToEditorText(
                    node.typedNotifyType,
                    parsed,
                )
            } else {
                node.payloadClass = value
            }
            changed = true
        }
        if (changed) markDirty()
    }

    fun selectedTypedDescriptor(): AnimationNotifyDescriptor? {
        val node = selectedNode() ?: return null
        return if (node.isStandardTypedNotify) {
            AnimationEditorNotifyCatalog.descriptor(node.typedNotifyType)
        } else {
            null
        }
    }

    fun isSelectedLegacyScript(): Boolean {
        return selectedNode()?.isLegacyScriptNotify == true
    }

    fun updateSelectedTypedField(fieldName: String, rawValue: Any?): Boolean {
        var changed = false
        selectedNodes().forEach { node ->
            if (!node.isStandardTypedNotify) return@forEach
            val descriptor = AnimationEditorNotifyCatalog.descriptor(node.typedNotifyType) ?: return@forEach
            val schema = descriptor.fields.firstOrNull { it.name == fieldName } ?: return@forEach
            val parsed = parseTypedFieldValue(schema, rawValue) ?: return@forEach
            val nextFields = LinkedHashMap(node.typedFields)
            nextFields[fieldName] = parsed
            // Descriptor normalization may rewrite other fields too; the change is detected on the
            // normalized result.
            val normalized = descriptor.normalizeFields(nextFields)
            if (normalized == node.typedFields) return@forEach
            node.typedFields = normalized
            node.payloadClass = TypedAnimationNotifyScriptCodec.fieldsToEditorText(
                node.typedNotifyType,
                normalized,
            )
            changed = true
        }
        if (changed) markDirty()
        return changed
    }

    fun addSelectedCustomPayloadField(afterFieldName: String? = null): Boolean {
        return updateSelectedCustomPayload { payload ->
            // Pick the first unused "fieldN" key and insert it after afterFieldName, or at the end.
            var index = 1
            // For example, with field1 and field3 present the new key is field2.
            while ("field$index" in payload) index++
            val newFieldName = "field$index"
            val next = LinkedHashMap<String, Any?>()
            var inserted = false
            payload.forEach { (key, fieldValue) ->
                next[key] = fieldValue
                if (key == afterFieldName) {
                    next[newFieldName] = ""
                    inserted = true
                }
            }
            // An afterFieldName that is null or absent appends the new field at the end.
            if (!inserted) next[newFieldName] = ""
            next
        }
    }

    fun removeSelectedCustomPayloadField(fieldName: String): Boolean {
        return updateSelectedCustomPayload { payload ->
            payload - fieldName
        }
    }

    fun renameSelectedCustomPayloadField(fieldName: String, newFieldName: String): Boolean {
        return updateSelectedCustomPayload { payload ->
            if (newFieldName in payload) {
                payload
            } else {
                // associate keeps the original key order, so the renamed field stays in place.
                payload.entries.associate { (key, fieldValue) ->
                    (if (key == fieldName) newFieldName else key) to fieldValue
                }
            }
        }
    }

    fun updateSelectedCustomPayloadField(fieldName: String, rawValue: String): Boolean {
        return updateSelectedCustomPayload { payload ->
            if (fieldName in payload) payload + (fieldName to rawValue) else payload
        }
    }

    private fun updateSelectedCustomPayload(transform: (Map<String, Any?>) -> Map<String, Any?>): Boolean {
        var changed = false
        selectedNodes().forEach { node ->
            if (!node.supportsAttackHitboxCustomFields) return@forEach
            val nextPayload = transform(node.customPayload)
            // An identical result is not counted as a change.
            if (nextPayload == node.customPayload) return@forEach
            node.customPayload = nextPayload
            changed = true
        }
        if (changed) markDirty()
        return changed
    }

    fun updateSelectedTriggerWeight(raw: String) {
        val weight = raw.trim().toFloatOrNull() ?: return
        // Weight is clamped to 0..1, e.g. 1.5 becomes 1.0; non-numeric input does nothing.
        selectedNodes().forEach { it.triggerWeight = weight.coerceIn(0f, 1f) }
        markDirty()
    }

    fun replaceSelectedType(type: AnimationEditorNodeType) {
        selectedNodes().forEach { node ->
            node.nodeType = type
            // Changing the type resets duration, since only notify states keep a real span.
            node.duration = if (type == AnimationEditorNodeType.NOTIFY_STATE) {
                clampNotifyStateDuration(node.startTime, node.duration)
            } else {
                // one frame at 30 fps
                0.033333335f
            }
            if (type == AnimationEditorNodeType.SYNC_MARKER) node.payloadClass = ""
            if (type == AnimationEditorNodeType.NOTIFY && node.payloadClass.isBlank()) {
                node.payloadClass = "// notify:${node.name}"
            }
            // Typed data and custom payload are cleared because they belong to the previous type.
            node.typedNotifyType = ""
            node.typedFields = emptyMap()
            node.customPayload = emptyMap()
        }
        markDirty()
    }
}
