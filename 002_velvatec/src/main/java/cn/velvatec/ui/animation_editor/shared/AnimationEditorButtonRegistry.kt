/*
 * Keeps the clickable button areas added since the last clear. Mouse hits and tooltips are
 * resolved against them, and later additions win where areas overlap.
 */
package cn.velvatec.ui.animation_editor.shared

class AnimationEditorButtonRegistry {
    private val hits = mutableListOf<ButtonHit>()

    fun clear() {
        hits.clear()
    }

    fun add(hit: ButtonHit) {
        // Rects with zero or negative size are dropped, so they can never be hit.
        if (hit.rect.width <= 0 || hit.rect.height <= 0) {
            return
        }
        hits += hit
    }

    fun add(rect: Rect, enabled: Boolean, tooltip: String, action: () -> Unit) {
        add(ButtonHit(rect, enabled, tooltip, action))
    }

    fun firstHit(mouseX: Double, mouseY: Double): ButtonHit? {
        // The list is scanned newest first, so the button added last is on top.
        return hits.asReversed().firstOrNull { it.rect.contains(mouseX, mouseY) }
    }

    fun topTooltip(mouseX: Double, mouseY: Double): String? {
        return firstHit(mouseX, mouseY)?.tooltip?.takeIf { it.isNotBlank() }
    }

    fun snapshot(): List<ButtonHit> {
        return hits.toList()
    }
}
