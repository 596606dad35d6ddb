/*
 * Keeps the latest server snapshot for each owner entity id in a concurrent map for reads on the
 * client. A snapshot with a negative target id removes the owner's entry instead of storing it.
 */
package cn.velvatec.npc.control.combat_spacing

import java.util.concurrent.ConcurrentHashMap

/** 客户端远程距离状态 */
object CombatSpacingRemoteState {
    private val snapshots = ConcurrentHashMap<Int, CombatSpacingSnapshot>()

    /** 应用服务端快照 */
    fun apply(snapshot: CombatSpacingSnapshot) {
        if (snapshot.targetEntityId < 0) {
            snapshots.remove(snapshot.ownerEntityId)
        } else {
            snapshots[snapshot.ownerEntityId] = snapshot
        }
    }

    /** 获取角色距离快照 */
    fun get(ownerEntityId: Int): CombatSpacingSnapshot? = snapshots[ownerEntityId]

    /** 清除单个角色距离快照 */
    fun clear(ownerEntityId: Int) {
        snapshots.remove(ownerEntityId)
    }

    /** 清空所有本地快照 */
    fun clearAll() {
        snapshots.clear()
    }
}
