package cn.velvatec.ui.animation_editor

import cn.velvatec.animation.asset.AnimationClip
import java.util.Locale
import java.util.UUID

class AnimationEditorDocument {
    private lateinit var currentAnimation: AnimationClip

    /**
     * Accepts a frame count with an "f"/"frame" prefix or an "f"/"fr"/"frame"/"frames" suffix,
     * ignoring case and spaces. For example, "Frame 12", "f12" and "12 fr" all give 12f. Input
     * with no marker, or with only a marker, gives null.
     */
    private fun parseFrameInput(raw: String): Float? {
        val normalized = raw.lowercase().filterNot { it.isWhitespace() }
        val core =
            when {
                // "frame" must be tested before "f". Otherwise "frame3" would lose only the "f"
                // and "rame3" would fail to parse.
                normalized.startsWith("frame") -> normalized.removePrefix("frame")
                normalized.startsWith("f") -> normalized.removePrefix("f")
                normalized.endsWith("frames") -> normalized.removeSuffix("frames")
                normalized.endsWith("frame") -> normalized.removeSuffix("frame")
                normalized.endsWith("fr") -> normalized.removeSuffix("fr")
                normalized.endsWith("f") -> normalized.removeSuffix("f")
                else -> return null
            }
        return core.toFloatOrNull()
    }

    private fun String.removeSuffixIgnoreCase(suffix: String): String {
        return if (this.endsWith(suffix, ignoreCase = true)) {
            this.dropLast(suffix.length)
        } else {
            this
        }
    }

    private fun formatSeconds(value: Float): String {
        // Locale.ROOT keeps '.' as the decimal separator. Up to three decimals are kept, then
        // trailing zeros and a bare point are trimmed. For example, 1.5 gives "1.500" then "1.5",
        // and 2 gives "2.000" then "2".
        return String.format(Locale.ROOT, "%.3f", value).trimEnd('0').trimEnd('.').ifBlank { "0" }
    }

    private fun stableGuid(seed: String): UUID {
        // Name-based UUID, so the same seed always yields the same id.
        return UUID.nameUUIDFromBytes(seed.toByteArray(Charsets.UTF_8))
    }

    private fun extractNotifyName(script: String, index: Int): String {
        return script.lineSequence()
            .firstOrNull { it.trim().startsWith("// notify:") }
            ?.substringAfter("// notify:")
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: "Notify $index"
    }

    private fun isNotifyScript(script: String): Boolean {
        // Only the first non-blank line counts. A "// notify:" line further down does not make
        // this a notify script.
        return script.lineSequence().firstOrNull { it.isNotBlank() }?.trim()?.startsWith("// notify:") == true
    }

    private fun encodeNotify(node: AnimationEditorNotifyNode): String {
        // Any existing header lines are removed first, so re-encoding a parsed notify never
        // duplicates them.
        val payload = stripNotifyEditorMetadata(node.payloadClass)
        val meta = buildString {
            append("// notify:")
            append(node.name)
            append('\n')
            append("// notify_meta: ")
            append("track=").append(node.trackIndex)
            append(';')
            append("guid=").append(node.guid)
            append(';')
            append("triggerWeight=").append(node.triggerWeight)
        }
        return buildString {
            append(meta)
            if (payload.isNotBlank()) {
                append('\n')
                append(payload)
            }
        }
    }

    private fun parseNotify(script: String, index: Int): EncodedNotify {
        val lines = script.lineSequence().toList()
        val meta = lines.firstOrNull { it.trim().startsWith("// notify_meta:") }
            ?.trim()
            ?.removePrefix("// notify_meta:")
            ?.trim()
            ?.let(::parseMeta)
            .orEmpty()
        val name = extractNotifyName(script, index)
        // A missing or unreadable track falls back to 0. A bad guid becomes null.
        val track = meta["track"]?.toIntOrNull() ?: 0
        val guid = meta["guid"]?.let { runCatching { UUID.fromString(it) }.getOrNull() }
        val payload = stripNotifyEditorMetadata(script)
        // The weight is clamped to 0..1, so "1.7" reads as 1. A missing or non-numeric weight
        // reads as 0.
        val triggerWeight = meta["triggerWeight"]?.toFloatOrNull()?.coerceIn(0f, 1f) ?: 0f
        return EncodedNotify(
            name,
            track,
            guid,
            payload,
            triggerWeight
        )
    }

    private fun stripNotifyEditorMetadata(script: String): String {
        return script.lines()
            .filterNot { line ->
                line.trim().startsWith("// notify:") || line.trim().startsWith("// notify_meta:")
            }
            .joinToString("\n")
            .trim()
    }

    private fun encodeManagedNotifyName(item: ManagedNotifyName): String {
        return "// managed_notify_name: type=${item.nodeType.name};name=${escapeMeta(item.name)}"
    }

    private fun parseManagedNotifyName(script: String): ManagedNotifyName? {
        // The header must be on the very first line. Leading blank lines make the script
        // unmanaged.
        val firstLine = script.lineSequence().firstOrNull()?.trim() ?: return null
        if (!firstLine.startsWith("// managed_notify_name:")) return null
        val meta = parseMeta(firstLine.removePrefix("// managed_notify_name:").trim())
        val type = meta["type"]?.let { runCatching { AnimationEditorNodeType.valueOf(it) }.getOrNull() } ?: return null
        // A known node type is still rejected unless it is in MANAGED_NOTIFY_TYPES.
        if (type !in MANAGED_NOTIFY_TYPES) return null
        val name = normalizeManagedNotifyName(meta["name"].orEmpty()) ?: return null
        return ManagedNotifyName(type, name)
    }

    private fun encodeNotifyStateBegin(node: AnimationEditorNotifyNode): String {
        val meta = listOf(
            "name=${escapeMeta(node.name)}",
            "duration=${node.duration}",
            "track=${node.trackIndex}",
            "guid=${node.guid}",
            "triggerWeight=${node.triggerWeight}"
        ).joinToString(";")
        return buildString {
            append("// notify_state_begin:")
            append(meta)
            val payload = node.payloadClass.trim()
            if (payload.isNotBlank()) {
                append('\n')
                append(payload)
            }
        }
    }

    private fun encodeNotifyStateEnd(node: AnimationEditorNotifyNode): String {
        return "// notify_state_end: name=${escapeMeta(node.name)};guid=${node.guid}"
    }

    private fun parseNotifyStateBegin(script: String): EncodedNotifyState? {
        val lines = script.lineSequence().toList()
        val firstLine = lines.firstOrNull()?.trim() ?: return null
        if (!firstLine.startsWith("// notify_state_begin:")) return null
        val meta = parseMeta(firstLine.removePrefix("// notify_state_begin:").trim())
        // Unlike parseNotify, the payload is every line after the header, kept unstripped and
        // untrimmed.
        val payload = lines.drop(1).joinToString("\n")
        return EncodedNotifyState(
            meta["name"].orEmpty(),
            meta["duration"]?.toFloatOrNull(),
            meta["track"]?.toIntOrNull() ?: 0,
            meta["guid"]?.let { runCatching { UUID.fromString(it) }.getOrNull() },
            payload,
            meta["triggerWeight"]?.toFloatOrNull()?.coerceIn(0f, 1f) ?: 0f
        )
    }

    // End markers without a readable guid are recorded under a null key.
    @Suppress("UNCHECKED_CAST")
    private fun collectNotifyStateEnds(): Map<UUID, Float> {
        val endByGuid = mutableMapOf<UUID?, Float>()
        currentAnimation.timeline.forEach { (frame, scripts) ->
            scripts.forEach { script ->
                val firstLine = script.lineSequence().firstOrNull()?.trim() ?: return@forEach
                if (!firstLine.startsWith("// notify_state_end:")) return@forEach
                val meta = parseMeta(firstLine.removePrefix("// notify_state_end:").trim())
                val guid = meta["guid"]?.let { runCatching { UUID.fromString(it) }.getOrNull() }
                // If several end markers share a guid, the last one visited in timeline order sets
                // the frame.
                endByGuid[guid] = frame
            }
        }
        return endByGuid as Map<UUID, Float>
    }

}
