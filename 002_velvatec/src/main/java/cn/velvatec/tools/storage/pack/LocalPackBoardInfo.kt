/*
 * Holds the settings for one board of a pack: an enabled flag and a display name. defaultFor gives
 * each LocalStorageBoard an enabled entry with a fixed Chinese label, and defaults applies it to
 * every board.
 */
package cn.velvatec.tools.storage.pack

import cn.velvatec.tools.storage.core.base.LocalStorageBoard

data class LocalPackBoardInfo(
    val enabled: Boolean = true,
    val displayName: String = ""
) {
    companion object {
        /**
         * 创建默认的模块信息映射，对每个 [LocalStorageBoard] 生成一个默认的 [LocalPackBoardInfo]。
         *
         * @return 一个 [Map] 对象，其中key是[LocalStorageBoard]，value是对应的默认[LocalPackBoardInfo]。
         */
        fun defaults(): Map<LocalStorageBoard, LocalPackBoardInfo> {
            // associateWith keeps the enum's declaration order in the map's iteration order.
            return LocalStorageBoard.entries.associateWith { defaultFor(it) }
        }

        /**
         * 根据给定的存储板块，返回默认的板块信息。
         *
         * @param board 存储板块类型。
         * @return 包含默认信息的 [LocalPackBoardInfo] 实例。
         */
        fun defaultFor(board: LocalStorageBoard): LocalPackBoardInfo {
            // This when has no else branch, so a new board constant will not compile until it gets
            // a label here.
            val displayName = when (board) {
                LocalStorageBoard.NPC -> "NPC"
                LocalStorageBoard.STATE_TREE -> "状态树"
                LocalStorageBoard.ANIMATION_GRAPH -> "动画图"
                LocalStorageBoard.ACTION -> "技能"
                LocalStorageBoard.SKILL -> "技能组管理"
                LocalStorageBoard.NOTIFICATION -> "通知"
                LocalStorageBoard.TAG -> "标签"
                LocalStorageBoard.ATTRIBUTE -> "属性"
                LocalStorageBoard.INPUT_MAPPING -> "按键映射"
                LocalStorageBoard.RESOURCE -> "资源"
                LocalStorageBoard.OTHERS -> "其他"
            }
            // Every default starts enabled; only the label differs between boards.
            return LocalPackBoardInfo(true, displayName)
        }
    }
}
