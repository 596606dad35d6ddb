package cn.velvatec.ui.blueprint

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.mojang.logging.LogUtils
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import org.slf4j.Logger

class AnimationBlendSpaceEditorScreen(private val blueprintName: String) : Screen(Component.empty()) {
    // --- State fields ---
    private val logger: Logger = LogUtils.getLogger()
    private var selectedBlendSpaceIndex = 0
    private var selectedSampleIndex = 0
    private var dirty = false
    private var editingBlendSpaceId = ""
    private var editingBlendSpaceType = ""
    private var editingAxisXName = ""
    private var editingAxisXMin = ""
    private var editingAxisXMax = ""
    private var editingAxisYName = ""
    private var editingAxisYMin = ""
    private var editingAxisYMax = ""
    private var editingInputSmooth = ""
    private var editingWeightSmooth = ""
    private var editingSampleIndex = ""
    private var editingSampleX = ""
    private var editingSampleY = ""
    private var editingSampleAnimation = ""
    private var previewX = 0f
    private var previewY = 0f
    private var copiedSample: JsonObject? = null
    private var contextMenu: ContextMenu? = null

    // Saves the blend space fields, then the sample if one is selected or a sample animation is being entered.
    private fun commitCurrentDraft(showError: Boolean): Boolean {
        logger.info("[BlendSpaceEditorTrace] commit_start blueprint={} spaceSlot={} sampleSlot={} sampleIndex={} x={} y={} animation={}", blueprintName, selectedBlendSpaceIndex, selectedSampleIndex, editingSampleIndex, editingSampleX, editingSampleY, editingSampleAnimation)
        // The blend space is written first, because saveSample may otherwise create a fresh
        // default space when none is selected.
        if (!saveBlendSpace(showError)) { logger.warn("[BlendSpaceEditorTrace] commit_blend_space_failed blueprint={} spaceSlot={}", blueprintName, selectedBlendSpaceIndex); return false }
        val selectedSampleExists = selectedSamples().getObjectOrNull(selectedSampleIndex) != null
        val hasSampleDraft = editingSampleAnimation.isNotBlank()
        // With no selected sample and no animation typed in, there is nothing to save, so this
        // step counts as a success instead of failing on the blank animation.
        val sampleSaved = if (!selectedSampleExists && !hasSampleDraft) true else saveSample(showError)
        logger.info("[BlendSpaceEditorTrace] commit_end blueprint={} sampleExists={} hasSampleDraft={} result={}", blueprintName, selectedSampleExists, hasSampleDraft, sampleSaved)
        return sampleSaved
    }

    /**
     * Stops at the first problem. A space fails on a blank id; a sample fails on a missing or
     * negative sample_index, a missing x or y, a blank animation, or a sample_index already seen
     * within the same space.
     */
    private fun validateAllBlendSpaces(showError: Boolean): Boolean {
        logger.info("[BlendSpaceEditorTrace] validate_start blueprint={} spaces={}", blueprintName, blendSpaces().size())
        repeat(blendSpaces().size()) { spaceIndex ->
            val space = blendSpaces().getObjectOrNull(spaceIndex) ?: return@repeat
            val spaceId = space.getAsStringOrNull("id").orEmpty()
            if (spaceId.isBlank()) { logger.warn("[BlendSpaceEditorTrace] validate_failed_empty_space_id blueprint={} spaceSlot={}", blueprintName, spaceIndex); if (showError) { mc.player?.sendSystemMessage(Component.translatable("screen.dbe_npc.blend_space.error.id_required")) }; return false }
            // A space with no samples array is treated as having no samples and passes this check.
            val samples = space.getAsJsonArrayOrNull("samples") ?: JsonArray()
            val seenIndices = mutableSetOf<Int>()
            repeat(samples.size()) { sampleSlot ->
                val sample = samples.getObjectOrNull(sampleSlot) ?: return@repeat
                val sampleIndex = sample.getAsIntOrNull("sample_index"); val sx = sample.getAsFloatOrNull("x"); val sy = sample.getAsFloatOrNull("y"); val sa = sample.getAsStringOrNull("animation").orEmpty()
                if (sampleIndex == null || sampleIndex < 0 || sx == null || sy == null || sa.isBlank()) { logger.warn("[BlendSpaceEditorTrace] validate_failed_sample blueprint={} space={} spaceSlot={} sampleSlot={} sampleIndex={} hasX={} hasY={} animationBlank={} raw={}", blueprintName, spaceId, spaceIndex, sampleSlot, sampleIndex, sx != null, sy != null, sa.isBlank(), sample); if (showError) { mc.player?.sendSystemMessage(Component.translatable("screen.dbe_npc.blend_space.error.sample_invalid", spaceId, sampleSlot)) }; return false }
                if (!seenIndices.add(sampleIndex)) { logger.warn("[BlendSpaceEditorTrace] validate_failed_duplicate_sample blueprint={} space={} spaceSlot={} sampleIndex={}", blueprintName, spaceId, spaceIndex, sampleIndex); if (showError) { mc.player?.sendSystemMessage(Component.translatable("screen.dbe_npc.blend_space.error.sample_duplicate", spaceId, sampleIndex)) }; return false }
            }
        }
        logger.info("[BlendSpaceEditorTrace] validate_ok blueprint={}", blueprintName)
        return true
    }

    // --- Blend space CRUD ---

    private fun saveBlendSpace(showError: Boolean = true): Boolean {
        val id = editingBlendSpaceId.trim(); val minX = editingAxisXMin.toFloatOrNull(); val maxX = editingAxisXMax.toFloatOrNull(); val minY = editingAxisYMin.toFloatOrNull(); val maxY = editingAxisYMax.toFloatOrNull(); val iST = editingInputSmooth.toFloatOrNull(); val wST = editingWeightSmooth.toFloatOrNull()
        if (id.isBlank() || minX == null || maxX == null || minY == null || maxY == null || iST == null || wST == null) { if (showError) { mc.player?.sendSystemMessage(Component.translatable("screen.dbe_npc.blend_space.error.invalid_fields")) }; return false }
        val arr = blendSpaces(); val space = selectedSpace() ?: JsonObject().also { arr.add(it) }
        space.addProperty("id", id); space.addProperty("type", editingBlendSpaceType); space.add("axis_x", axis(editingAxisXName, minX, maxX, false))
        // Switching away from "2d" drops axis_y completely, while the axis Y edit fields keep
        // their text.
        if (editingBlendSpaceType == "2d") { space.add("axis_y", axis(editingAxisYName, minY, maxY, false)) } else { space.remove("axis_y") }
        // An existing samples array is kept as it is; one is only created when missing, so editing
        // the axes never clears the samples.
        space.addProperty("input_smooth_time", iST); space.addProperty("weight_smooth_time", wST); if (!space.has("samples")) { space.add("samples", JsonArray()) }
        // The slot is looked up again by id after writing, and falls back to 0 when no match is
        // found.
        selectedBlendSpaceIndex = arr.indexOfFirstObject("id", id).coerceAtLeast(0); dirty = true
        return true
    }

    private fun newBlendSpace(markDirty: Boolean = true) {
        val id = uniqueName("blend_space", blendSpaces().mapObjects { it.getAsStringOrNull("id").orEmpty() }.toSet())
        blendSpaces().add(JsonObject().apply { addProperty("id", id); addProperty("type", "2d"); add("axis_x", axis(bsText("default.axis_x"), -1f, 1f, false)); add("axis_y", axis(bsText("default.axis_y"), -1f, 1f, false)); addProperty("input_smooth_time", 0f); addProperty("weight_smooth_time", 0f); add("samples", JsonArray()) })
        selectedBlendSpaceIndex = blendSpaces().indexOfFirstObject("id", id).coerceAtLeast(0); selectedSampleIndex = 0; loadSelectedBlendSpace(); resetPreview(); if (markDirty) dirty = true
    }

    private fun deleteSelectedBlendSpace() {
        // Removing the entry shifts every later blend space down one slot, so the selection resets
        // to slot 0 rather than staying on an index that may now name a different space or be past
        // the end.
        if (blendSpaces().size() == 0) return; blendSpaces().remove(selectedBlendSpaceIndex); selectedBlendSpaceIndex = 0
        // An empty list is refilled at once, so the editor always has a blend space to show; the
        // refill is not itself marked dirty, but the deletion is.
        if (blendSpaces().size() == 0) newBlendSpace(markDirty = false); loadSelectedBlendSpace(); dirty = true
    }

    // --- Sample CRUD ---

    private fun loadSelectedSample() {
        val sample = selectedSamples().getObjectOrNull(selectedSampleIndex)
        // With no sample in this slot, the fields show index 0 and position 0,0, which a later
        // save would write as a new sample.
        editingSampleIndex = (sample?.getAsIntOrNull("sample_index") ?: 0).toString()
        editingSampleX = (sample?.getAsFloatOrNull("x") ?: 0f).toString()
        editingSampleY = (sample?.getAsFloatOrNull("y") ?: 0f).toString()
        editingSampleAnimation = sample?.getAsStringOrNull("animation").orEmpty()
    }

    private fun saveSample(showError: Boolean = true): Boolean {
        logger.info("[BlendSpaceEditorTrace] save_sample_start blueprint={} spaceSlot={} sampleSlot={} sampleIndex={} x={} y={} animation={}", blueprintName, selectedBlendSpaceIndex, selectedSampleIndex, editingSampleIndex, editingSampleX, editingSampleY, editingSampleAnimation)
        val idx = editingSampleIndex.toIntOrNull(); val x = editingSampleX.toFloatOrNull(); val y = editingSampleY.toFloatOrNull()
        if (idx == null || x == null || y == null) { logger.warn("[BlendSpaceEditorTrace] save_sample_failed_number blueprint={} sampleIndex={} x={} y={}", blueprintName, editingSampleIndex, editingSampleX, editingSampleY); if (showError) { mc.player?.sendSystemMessage(Component.translatable("screen.dbe_npc.blend_space.error.sample_fields_invalid")) }; return false }
        val animation = editingSampleAnimation.trim()
        if (animation.isBlank()) { logger.warn("[BlendSpaceEditorTrace] save_sample_failed_animation_blank blueprint={} spaceSlot={} sampleSlot={} sampleIndex={}", blueprintName, selectedBlendSpaceIndex, selectedSampleIndex, idx); if (showError) { mc.player?.sendSystemMessage(Component.translatable("screen.dbe_npc.blend_space.error.sample_animation_required")) }; return false }
        if (selectedSpace() == null) newBlendSpace(markDirty = false)
        val samples = selectedSamples()
        val sample = samples.getObjectOrNull(selectedSampleIndex) ?: JsonObject().also { samples.add(it) }
        // In any type other than "2d" the y value is forced to 0, so a 1D space never stores a
        // stray second coordinate.
        sample.addProperty("sample_index", idx); sample.addProperty("x", x); sample.addProperty("y", if (editingBlendSpaceType == "2d") y else 0f); sample.addProperty("animation", animation)
        // The selection follows the sample by its sample_index after saving; with duplicate
        // indices it lands on the first match, and it falls back to 0 if none matches.
        selectedSampleIndex = samples.indexOfFirstObject("sample_index", idx).coerceAtLeast(0); dirty = true
        logger.info("[BlendSpaceEditorTrace] save_sample_ok blueprint={} spaceSlot={} sampleSlot={} sampleIndex={} animation={} sampleCount={}", blueprintName, selectedBlendSpaceIndex, selectedSampleIndex, idx, animation, samples.size())
        return true
    }

    private fun addSampleAt(x: Float, y: Float) {
        if (selectedSpace() == null) newBlendSpace(markDirty = false)
        val samples = selectedSamples()
        // A new sample starts with a blank animation, which validateAllBlendSpaces rejects, so it
        // has to be filled in before validation can pass.
        samples.add(JsonObject().apply { addProperty("sample_index", nextSampleIndex()); addProperty("x", x); addProperty("y", if (editingBlendSpaceType == "2d") y else 0f); addProperty("animation", "") })
        selectedSampleIndex = samples.size() - 1; loadSelectedSample(); dirty = true; contextMenu = null
        logger.info("[BlendSpaceEditorTrace] sample_added blueprint={} spaceSlot={} sampleSlot={} x={} y={} animationBlank=true", blueprintName, selectedBlendSpaceIndex, selectedSampleIndex, x, y)
    }

    private fun deleteSelectedSample() {
        // The selection returns to slot 0 and the fields reload; if the list is now empty, the
        // fields show the defaults of 0 and a blank animation.
        val samples = selectedSamples(); if (samples.size() == 0) return; samples.remove(selectedSampleIndex); selectedSampleIndex = 0; loadSelectedSample(); dirty = true; contextMenu = null
    }

    /**
     * A deep copy is stored, so later edits to the source sample do not change what gets pasted.
     */
    private fun copySelectedSample() { copiedSample = selectedSamples().getObjectOrNull(selectedSampleIndex)?.deepCopy() }

    private fun pasteSampleAt(x: Float, y: Float) {
        // The paste takes a fresh copy each time, so pasting more than once never shares one
        // object, and only the animation and any other copied fields are carried over.
        val copied = copiedSample ?: return; val pasted = copied.deepCopy(); pasted.addProperty("sample_index", nextSampleIndex()); pasted.addProperty("x", x); pasted.addProperty("y", if (editingBlendSpaceType == "2d") y else 0f)
        val samples = selectedSamples(); samples.add(pasted); selectedSampleIndex = samples.size() - 1; loadSelectedSample(); dirty = true; contextMenu = null
    }

    /**
     * Returns one more than the largest sample_index present, or 0 for an empty list; samples
     * without a readable index count as -1. For indices 0, 3 and 1 the result is 4.
     */
    private fun nextSampleIndex(): Int {
        var max = -1; val samples = selectedSamples()
        for (i in 0 until samples.size()) { max = maxOf(max, samples.getObjectOrNull(i)?.getAsIntOrNull("sample_index") ?: -1) }
        return max + 1
    }

    private fun resetPreview() {
        // Unparsable axis text falls back to 0..1 for x and -1..1 for y, so the preview starts at
        // 0.5 and 0 when both axes fall back.
        val (minX, maxX) = axisRange(editingAxisXMin, editingAxisXMax, 0f, 1f); val (minY, maxY) = axisRange(editingAxisYMin, editingAxisYMax, -1f, 1f)
        // For a 1D space the preview y stays at 0, matching how samples are stored.
        previewX = (minX + maxX) * 0.5f; previewY = if (editingBlendSpaceType == "2d") (minY + maxY) * 0.5f else 0f
    }
}
