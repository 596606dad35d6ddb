/*
 * Declares a mutable saved movement input for the local player.
 */
package cn.velvatec.entity.player

import net.minecraft.client.player.Input

/**
 * 本地玩家保存的输入。
 */
interface LocalPlayerInputPatch {
    var savedInput: Input
}
