/*
 * Tracks hitbox windows by execution UUID and groups them into sections stamped with a traversal
 * counter, so closing a section affects only windows attached in that same traversal.
 * beginNewTraversal bumps the counter and clears the current section. attach records a window and
 * cancels it right away if its section is already blocked. closeCurrentSectionWindows blocks the
 * section, cancels its windows and closes their owner scopes through HitboxWindowRuntime. Every
 * public method is synchronized on the instance.
 */
package cn.velvatec.action.runtime.blueprint

import cn.velvatec.gas.hitbox.HitboxWindowRuntime
import net.minecraft.world.entity.Entity
import java.util.UUID

/** Tracks active hitbox windows by execution UUID and closes the owner scopes of the current section. */
class ActionHitboxScopeController(private val owner: Entity?) {
    /**
     * Data-class equality includes the traversal, so section A in traversal 1 differs from section
     * A in traversal 2 and is never treated as already blocked.
     */
    private data class SectionGeneration(val traversal: Long, val section: ActionHitboxSectionScope)
    private data class ActiveWindow(val section: SectionGeneration, val state: Map<String, Any?>)

    private val activeWindows = linkedMapOf<UUID, ActiveWindow>()
    private var traversal = 0L
    private var currentSection: SectionGeneration? = null
    private var currentSectionBlocked = false

    @Synchronized fun beginNewTraversal() {
        traversal += 1L
        currentSection = null
        currentSectionBlocked = false
    }

    /** Returns whether this newly attached window may arm. */
    @Synchronized fun attach(windowExecutionId: UUID, section: ActionHitboxSectionScope, state: MutableMap<String, Any?>): Boolean {
        val generation = SectionGeneration(traversal, section)
        // The block resets only when the generation changes; further attaches to the same section
        // stay blocked.
        if (currentSection != generation) {
            currentSection = generation
            currentSectionBlocked = false
        }
        activeWindows[windowExecutionId] = ActiveWindow(generation, state)
        if (currentSectionBlocked) state.cancel()
        return !currentSectionBlocked
    }

    @Synchronized fun detach(windowExecutionId: UUID) { activeWindows.remove(windowExecutionId) }

    /** Cancels the current section's windows, blocks further ones and closes their owner scopes. */
    @Synchronized fun closeCurrentSectionWindows(): Int {
        val section = currentSection ?: return 0
        currentSectionBlocked = true
        // Closing windows stay in activeWindows until detach removes them.
        val closing = activeWindows.filterValues { it.section == section }
        closing.values.forEach { it.state.cancel() }
        // Without an owner the windows are still cancelled, but the method reports 0 closed
        // scopes.
        val currentOwner = owner ?: return 0
        val scopes = closing.keys.flatMap { HitboxWindowRuntime.captureOwnerScope(currentOwner, it.toString()) }
        return HitboxWindowRuntime.closeOwnerScope(currentOwner, scopes)
    }

    @Synchronized fun activeWindowCount(): Int = activeWindows.size
}
