package cn.velvatec.ui.animation_editor

import cn.velvatec.action.asset.ActionBlendConfig
import cn.velvatec.action.asset.ActionCameraConfig
import cn.velvatec.action.asset.ActionHeadLookConfig
import cn.velvatec.action.asset.ActionRootMotionConfig
import cn.velvatec.animation.playback.notify.TypedAnimationNotifyScriptCodec
import java.util.Locale

class AnimationEditorDocument {

    private var activeActionId: String? = null
    private var actionBlend: ActionBlendConfig = ActionBlendConfig()
    private var actionRootMotion: ActionRootMotionConfig = ActionRootMotionConfig()
    private var actionHeadLook: ActionHeadLookConfig = ActionHeadLookConfig()
    private var actionCamera: ActionCameraConfig = ActionCameraConfig()

    private var nodes: List<AnimationEditorNotifyNode> = emptyList()
    private var trackNames: List<String> = emptyList()

    private var selectedNotifyNameType: AnimationEditorNodeType? = null
    private var selectedNotifyName: String? = null
    private var selectedCurveName: String? = null
    private val declaredNotifyNames: LinkedHashSet<ManagedNotifyName> = linkedSetOf()

    // Per-bone weight curves are named "__action_blend__:<bone>".
    private fun actionBoneNameFromCurveName(name: String): String? {
        // A prefix with nothing or only whitespace after it yields null, so it is never treated as
        // a bone curve.
        return name.takeIf { it.startsWith("__action_blend__:") }
            ?.removePrefix("__action_blend__:")
            ?.takeIf { it.isNotBlank() }
    }

    private fun actionWeightCurveDisplayName(name: String): String {
        return when (name) {
            "__action_blend__" -> aeText("curve.action.overall")
            else -> actionBoneNameFromCurveName(name) ?: name
        }
    }

    private fun actionWeightCurveByName(name: String): ActionBlendConfig? {
        // Without an active action no weight curve resolves, even for the fixed names.
        activeActionId ?: return null
        return when (name) {
            actionBlendCurveName() -> actionBlend
            // A missing optional curve is shown as a disabled copy of the overall curve's keys, so
            // its lane starts from the same shape instead of empty.
            actionRootMotionCurveName() -> actionRootMotion.weightCurve ?: defaultOptionalActionCurveFromOverall()
            actionHeadLookCurveName() -> actionHeadLook.animationWeightCurve ?: defaultOptionalActionCurveFromOverall()
            actionCameraCurveName() -> actionCamera.weightCurve ?: defaultOptionalActionCurveFromOverall()
            else -> actionBoneNameFromCurveName(name)
                ?.let { boneName -> actionBlend.boneCurves.firstOrNull { it.boneName == boneName } }
                ?.asBlendConfig()
        }
    }

    private fun defaultOptionalActionCurveFromOverall(): ActionBlendConfig {
        val interpolation = actionBlend.interpolation
        // Keys are resolved against the current timeline length so the default copy spans the same
        // time range as the overall curve.
        val keys = actionBlend.resolvedKeys(timelineLength)
        return ActionBlendConfig(0.0, 0.0, interpolation, keys, enabled = false)
    }

    private fun selectedActionWeightCurve(): ActionBlendConfig? {
        val curveName = selectedCurveName ?: return null
        return actionWeightCurveByName(curveName)
    }

    private fun updateSelectedActionWeightCurve(config: ActionBlendConfig): Boolean {
        val curveName = selectedCurveName ?: return false
        when (curveName) {
            // The overall curve keeps its existing bone curves; an edited config never replaces
            // them.
            actionBlendCurveName() -> actionBlend = config.copy(
                boneCurves = actionBlend.boneCurves
            )
            actionRootMotionCurveName() -> actionRootMotion = actionRootMotion.copy(
                weightCurve = config.copy(startWeight = 0.0, endWeight = 0.0, boneCurves = emptyList(), enabled = false)
            )
            actionHeadLookCurveName() -> actionHeadLook = actionHeadLook.copy(
                animationWeightCurve = config.copy(startWeight = 0.0, endWeight = 0.0, boneCurves = emptyList(), enabled = false)
            )
            actionCameraCurveName() -> actionCamera = actionCamera.copy(
                weightCurve = config.copy(startWeight = 0.0, endWeight = 0.0, boneCurves = emptyList(), enabled = false)
            )
            else -> {
                val boneName = actionBoneNameFromCurveName(curveName) ?: return false
                val index = actionBlend.boneCurves.indexOfFirst { it.boneName == boneName }
                // An unknown bone or a name without the bone prefix leaves the document unchanged
                // and reports false.
                if (index < 0) return false
                val updatedBones = actionBlend.boneCurves.toMutableList()
                // Only the matched bone entry is rewritten; other bone curves keep their order and
                // values.
                updatedBones[index] = updatedBones[index].withBlendConfig(config)
                actionBlend = actionBlend.copy(
                    boneCurves = updatedBones
                )
            }
        }
        return true
    }

    private fun normalizeCurveName(value: String): String? {
        // Only leading and trailing whitespace and one "_curve." prefix are stripped; blank
        // results or control and forbidden characters reject the name with null.
        val normalized = value.trim().removePrefix("_curve.")
        if (normalized.isBlank()) return null
        if (normalized.any { it.isISOControl() || it in CURVE_NAME_FORBIDDEN }) return null
        return normalized
    }

    private fun uniqueCurveName(base: String): String {
        val existing = curveNames().mapTo(mutableSetOf()) { it.lowercase(Locale.ROOT) }
        if (base.lowercase(Locale.ROOT) !in existing) return base
        var index = 1
        // Suffixes count up from 1 with a case-insensitive check, e.g. "Foot" with "foot" and
        // "FOOT1" present gives "Foot2".
        while ("$base$index".lowercase(Locale.ROOT) in existing) index++
        return "$base$index"
    }

    private fun uniqueNotifyName(type: AnimationEditorNodeType, base: String): String {
        val existing = notifyNamesForType(type).mapTo(mutableSetOf()) { it.lowercase(Locale.ROOT) }
        if (base.lowercase(Locale.ROOT) !in existing) return base
        var index = 1
        while ("$base$index".lowercase(Locale.ROOT) in existing) index++
        return "$base$index"
    }

    private fun normalizeManagedNotifyName(value: String): String? {
        val normalized = value.trim()
        if (normalized.isBlank()) return null
        if (normalized.any { it.isISOControl() || it in MANAGED_NOTIFY_NAME_FORBIDDEN }) return null
        return normalized
    }

    private fun notifyNameExists(type: AnimationEditorNodeType, name: String): Boolean {
        // Action sections are excluded, so a section name never counts as a notify name; this
        // check is case-sensitive, unlike uniqueNotifyName.
        return declaredNotifyNames.any { it.nodeType == type && it.name == name } ||
            nodes.any { !it.isActionSection && it.nodeType == type && it.name == name }
    }

    private fun selectedManagedNameFor(type: AnimationEditorNodeType): String? {
        val name = selectedNotifyName ?: return null
        // A selection made for a different node type, or a name that no longer exists, returns
        // null rather than a stale name.
        if (selectedNotifyNameType != type) return null
        return name.takeIf { notifyNameExists(type, it) }
    }

    private fun notifyNamesForType(type: AnimationEditorNodeType): Set<String> {
        val names = linkedSetOf<String>()
        declaredNotifyNames.forEach { ref ->
            if (ref.nodeType == type) names += ref.name
        }
        nodes.forEach { node ->
            if (!node.isActionSection && node.nodeType == type) names += node.name
        }
        return names
    }

    private fun canUseNotifyName(type: AnimationEditorNodeType, newName: String, oldName: String): Boolean {
        // Renaming to the same name in another case is allowed; otherwise any case-insensitive
        // clash with a name of this type is refused.
        return newName.equals(oldName, ignoreCase = true) || notifyNamesForType(type).none { it.equals(newName, ignoreCase = true) }
    }

    private fun timelineChildren(root: AnimationEditorTimelineRoot): List<AnimationEditorTimelineRow> {
        return when (root) {
            AnimationEditorTimelineRoot.ANIMATION_SEGMENTS -> listOf(
                AnimationEditorTimelineRow(AnimationEditorTimelineRowKind.ACTION_ANIMATION_SEGMENT, aeText("timeline.animation_segment"), root, depth = 1)
            )
            AnimationEditorTimelineRoot.NOTIFIES -> trackNames.mapIndexed { index, name ->
                AnimationEditorTimelineRow(AnimationEditorTimelineRowKind.NOTIFY_TRACK, AnimationEditorI18n.displayTrackName(name, index), root, depth = 1, trackIndex = index)
            }
            AnimationEditorTimelineRoot.CURVES -> curveNames().map { curveName ->
                AnimationEditorTimelineRow(AnimationEditorTimelineRowKind.CURVE, curveItem(curveName)?.displayName ?: curveName, root, depth = 1, curveName = curveName)
            }
            // These roots always have no child rows.
            AnimationEditorTimelineRoot.ADDITIVE_LAYER_TRACKS, AnimationEditorTimelineRoot.ATTRIBUTES -> emptyList()
        }
    }

    private fun uniqueSectionName(): String {
        val used = nodes.filter { it.isActionSection }.map { it.name.lowercase(Locale.ROOT) }.toSet()
        var index = 1
        // Probes lowercase "section_N" against lowercased names but returns "Section_N", so an
        // existing "SECTION_1" or "section_1" still makes the next index get picked.
        while ("section_$index" in used) index++
        return "Section_$index"
    }

    private fun updateSectionReferences(oldName: String, newName: String) {
        nodes.filter { it.isActionSection }.forEach { section ->
            val next = section.typedFields["nextSection"] as? String ?: return@forEach
            if (next.equals(oldName, ignoreCase = true)) {
                // typedFields is replaced with a fresh map instead of mutated, and payloadClass is
                // regenerated from it right after so the editor text never disagrees with the
                // fields.
                section.typedFields = LinkedHashMap(section.typedFields).apply { this["nextSection"] = newName }
                section.payloadClass = TypedAnimationNotifyScriptCodec.fieldsToEditorText(section.typedNotifyType, section.typedFields)
            }
        }
    }
}
