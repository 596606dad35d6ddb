/*
 * Keeps track of the hitbox windows opened during one scan pass, so that every window of the
 * current section can be closed together and any later window in that section is refused. A
 * section is identified by the traversal counter together with the section scope. Calling
 * beginNewTraversal before a new pass means a section with the same cycle and name counts as a new
 * one. Every public method locks the instance, which protects the window map and the
 * current-section fields.
 */
package cn.velvatec.action.runtime.blueprint

import cn.velvatec.gas.hitbox.HitboxWindowRuntime
import net.minecraft.world.entity.Entity
import java.util.UUID

/**
 * 维护当前扫描轮次内 section 与碰撞窗口之间的运行关系。
 */
class ActionHitboxScopeController(private val owner: Entity?) {
    private data class SectionGeneration(
        val traversal: Long,
        val section: ActionHitboxSectionScope,
    )

    private data class ActiveWindow(
        val section: SectionGeneration,
        val state: MutableMap<String, Any>,
    )

    private val activeWindows: LinkedHashMap<UUID, ActiveWindow> = linkedMapOf()
    private var traversal: Long = 0L
    private var currentSection: SectionGeneration? = null
    private var currentSectionBlocked: Boolean = false

    /** 进入新的扫描轮次，区分其后首次到达的同名 section。 */
    @Synchronized
    fun beginNewTraversal() {
        traversal++
        currentSection = null
        currentSectionBlocked = false
    }

    /** 登记一个窗口；当前 section 已被关闭时立即取消该窗口并返回 false。 */
    @Synchronized
    fun attach(
        windowExecutionId: UUID,
        section: ActionHitboxSectionScope,
        state: MutableMap<String, Any>,
    ): Boolean {
        val generation = SectionGeneration(traversal, section)
        // The data class compares traversal and section by value. For example, in traversal 3,
        // moving from section (1,"a") to (1,"b") is a new generation and clears the block.
        if (currentSection != generation) {
            currentSection = generation
            currentSectionBlocked = false
        }
        // The window is recorded even when it is refused, so a later detach still removes it.
        activeWindows[windowExecutionId] = ActiveWindow(generation, state)
        if (currentSectionBlocked) {
            ActionHitboxCollisionRuntime.cancel(state)
        }
        return !currentSectionBlocked
    }

    @Synchronized
    fun detach(windowExecutionId: UUID) {
        activeWindows.remove(windowExecutionId)
    }

    /**
     * 关闭当前 section 已开启的全部窗口，并阻止同一 section 中之后登记的窗口。
     */
    @Synchronized
    fun closeCurrentSectionWindows(): Int {
        val section = currentSection ?: return 0
        currentSectionBlocked = true
        // Only windows that belong to the current generation are cancelled.
        val currentWindows = activeWindows.filterValues { it.section == section }
        currentWindows.values.forEach { ActionHitboxCollisionRuntime.cancel(it.state) }

        // With no owner, the window states are cancelled but 0 is returned.
        val owner = owner ?: return 0
        val handles = currentWindows.keys.flatMap {
            HitboxWindowRuntime.captureOwnerScope(owner, it.toString())
        }
        return HitboxWindowRuntime.closeOwnerScope(owner, handles)
    }

    @Synchronized
    fun activeWindowCount(): Int = activeWindows.size
}
