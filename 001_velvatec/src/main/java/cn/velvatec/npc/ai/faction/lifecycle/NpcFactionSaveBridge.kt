package cn.velvatec.npc.ai.faction.lifecycle

import cn.velvatec.npc.ai.faction.data.NpcFactionSavedData
import net.minecraft.server.MinecraftServer

/**
 * 持久化桥接层。
 *
 * 管理 [NpcFactionSavedData] 的生命周期，负责：
 * - 在服务器启动时绑定 SavedData 实例
 * - 在阵营数据变更时标记脏标志
 * - 在服务器停止时同步并清除引用
 */
object NpcFactionSaveBridge {

    /**
     * This is null before load and after clear, and in that state markDirty and clear do nothing.
     */
    private var activeData: NpcFactionSavedData? = null

    /**
     * 绑定服务器的 SavedData 并加载持久化数据。
     *
     * @param server 服务器实例
     */
    fun load(server: MinecraftServer) {
        val overworld = server.overworld()
        // All dimensions share one faction data file because it is always taken from the
        // overworld.
        val data = overworld.dataStorage.computeIfAbsent(
            NpcFactionSavedData.FACTORY,
            "dbe_npc_factions"
        )
        activeData = data
    }

    /**
     * 标记数据脏并同步 store。
     */
    fun markDirty() {
        activeData?.apply {
            syncFromStore()
            setDirty()
        }
    }

    /**
     * 同步最终数据并清除引用。
     *
     * 在服务器停止时调用。
     */
    fun clear() {
        activeData?.syncFromStore()
        activeData = null
    }
}
