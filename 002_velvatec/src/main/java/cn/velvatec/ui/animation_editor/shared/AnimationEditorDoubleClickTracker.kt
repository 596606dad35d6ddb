/*
 * Detects double clicks on list rows and on graph nodes by remembering the last target and click
 * time. A second click on the same target within 350 ms counts. Row clicks and node clicks clear
 * each other's memory, so switching targets never pairs.
 */
package cn.velvatec.ui.animation_editor
import java.util.UUID

class AnimationEditorDoubleClickTracker {
    private var lastRowKind: String? = null
    private var lastRowValue: String? = null
    private var lastNodeGuid: UUID? = null
    private var lastClickAtMs: Long = 0L

    fun accept(kind: String, value: String): Boolean {
        val now = System.currentTimeMillis()
        // Example: clicks on the same row at 1000 and 1300 ms return true, while clicks at 1000
        // and 1400 ms return false.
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

    fun clearNode() {
        lastNodeGuid = null
    }
}
