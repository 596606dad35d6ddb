/*
 * Detects double clicks: a click completes a pair when it repeats the previous click's target
 * within 350 ms. Row and node clicks share one timestamp, and each kind forgets the other's
 * target, so a row click between two node clicks breaks the pair.
 */
package cn.velvatec.ui.animation_editor

import java.util.UUID

internal class AnimationEditorDoubleClickTracker {
    private var lastRowKind: String? = null
    private var lastRowValue: String? = null
    private var lastNodeGuid: UUID? = null
    private var lastClickAtMs = 0L

    fun accept(kind: String, value: String): Boolean {
        val now = System.currentTimeMillis()
        val accepted = lastRowKind == kind && lastRowValue == value && now - lastClickAtMs <= 350L
        lastRowKind = kind
        lastRowValue = value
        lastNodeGuid = null
        lastClickAtMs = now
        return accepted
    }

    fun acceptNode(guid: UUID): Boolean {
        val now = System.currentTimeMillis()
        val accepted = lastNodeGuid == guid && now - lastClickAtMs <= 350L
        lastRowKind = null
        lastRowValue = null
        lastNodeGuid = guid
        lastClickAtMs = now
        return accepted
    }

    /**
     * Forgets only the node. The row target and timestamp stay.
     */
    fun clearNode() {
        lastNodeGuid = null
    }
}
