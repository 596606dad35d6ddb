/*
 * Adds, removes and queries gameplay tags on server players, recording each change under a source
 * name that starts with state_tree:. clear removes every tag held under such a source. Calls on a
 * null, non-server or client-side player return false without touching the registry. Because clear
 * removes only prefixed sources, tags added under other sources survive it.
 */
package cn.velvatec.npc.player

import cn.velvatec.tags.runtime.GameplayTagRuntimeRegistry
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.player.Player
import kotlin.jvm.JvmStatic

/**
 * StateTree 对玩家 Gameplay-Tag 的增删查门面；来源统一加 `state_tree:` 前缀。
 */
object PlayerGameplayTagService {
    @JvmStatic
    fun add(player: Player?, tag: String, source: String): Boolean {
        val serverPlayer = player as? ServerPlayer ?: return false
        if (serverPlayer.level().isClientSide) return false
        val cleanSource = source(source)
        val container = GameplayTagRuntimeRegistry.container(serverPlayer)
        // An existing entry under the same source counts as success, so adding the same tag twice
        // returns true without a second add.
        if (cleanSource in container.sources(tag)) return true
        return container.add(tag, cleanSource)
    }

    @JvmStatic
    fun remove(player: Player?, tag: String, source: String): Boolean {
        val serverPlayer = player as? ServerPlayer ?: return false
        if (serverPlayer.level().isClientSide) return false
        return GameplayTagRuntimeRegistry.container(serverPlayer).remove(tag, source(source))
    }

    @JvmStatic
    fun has(player: Player?, tag: String, exact: Boolean): Boolean {
        val serverPlayer = player as? ServerPlayer ?: return false
        if (serverPlayer.level().isClientSide) return false
        // Uses find rather than container, and a null result reads as not having the tag.
        return GameplayTagRuntimeRegistry.find(serverPlayer)?.has(tag, exact) ?: false
    }

    fun clear(player: Any?) {
        // Accepts any object and uses find, so a holder without a container is left alone.
        val container = GameplayTagRuntimeRegistry.find(player) ?: return
        container.allNames().forEach { tag ->
            container.sources(tag).filter { it.startsWith(SOURCE_PREFIX) }
                .forEach { source -> container.remove(tag, source) }
        }
    }

    private const val SOURCE_PREFIX = "state_tree:"

    /**
     * Input is trimmed and a blank source becomes default; for example, " walk " gives
     * state_tree:walk and " " gives state_tree:default.
     */
    private fun source(raw: String): String = "$SOURCE_PREFIX${raw.trim().ifBlank { "default" }}"
}
