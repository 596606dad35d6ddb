/*
 * Turns a player's key input from the client into a state tree event once the server has checked
 * it. handleInputKey normalizes the phase and device, checks all three fields, and drops invalid
 * input after a debug log. Valid input is first recorded for combo tracking, then stored as the
 * current input state, then broadcast with a data map for the player.
 */
package cn.velvatec.npc.integration.state_tree

import cn.velvatec.npc.DbeNpc
import cn.velvatec.npc.network.state_tree.C2SStateTreeInputKeyPayload
import cn.velvatec.state_tree.core.StateTreeBridgeService
import cn.velvatec.state_tree.runtime.StateTreeInputComboRuntime
import cn.velvatec.state_tree.runtime.StateTreeInputRuntime
import net.minecraft.server.level.ServerPlayer
import java.util.Locale

/**
 * 将服务端校验后的玩家输入转为 StateTree 事件与输入上下文。
 */
object PlayerInputStateTreeBridge {
    /**
     * Only these phases pass the check, compared after trimming and lowercasing.
     */
    private val phases = setOf("press", "release", "repeat")
    /**
     * Maps a lowercase device name to the capitalized form used in event names, for example "
     * MOUSE " becomes "Mouse".
     */
    private val devices = mapOf(
        "keyboard" to "Keyboard",
        "mouse" to "Mouse",
        "gamepad" to "Gamepad"
    )
    /**
     * Allows 1 to 64 letters, digits, underscores, dots or hyphens; a dot in the key adds extra
     * segments to the event name.
     */
    private val keyPattern = Regex("[A-Za-z0-9_.-]{1,64}")

    /**
     * 校验客户端输入并发布 `input.key.<phase>.<device>.<key>` 事件。
     */
    fun handleInputKey(player: ServerPlayer, payload: C2SStateTreeInputKeyPayload) {
        // Phase and device are matched without regard to case, while the key is only trimmed and
        // keeps its case.
        val phase = payload.phase.trim().lowercase(Locale.ROOT)
        val device = devices[payload.device.trim().lowercase(Locale.ROOT)]
        val key = payload.key.trim()
        if (phase !in phases || device == null || !keyPattern.matches(key)) {
            // Logs the raw payload fields, not the normalized ones.
            DbeNpc.LOGGER.debug(
                "PlayerInputStateTreeBridge: ignore invalid input entity={} phase={} device={} key={}",
                player.uuid,
                payload.phase,
                payload.device,
                payload.key
            )
            return
        }

        // Example: phase "Press", device "keyboard" and key "W" give "input.key.press.Keyboard.W".
        val eventName = "input.key.$phase.$device.$key"
        // A negative repeat count is clamped to 0.
        val repeatCount = payload.repeatCount.coerceAtLeast(0)
        // The combo record uses the game time of the player's level.
        StateTreeInputComboRuntime.recordInput(player.uuid, device, key, phase, player.level().gameTime)
        StateTreeInputRuntime.update(player.uuid, eventName, phase)
        val data = linkedMapOf<String, Any>(
            "entity" to player,
            "player" to player,
            "entity_id" to player.id,
            "entity_uuid" to player.uuid.toString(),
            "player_uuid" to player.uuid.toString(),
            "event_name" to eventName,
            "key" to key,
            "input_key" to key,
            "device" to device,
            "input_device" to device,
            "phase" to phase,
            "input_phase" to phase,
            "repeat_count" to repeatCount,
            "repeatCount" to repeatCount
        )
        StateTreeBridgeService.broadcast(player, eventName, data)
    }
}
