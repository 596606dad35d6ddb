/*
 * Declares the NeoForge config spec for the attribute HUD: a master switch, a player anchor, an
 * overhead toggle, pinned attribute ids and per-attribute placement strings, all built into SPEC.
 * placements decodes the stored placement strings into an id-keyed map and resolves each row
 * through attributeHudPlacement with the current global settings. setPlacement rewrites the stored
 * entry for one id and saves.
 */
package cn.velvatec.ui.hud

import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.common.ModConfigSpec

object AttributeHudConfig {
    /**
     * Shared builder; every define must run before SPEC calls build, which the declaration order
     * inside this object ensures.
     */
    private val builder = ModConfigSpec.Builder()

    val enabled: ModConfigSpec.BooleanValue = builder
        .comment("Master switch for player and creature HUDs; does not hide the attribute page.")
        .define("enabled", true)

    val position: ModConfigSpec.EnumValue<AttributeHudPosition> = builder
        .comment("Player attribute HUD anchor.")
        .defineEnum("position", AttributeHudPosition.HEALTH)

    val overhead: ModConfigSpec.BooleanValue = builder
        .comment("Show attributes above nearby living entities with a loaded profile.")
        .define("overhead", true)

    val pinnedAttributes: ModConfigSpec.ConfigValue<List<out String>> = builder
        .comment("Attribute IDs to display alongside resources on player and creature HUDs.")
        .defineListAllowEmpty("pinnedAttributes", emptyList(), { it is String && ResourceLocation.tryParse(it) !== null })

    val displayLocations: ModConfigSpec.ConfigValue<List<out String>> = builder
        .comment("Per-attribute display locations: id|screen anchor|creature overhead|attribute page.")
        .defineListAllowEmpty(
            "displayLocations",
            emptyList(),
            { it is String && AttributeHudPlacement.decode(it) !== null },
        )

    val SPEC: ModConfigSpec = builder.build()

    internal fun placements(rows: List<AttributeHudRow>): Map<String, AttributeHudPlacement> {
        // Entries that fail to decode are skipped; if two entries share an id, the later one wins
        // because toMap keeps the last pair for a key.
        val configured = displayLocations.get().mapNotNull(AttributeHudPlacement::decode).toMap()
        return rows.associate { row ->
            row.id to attributeHudPlacement(row, configured, position.get(), overhead.get(), pinnedAttributes.get())
        }
    }

    internal fun setPlacement(id: String, placement: AttributeHudPlacement) {
        // Removes every entry whose decoded id matches, duplicates included, and appends the new
        // encoding at the end; entries that fail to decode are left in place.
        displayLocations.set(displayLocations.get().filterNot { AttributeHudPlacement.decode(it)?.first == id } + placement.encode(id))
        // Writes the change to disk right away.
        SPEC.save()
    }
}
