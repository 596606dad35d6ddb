/*
 * Stores where one attribute's HUD row is shown and round-trips it through a pipe-separated string
 * keyed by the attribute id; decode returns null for any malformed entry instead of throwing.
 */
package cn.velvatec.ui.hud

import net.minecraft.resources.ResourceLocation

data class AttributeHudPlacement(
    val screen: AttributeHudPosition,
    val overhead: Boolean,
    val page: Boolean
) {
    fun encode(id: String): String =
        "$id|${screen.name}|$overhead|$page"

    companion object {
        fun decode(value: String): Pair<String, AttributeHudPlacement>? {
            val parts = value.split('|')
            if (parts.size != 4) return null
            // The id must parse and print back unchanged, so "stone" is rejected because it prints
            // as "minecraft:stone".
            val id = ResourceLocation.tryParse(parts[0])
                ?.takeIf { it.toString() == parts[0] }
                ?.toString() ?: return null
            return id to AttributeHudPlacement(
                screen = AttributeHudPosition.fromName(parts[1]) ?: return null,
                overhead = parts[2].toBooleanStrictOrNull() ?: return null,
                page = parts[3].toBooleanStrictOrNull() ?: return null
            )
        }
    }
}
