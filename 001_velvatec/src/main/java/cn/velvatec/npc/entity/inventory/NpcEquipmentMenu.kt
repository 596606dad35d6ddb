/*
 * Builds a container menu with a fixed slot order: the NPC's six equipment slots, its 36 inventory
 * slots, then the viewing player's 36 slots. The SLOT_* constants describe this order. The
 * constructor adds the slots in that sequence. quickMoveStack uses the constant ranges to
 * shift-click items between the NPC side and the player side. Armor and off-hand items from the
 * player go to a matching empty equipment slot first. registerTypedItemSlot attaches ldlib2
 * ItemSlot elements to the menu.
 */
package cn.velvatec.npc.entity.inventory

import cn.velvatec.npc.entity.BlankNpcEntity
import cn.velvatec.npc.entity.data.config.NpcInventoryData
import cn.velvatec.npc.entity.data.getNpcInventoryData
import cn.velvatec.npc.entity.inventory.port.NpcEquipmentMenuTypePorts
import com.lowdragmc.lowdraglib2.gui.holder.IModularUIHolderMenu
import com.lowdragmc.lowdraglib2.gui.ui.elements.ItemSlot
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.Mob
import net.minecraft.world.entity.player.Inventory
import net.minecraft.world.entity.player.Player
import net.minecraft.world.inventory.AbstractContainerMenu
import net.minecraft.world.inventory.Slot
import net.minecraft.world.item.ItemStack

class NpcEquipmentMenu(
    containerId: Int,
    private val playerInventory: Inventory,
    val npc: Mob
) : AbstractContainerMenu(NpcEquipmentMenuTypePorts.runtime.menuType(), containerId) {

    private val npcEquipment = NpcEquipmentContainer(npc)
    /**
     * This container backs menu slots 6–41. Its indices 0–26 form the main grid and 27–35 form the
     * hotbar.
     */
    private val npcInventory: NpcInventoryData = npc.getNpcInventoryData()

    companion object {
        // These are inclusive menu slot indices. They stay correct only while init adds slots in
        // exactly this order.
        const val SLOT_EQ_START = 0
        const val SLOT_EQ_END = 5

        const val SLOT_NPC_INV_START = 6
        const val SLOT_NPC_INV_END = 32
        const val SLOT_NPC_HOTBAR_START = 33
        const val SLOT_NPC_HOTBAR_END = 41

        const val SLOT_PLAYER_INV_START = 42
        const val SLOT_PLAYER_INV_END = 68
        const val SLOT_PLAYER_HOTBAR_START = 69
        const val SLOT_PLAYER_HOTBAR_END = 77

        private val EQUIPMENT_ORDER = arrayOf(
            EquipmentSlot.HEAD,
            EquipmentSlot.CHEST,
            EquipmentSlot.LEGS,
            EquipmentSlot.FEET,
            EquipmentSlot.MAINHAND,
            EquipmentSlot.OFFHAND
        )
    }

    init {
        // Any other Mob causes an IllegalArgumentException before any slot is added.
        require(npc is BlankNpcEntity) { "NpcEquipmentMenu only supports BlankNpcEntity for now" }

        EQUIPMENT_ORDER.forEachIndexed { index, target ->
            addSlot(object : Slot(npcEquipment, index, 0, 0) {
                // The four armor slots hold one item each. The hand slots keep the default limit.
                override fun getMaxStackSize(): Int = if (index < 4) 1 else super.getMaxStackSize()
                override fun mayPlace(stack: ItemStack): Boolean = when (target) {
                    EquipmentSlot.HEAD,
                    EquipmentSlot.CHEST,
                    EquipmentSlot.LEGS,
                    EquipmentSlot.FEET -> stack.canEquip(target, npc)
                    EquipmentSlot.MAINHAND,
                    EquipmentSlot.OFFHAND -> true
                    else -> false
                }
            })
        }

        for (i in 0 until 27) {
            addSlot(Slot(npcInventory, i, 0, 0))
        }
        for (i in 0 until 9) {
            addSlot(Slot(npcInventory, 27 + i, 0, 0))
        }

        // Player inventory indices 9–35 make up the main grid. For example, row 0, col 0 maps to
        // 9, and row 2, col 8 maps to 35. The hotbar indices 0–8 are added after.
        for (row in 0 until 3) {
            for (col in 0 until 9) {
                addSlot(Slot(playerInventory, col + (row + 1) * 9, 0, 0))
            }
        }
        for (col in 0 until 9) {
            addSlot(Slot(playerInventory, col, 0, 0))
        }
    }

    fun registerTypedItemSlot(itemSlot: ItemSlot) {
        // The menu gains this interface through a mixin at runtime.
        (this as Any as IModularUIHolderMenu).`ldlib2$addSlot`(itemSlot)
    }

    override fun quickMoveStack(player: Player, index: Int): ItemStack {
        val source = slots.getOrNull(index) ?: return ItemStack.EMPTY
        if (!source.hasItem() || !source.mayPickup(player)) return ItemStack.EMPTY

        // This is the live slot stack, and moveItemStackTo shrinks it in place. The copy in
        // original is kept to measure how much moved.
        val stack = source.item
        val original = stack.copy()
        when (index) {
            in SLOT_EQ_START..SLOT_NPC_HOTBAR_END -> {
                // Items from the NPC side (0–41) go to player slots 42–77. Because reverse is
                // true, filling starts from the end, so the player hotbar is tried first.
                if (!moveItemStackTo(stack, SLOT_PLAYER_INV_START, SLOT_PLAYER_HOTBAR_END + 1, true)) {
                    return ItemStack.EMPTY
                }
            }

            in SLOT_PLAYER_INV_START..SLOT_PLAYER_HOTBAR_END -> {
                // A player-side item first tries its single preferred equipment slot, but only if
                // that slot is empty and accepts the item.
                val preferredEqSlot = preferredEquipmentIndex(stack)
                if (preferredEqSlot != null && slots[preferredEqSlot].let { !it.hasItem() && it.mayPlace(stack) }) {
                    moveItemStackTo(stack, preferredEqSlot, preferredEqSlot + 1, false)
                }
                if (!stack.isEmpty) {
                    if (!moveItemStackTo(stack, SLOT_NPC_INV_START, SLOT_NPC_HOTBAR_END + 1, false)) {
                        // EMPTY is returned only if nothing moved at all. A partial equip followed
                        // by a failed inventory move still counts as a move.
                        if (stack.count == original.count) return ItemStack.EMPTY
                    }
                }
            }

            else -> return ItemStack.EMPTY
        }

        // A fully moved stack clears the source through setByPlayer. A partly moved stack only
        // marks the source as changed.
        if (stack.isEmpty) {
            source.setByPlayer(ItemStack.EMPTY)
        } else {
            source.setChanged()
        }
        if (stack.count == original.count) return ItemStack.EMPTY
        source.onTake(player, stack)
        return original
    }

    /**
     * Armor is checked from head to feet, and the first match wins. Main hand (index 4) is never
     * chosen, so such items go to the NPC inventory instead.
     */
    private fun preferredEquipmentIndex(stack: ItemStack): Int? = when {
        stack.canEquip(EquipmentSlot.HEAD, npc) -> 0
        stack.canEquip(EquipmentSlot.CHEST, npc) -> 1
        stack.canEquip(EquipmentSlot.LEGS, npc) -> 2
        stack.canEquip(EquipmentSlot.FEET, npc) -> 3
        stack.canEquip(EquipmentSlot.OFFHAND, npc) -> 5
        else -> null
    }

    /**
     * This uses the same check as the container: the player must be in the same level and within 8
     * blocks of a live NPC.
     */
    override fun stillValid(player: Player): Boolean =
        !npc.isRemoved && player.level() === npc.level() && player.distanceToSqr(npc) < 64.0
}
