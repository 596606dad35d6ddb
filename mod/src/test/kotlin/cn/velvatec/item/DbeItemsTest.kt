/*
 * Checks that the program's four tool items and its warhammer are registered once it has started,
 * with the expected item classes, and that each tool stacks to one.
 */
package cn.velvatec.item

import cn.velvatec.Launched
import cn.velvatec.item.npc.NpcCreatorItem
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.SwordItem
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DbeItemsTest {
    @Test
    fun theToolsAndTheWarhammerAreRegisteredAtStart() {
        Launched.commands
        // Each id is looked up under the dbe_npc namespace, and the map keeps id to item.
        val items = listOf("npc_creator", "npc_copy_wand", "model_switch", "player_editor", "iron_warhammer")
            .associateWith { BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("dbe_npc", it)) }
        // The id is the failure message, naming which item is missing.
        items.forEach { (id, item) -> assertTrue(item != null, id) }
        assertTrue(items["npc_creator"] is NpcCreatorItem)
        assertTrue(items["iron_warhammer"] is SwordItem)
        // Only the four tools are checked for a stack size of 1; the warhammer is left out.
        assertEquals(listOf(1, 1, 1, 1), listOf("npc_creator", "npc_copy_wand", "model_switch", "player_editor").map { ItemStack(items[it]!!).maxStackSize })
    }
}
