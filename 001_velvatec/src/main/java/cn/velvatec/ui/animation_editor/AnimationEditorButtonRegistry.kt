/*
 * Collects the clickable button areas registered for a frame and resolves mouse positions against
 * them. Where areas overlap, the one added last wins.
 */
package cn.velvatec.ui.animation_editor

internal class AnimationEditorButtonRegistry {
    private val hits = mutableListOf<ButtonHit>()

    fun clear() {
        hits.clear()
    }

    fun add(rect: Rect, enabled: Boolean, tooltip: String, action: () -> Unit) {
        // A rectangle with zero or negative width or height is dropped, so it can never catch a
        // click.
        if (rect.width <= 0 || rect.height <= 0) return
        hits += ButtonHit(rect, enabled, tooltip, action)
    }

    fun add(hit: ButtonHit) {
        if (hit.rect.width > 0 && hit.rect.height > 0) {
            hits += hit
        }
    }

    fun firstHit(mouseX: Double, mouseY: Double): ButtonHit? {
        // The list is searched in reverse, so the most recently added matching area is returned
        // first.
        return hits.asReversed().firstOrNull { it.rect.contains(mouseX, mouseY) }
    }

    fun topTooltip(mouseX: Double, mouseY: Double): String? {
        val hit = hits.asReversed().firstOrNull { it.rect.contains(mouseX, mouseY) } ?: return null
        // A blank tooltip counts as none, so callers get null instead of an empty string.
        return hit.tooltip?.takeIf(String::isNotBlank)
    }

    fun snapshot(): List<ButtonHit> = hits.toList()
}
