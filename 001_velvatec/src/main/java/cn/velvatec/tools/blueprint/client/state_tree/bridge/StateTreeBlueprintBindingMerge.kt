/*
 * Takes the state tree document the blueprint editor returns as JSON, pulls out the blueprint
 * binding of one state or transition, and writes a copy into the matching element of the current
 * document. merge reports the outcome as a Result. The current document is changed in place only
 * when the result is CHANGED.
 */
package cn.velvatec.tools.blueprint.client.state_tree.bridge

import cn.velvatec.state_tree.authoring.StateTreeAuthoringCodec
import cn.velvatec.state_tree.authoring.StateTreeAuthoringDocument
import cn.velvatec.state_tree.authoring.StateTreeBlueprintBinding
import cn.velvatec.state_tree.authoring.StateTreeEditorElementKind
import cn.velvatec.state_tree.authoring.StateTreeEditorNode
import cn.velvatec.state_tree.authoring.StateTreeEditorTransition

/**
 * 复制 MGMC 图回写的 binding，并合并到当前文档。
 */
internal object StateTreeBlueprintBindingMerge {
    /**
     * Checked in order: a decode failure gives INVALID_DOCUMENT, no binding in the response gives
     * BINDING_MISSING, an element absent from current gives TARGET_MISSING, and an equality check
     * then picks UNCHANGED or CHANGED.
     */
    enum class Result {
        CHANGED,
        UNCHANGED,
        TARGET_MISSING,
        BINDING_MISSING,
        INVALID_DOCUMENT,
    }

    fun merge(
        current: StateTreeAuthoringDocument,
        treeId: String,
        elementKind: StateTreeEditorElementKind,
        elementId: String,
        responseDocumentJson: String,
    ): Result {
        // Any exception thrown while decoding becomes INVALID_DOCUMENT.
        val response = runCatching {
            StateTreeAuthoringCodec.decode(responseDocumentJson, treeId)
        }.getOrElse { return Result.INVALID_DOCUMENT }
        // An element missing from the response and an element with a null blueprint both give
        // BINDING_MISSING.
        val binding = when (elementKind) {
            StateTreeEditorElementKind.STATE -> response.node(elementId)?.blueprint
            StateTreeEditorElementKind.TRANSITION -> response.transition(elementId)?.blueprint
        } ?: return Result.BINDING_MISSING
        val targetBinding = copyBinding(binding)
        return when (elementKind) {
            StateTreeEditorElementKind.STATE -> {
                val target = current.node(elementId) ?: return Result.TARGET_MISSING
                // The copy is compared with ==, so an equal binding leaves the document untouched
                // and reports UNCHANGED.
                if (target.blueprint == targetBinding) Result.UNCHANGED else {
                    target.blueprint = targetBinding
                    Result.CHANGED
                }
            }
            StateTreeEditorElementKind.TRANSITION -> {
                val target = current.transition(elementId) ?: return Result.TARGET_MISSING
                if (target.blueprint == targetBinding) Result.UNCHANGED else {
                    target.blueprint = targetBinding
                    Result.CHANGED
                }
            }
        }
    }

    // Gives the merged binding its own mutable phase list, detached from the decoded response.
    private fun copyBinding(binding: StateTreeBlueprintBinding): StateTreeBlueprintBinding =
        binding.copy(phases = binding.phases.toMutableList())
}
