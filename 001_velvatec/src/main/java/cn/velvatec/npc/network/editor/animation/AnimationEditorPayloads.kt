/*
 * Helpers that write and read payload strings under one shared length cap.
 */
package cn.velvatec.npc.network.editor.animation

import net.minecraft.network.RegistryFriendlyByteBuf

/**
 * Writer and reader share this cap, so text over 1024 * 1024 characters fails in both directions.
 */
private const val MAX_TEXT_CHARS = 1024 * 1024

internal fun writeText(buf: RegistryFriendlyByteBuf, value: String) {
    buf.writeUtf(value, MAX_TEXT_CHARS)
}

internal fun readText(buf: RegistryFriendlyByteBuf): String =
    buf.readUtf(MAX_TEXT_CHARS)
