/*
 * Sets up and tears down faction data with the server. On start it binds the persisted data
 * through the save bridge, then does one of two things: it seeds three default factions and marks
 * the data dirty when none exist, or it replaces the old English default display names. On stop
 * the bridge does its final sync before the in-memory store is cleared.
 */
package cn.velvatec.npc.ai.faction.lifecycle

import cn.velvatec.npc.ai.faction.core.NpcFactionService
import cn.velvatec.npc.ai.faction.data.NpcFactionDef
import cn.velvatec.npc.ai.faction.data.NpcFactionRelation
import cn.velvatec.npc.ai.faction.data.NpcFactionStore
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.event.server.ServerStartedEvent
import net.neoforged.neoforge.event.server.ServerStoppingEvent

/**
 * 阵营子系统生命周期管理器。
 *
 * 负责服务器启动/停止时的阵营数据初始化和清理，
 * 以及默认阵营的创建。
 */
object NpcFactionLifecycle {

    /**
     * These public ids are used both for seeding and for looking up the factions to migrate, so
     * changing one orphans the existing faction.
     */
    const val FRIENDLY_FACTION_ID = "friendly"
    const val NEUTRAL_FACTION_ID = "neutral"
    const val HOSTILE_FACTION_ID = "hostile"

    /**
     * Migration writes these names only over the legacy English name, so a name an operator has
     * changed is left as it is.
     */
    private const val FRIENDLY_DISPLAY_NAME = "友善"
    private const val NEUTRAL_DISPLAY_NAME = "中立"
    private const val HOSTILE_DISPLAY_NAME = "敌对"

    /**
     * 服务器启动时调用：加载 SavedData，无阵营时初始化默认阵营，否则迁移旧版默认名称。
     */
    @SubscribeEvent
    fun onServerStarted(event: ServerStartedEvent) {
        val server = event.server
        NpcFactionSaveBridge.load(server)
        // This check runs after load, so any persisted faction, even a custom one, prevents the
        // defaults from being seeded.
        if (NpcFactionService.getAllFactions().isEmpty()) {
            initializeDefaults()
            // The bridge syncs from the store and sets the dirty flag, so the freshly seeded
            // defaults reach the saved data.
            NpcFactionSaveBridge.markDirty()
        } else {
            migrateLegacyDefaultNames()
        }
    }

    /**
     * 服务器停止时调用：同步数据 + 清理内存。
     */
    @SubscribeEvent
    fun onServerStopping(event: ServerStoppingEvent) {
        // The bridge's final sync reads the store, so it must run before clear() empties it.
        NpcFactionSaveBridge.clear()
        clear()
    }

    /**
     * 初始化默认阵营。
     *
     * 创建以下阵营：
     * - friendly: 友善阵营
     * - neutral: 中立阵营
     * - hostile: 敌对阵营
     */
    fun initializeDefaults() {
        NpcFactionService.saveFaction(
            NpcFactionDef(
                id = FRIENDLY_FACTION_ID,
                displayName = FRIENDLY_DISPLAY_NAME,
                defaultPlayerRelation = NpcFactionRelation.FRIENDLY
            )
        )

        NpcFactionService.saveFaction(
            NpcFactionDef(
                id = NEUTRAL_FACTION_ID,
                displayName = NEUTRAL_DISPLAY_NAME,
                defaultPlayerRelation = NpcFactionRelation.NEUTRAL
            )
        )

        NpcFactionService.saveFaction(
            NpcFactionDef(
                id = HOSTILE_FACTION_ID,
                displayName = HOSTILE_DISPLAY_NAME,
                defaultPlayerRelation = NpcFactionRelation.HOSTILE
            )
        )
    }

    private fun migrateLegacyDefaultNames() {
        migrateLegacyDefaultName(FRIENDLY_FACTION_ID, "Friendly", FRIENDLY_DISPLAY_NAME)
        migrateLegacyDefaultName(NEUTRAL_FACTION_ID, "Neutral", NEUTRAL_DISPLAY_NAME)
        migrateLegacyDefaultName(HOSTILE_FACTION_ID, "Hostile", HOSTILE_DISPLAY_NAME)
    }

    // 仅当阵营仍使用旧版英文默认名称时替换为新的显示名称
    private fun migrateLegacyDefaultName(factionId: String, legacyName: String, displayName: String) {
        val faction = NpcFactionService.getFaction(factionId) ?: return
        // For example, a neutral faction still named "Neutral" becomes "中立", while one renamed to
        // "Guards" is skipped.
        if (faction.displayName != legacyName) return
        NpcFactionService.saveFaction(faction.copy(displayName = displayName))
    }

    /**
     * 重置阵营数据为默认值。
     *
     * 清除所有阵营数据并重新初始化默认阵营。
     */
    fun resetDefaults() {
        // This discards every faction, custom ones included, before the three defaults are seeded
        // again.
        clear()
        initializeDefaults()
    }

    /**
     * 清除所有阵营数据。
     */
    fun clear() {
        NpcFactionStore.clear()
    }
}
