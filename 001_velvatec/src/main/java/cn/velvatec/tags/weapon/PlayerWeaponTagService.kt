/*
 * Holds the main-hand weapon tag under one fixed source: refresh resolves the item to a tag,
 * applyResolvedTag swaps it in, and clear drops only that source.
 */
package cn.velvatec.tags.weapon

import cn.velvatec.tags.runtime.GameplayTagRuntimeRegistry
import net.minecraft.server.level.ServerPlayer

/**
 * 把主手武器映射到 GameplayTag，并用专用 Source 覆盖旧的武器标签。
 */
object PlayerWeaponTagService {
    const val SOURCE = "equipment:main_hand_weapon"

    /** 主手变化后只刷新该来源，避免武器标签影响其他 GameplayTagSource。 */
    fun refresh(player: ServerPlayer): Boolean {
        val tag = WeaponTypeMappingRuntime.resolveTag(player.mainHandItem)
        return applyResolvedTag(player, tag)
    }

    /** 跳过 Item 解析，直接用已解析的标签替换该来源下的旧标签。 */
    internal fun applyResolvedTag(owner: Any, tag: String): Boolean {
        val container = GameplayTagRuntimeRegistry.container(owner)
        // An unchanged weapon returns early and leaves the container untouched.
        if (container.sources(tag).contains(SOURCE)) {
            return true
        }
        // Removing first strips the old weapon's tag; doing it after add would strip the new one
        // too.
        container.removeSource(SOURCE)
        return container.add(tag, SOURCE)
    }

    /** 只清理该来源，保留其他来源的标签。 */
    fun clear(player: Any?): Set<String> {
        return GameplayTagRuntimeRegistry.removeSource(player, SOURCE)
    }
}
