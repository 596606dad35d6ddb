package cn.velvatec.ui.blueprint

import cn.velvatec.animation.AnimationEntityAnimatable
import cn.velvatec.animation_graph.serialization.SparkAnimationGraphSidecarConfig
import cn.velvatec.animation_graph.variable.dictionary.AnimationClipDictionary
import cn.velvatec.model.ModelIndex
import cn.velvatec.tools.blueprint.client.AnimationGraphBlueprintEditorSession
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import org.slf4j.Logger

/**
 * Editor screen for the blend spaces of an animation graph sidecar config.
 */
class AnimationBlendSpaceEditorScreen : Screen(Component.empty()) {
    private lateinit var blueprintName: String
    private lateinit var onConfigApplied: (JsonObject, Boolean, () -> Unit, () -> Unit) -> Boolean
    private lateinit var logger: Logger
    private lateinit var config: JsonObject
    private var selectedBlendSpaceIndex = 0
    private var selectedSampleIndex = 0
    private var focusedField: String? = null
    private lateinit var fields: MutableList<FieldHit>
    private var animationSuggestionHiddenUntilEdit = false
    private lateinit var animationSuggestionPopup: DirectorySuggestionPopup<AnimationSuggestion>
    private var dirty = false
    private var waitingForSave = false
    private var closeAfterSave: (() -> Unit)? = null
    private var rejectAfterSave: (() -> Unit)? = null
    private lateinit var editingBlendSpaceId: String
    private lateinit var editingBlendSpaceType: String
    private lateinit var editingAxisXName: String
    private lateinit var editingAxisXMin: String
    private lateinit var editingAxisXMax: String
    private lateinit var editingAxisYName: String
    private lateinit var editingAxisYMin: String
    private lateinit var editingAxisYMax: String
    private lateinit var editingInputSmooth: String
    private lateinit var editingWeightSmooth: String
    private lateinit var editingSampleAnimation: String

    private fun applyToParent(
        saveToDisk: Boolean,
        closeAfterSave: (() -> Unit)? = null,
        rejectAfterSave: (() -> Unit)? = null,
    ): Boolean {
        logger.info("[BlendSpaceEditorTrace] apply_start blueprint={} saveToDisk={} returnAfterSave={} waiting={} dirty={} spaceSlot={} sampleSlot={}", blueprintName, saveToDisk, closeAfterSave != null, waitingForSave, dirty, selectedBlendSpaceIndex, selectedSampleIndex)
        // While a disk save is pending, a second apply is refused but still reports true, so
        // callers treat it as handled. The callbacks stored for the pending save are left in
        // place.
        if (waitingForSave) {
            logger.warn("[BlendSpaceEditorTrace] apply_blocked_waiting blueprint={} spaceSlot={} sampleSlot={}", blueprintName, selectedBlendSpaceIndex, selectedSampleIndex)
            mc.player?.sendSystemMessage(Component.translatable("screen.dbe_npc.blend_space.status.saving_wait"))
            return true
        }
        if (!commitCurrentDraft(showError = true)) {
            logger.warn("[BlendSpaceEditorTrace] apply_blocked_commit_failed blueprint={} spaceSlot={} sampleSlot={}", blueprintName, selectedBlendSpaceIndex, selectedSampleIndex)
            return false
        }
        if (!validateAllBlendSpaces(showError = true)) {
            logger.warn("[BlendSpaceEditorTrace] apply_blocked_validate_failed blueprint={} spaceSlot={} sampleSlot={}", blueprintName, selectedBlendSpaceIndex, selectedSampleIndex)
            return false
        }
        val applied = SparkAnimationGraphSidecarConfig.markUnified(configForApply())
        // The live config is marked unified as well, so the editor's state matches what was
        // submitted.
        config = SparkAnimationGraphSidecarConfig.markUnified(config)
        // Store the callbacks before calling onConfigApplied, because the parent may invoke the
        // confirm or reject lambda synchronously inside that call.
        this.closeAfterSave = closeAfterSave
        this.rejectAfterSave = rejectAfterSave
        // The parent gets a deep copy, so anything it changes does not reach the editor's own
        // config.
        val accepted = onConfigApplied(
            applied.deepCopy(),
            saveToDisk,
            { handleApplyConfirmed() },
            { handleApplyRejected() },
        )
        logger.info("[BlendSpaceEditorTrace] apply_submitted blueprint={} saveToDisk={} accepted={} spaces={}", blueprintName, saveToDisk, accepted, blendSpaces().size())
        if (accepted) {
            // A disk save completes only through the confirm or reject callback. An in-memory
            // apply is confirmed right away.
            if (saveToDisk) {
                waitingForSave = true
                mc.player?.sendSystemMessage(Component.translatable("screen.dbe_npc.blend_space.status.submitted"))
            } else {
                handleApplyConfirmed()
            }
        } else {
            // If the parent refuses the config, drop the stored callbacks so a later confirmation
            // cannot run a stale close action.
            this.closeAfterSave = null
            this.rejectAfterSave = null
            logger.warn("[BlendSpaceEditorTrace] apply_rejected_immediately blueprint={} saveToDisk={}", blueprintName, saveToDisk)
        }
        return accepted
    }

    private fun handleApplyConfirmed() {
        logger.info("[BlendSpaceEditorTrace] apply_confirmed blueprint={} closeAfterSave={}", blueprintName, closeAfterSave != null)
        waitingForSave = false
        dirty = false
        mc.player?.sendSystemMessage(Component.translatable("screen.dbe_npc.blend_space.status.saved"))
        // Read the close action and clear both slots before invoking it, so a re-entrant apply or
        // close starts from an empty state.
        val close = closeAfterSave
        closeAfterSave = null
        rejectAfterSave = null
        close?.invoke()
    }

    private fun handleApplyRejected() {
        logger.warn("[BlendSpaceEditorTrace] apply_rejected_callback blueprint={} closeAfterSave={}", blueprintName, closeAfterSave != null)
        waitingForSave = false
        closeAfterSave = null
        val reject = rejectAfterSave
        rejectAfterSave = null
        // A failed save keeps the edits marked as unsaved, so the user can retry or be warned on
        // close.
        dirty = true
        mc.player?.sendSystemMessage(Component.translatable("screen.dbe_npc.blend_space.status.save_failed"))
        reject?.invoke()
    }

    private fun configForApply(): JsonObject {
        return config.deepCopy()
    }

    /**
     * This creates and attaches an empty "metadata" object when none exists, so even a read adds
     * that key to the config.
     */
    private fun metadata(): JsonObject =
        getAsJsonObjectOrNull(config, "metadata") ?: JsonObject().also { config.add("metadata", it) }

    /**
     * A missing key yields "". A non-primitive value is returned as its JSON text.
     */
    private fun metadataValue(key: String): String =
        metadata().get(key)?.let { element ->
            if (element.isJsonPrimitive) element.asJsonPrimitive.asString else element.toString()
        } ?: ""

    /**
     * A blank or absent index yields null, which lets the caller fall back to the live session
     * entity.
     */
    private fun graphModelIndex(): ModelIndex? =
        metadataValue("model_index").trim()
            .takeIf { it.isNotBlank() }
            ?.let(ModelIndex.Companion::parse)

    private fun currentSessionModelIndex(): ModelIndex? {
        val entityId = AnimationGraphBlueprintEditorSession.get(blueprintName)?.entityId ?: return null
        val entity = mc.level?.getEntity(entityId) as? AnimationEntityAnimatable ?: return null
        return entity.modelController.model?.index
    }

    private fun animationClipSuggestions(): List<AnimationSuggestion> {
        // The model index stored in the graph metadata takes precedence over the model of the
        // entity currently being edited.
        val modelIndex = graphModelIndex() ?: currentSessionModelIndex()
        val query = editingSampleAnimation.trim().lowercase()
        // Use all dictionary entries when the model has no entry list or an empty one.
        val names = modelIndex?.let { index ->
            AnimationClipDictionary.getEntriesForModel(index)?.ifEmpty { AnimationClipDictionary.getEntries() }
        } ?: AnimationClipDictionary.getEntries()
        return names
            .distinct()
            .filter { query.isBlank() || it.lowercase().contains(query) }
            .map { name ->
                val sourceGroup = modelIndex?.let { AnimationClipDictionary.sourceGroupFor(it, name) }
                // When the clip's source group ends with this suffix, the clip is listed in the
                // duplicate group with the duplicate description.
                val duplicate = sourceGroup?.endsWith("重复名称") == true
                AnimationSuggestion(
                    value = name,
                    group = if (duplicate) bsText("suggestion.group.duplicate") else bsText("suggestion.group.all"),
                    description = if (duplicate) bsText("suggestion.duplicate") else bsText("suggestion.animation"),
                )
            }
    }

    private fun animationSuggestionAnchor(): DirectorySuggestionPopup.Anchor? =
        fields.firstOrNull { it.key == "sampleAnim" }?.rect?.let {
            DirectorySuggestionPopup.Anchor(it.x, it.y, it.width, it.height)
        }

    private fun acceptAnimationSuggestion(suggestion: AnimationSuggestion) {
        editingSampleAnimation = suggestion.value
        focusedField = "sampleAnim"
        setFieldCursor("sampleAnim", suggestion.value.length)
        // Keep the popup closed until the field is edited again, so that accepting a suggestion
        // does not reopen it at once.
        animationSuggestionHiddenUntilEdit = true
        animationSuggestionPopup.reset()
        dirty = true
    }

    private fun blendSpaces(): JsonArray =
        getAsJsonArrayOrNull(config, "blend_spaces") ?: JsonArray().also { config.add("blend_spaces", it) }

    private fun selectedSpace(): JsonObject? = getObjectOrNull(blendSpaces(), selectedBlendSpaceIndex)

    /**
     * When the space has no "samples" array, a new one is attached to it. When no space is
     * selected, the returned array is detached and edits to it are lost.
     */
    private fun selectedSamples(): JsonArray =
        selectedSpace()?.let { getAsJsonArrayOrNull(it, "samples") } ?: JsonArray().also { selectedSpace()?.add("samples", it) }

    private fun loadSelectedBlendSpace() {
        val space = selectedSpace()
        editingBlendSpaceId = space?.let { getAsStringOrNull(it, "id") }.orEmpty()
        // Absent spaces and missing fields fall back to a "1d" type, a -1.0..1.0 axis range and
        // zero smoothing, all stored as edit text.
        editingBlendSpaceType = space?.let { getAsStringOrNull(it, "type") } ?: "1d"
        val axisX = space?.let { getAsJsonObjectOrNull(it, "axis_x") } ?: JsonObject()
        val axisY = space?.let { getAsJsonObjectOrNull(it, "axis_y") } ?: JsonObject()
        editingAxisXName = getAsStringOrNull(axisX, "name") ?: bsText("default.axis_x")
        editingAxisXMin = getAsFloatOrNull(axisX, "min")?.toString() ?: "-1.0"
        editingAxisXMax = getAsFloatOrNull(axisX, "max")?.toString() ?: "1.0"
        editingAxisYName = getAsStringOrNull(axisY, "name") ?: bsText("default.axis_y")
        editingAxisYMin = getAsFloatOrNull(axisY, "min")?.toString() ?: "-1.0"
        editingAxisYMax = getAsFloatOrNull(axisY, "max")?.toString() ?: "1.0"
        editingInputSmooth = getAsFloatOrNull(space ?: JsonObject(), "input_smooth_time")?.toString() ?: "0.0"
        editingWeightSmooth = getAsFloatOrNull(space ?: JsonObject(), "weight_smooth_time")?.toString() ?: "0.0"
        // Clamp the sample selection to the new space. For example, with 3 samples an index of 5
        // becomes 2, and with no samples it becomes 0.
        selectedSampleIndex = selectedSampleIndex.coerceIn(0, (selectedSamples().size() - 1).coerceAtLeast(0))
        loadSelectedSample()
    }

}
