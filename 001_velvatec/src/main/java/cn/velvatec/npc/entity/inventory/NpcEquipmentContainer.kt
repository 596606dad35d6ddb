/*
 * Presents a living entity's six equipment slots as a vanilla Container. Container indices 0–5 map
 * to head, chest, legs, feet, main hand and off hand. Every read and write goes straight to the
 * owner's getItemBySlot and setItemSlot, so the container keeps no items of its own. Indices
 * outside 0–5 read as empty, and writes to them are ignored.
 */
package cn.velvatec.npc.entity.inventory

import net.minecraft.world.Container
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.ItemStack

class NpcEquipmentContainer(
    private val owner: LivingEntity
) : Container {
    companion object {
        /**
         * The position in this array is the container index. NpcEquipmentMenu adds its equipment
         * slots in the same order and depends on this mapping.
         */
        private val ORDERED_SLOTS = arrayOf(
            EquipmentSlot.HEAD,
            EquipmentSlot.CHEST,
            EquipmentSlot.LEGS,
            EquipmentSlot.FEET,
            EquipmentSlot.MAINHAND,
            EquipmentSlot.OFFHAND
        )
    }

    override fun getContainerSize(): Int = ORDERED_SLOTS.size

    override fun isEmpty(): Boolean =
        ORDERED_SLOTS.all { owner.getItemBySlot(it).isEmpty }

    override fun getItem(index: Int): ItemStack {
        if (index !in ORDERED_SLOTS.indices) return ItemStack.EMPTY
        return owner.getItemBySlot(ORDERED_SLOTS[index])
    }

    override fun removeItem(index: Int, count: Int): ItemStack {
        if (index !in ORDERED_SLOTS.indices || count <= 0) return ItemStack.EMPTY
        val current = getItem(index)
        if (current.isEmpty) return ItemStack.EMPTY
        // If the request covers the whole stack, the slot is cleared and that same stack is
        // returned. Otherwise split takes count items out of current in place. For example, 16
        // items with count 5 returns 5 and writes the remaining 11 back.
        val stack = if (current.count <= count) {
            setItem(index, ItemStack.EMPTY)
            current
        } else {
            val split = current.split(count)
            if (current.isEmpty) {
                setItem(index, ItemStack.EMPTY)
            } else {
                setItem(index, current)
            }
            split
        }
        setChanged()
        return stack
    }

    /**
     * Unlike removeItem, this empties the whole slot whatever its size. Any setChanged call comes
     * only through setItem.
     */
    override fun removeItemNoUpdate(index: Int): ItemStack {
        if (index !in ORDERED_SLOTS.indices) return ItemStack.EMPTY
        val current = getItem(index)
        setItem(index, ItemStack.EMPTY)
        return current
    }

    override fun setItem(index: Int, stack: ItemStack) {
        if (index !in ORDERED_SLOTS.indices) return
        owner.setItemSlot(ORDERED_SLOTS[index], stack)
        setChanged()
    }

    /**
     * This does nothing because the items live on the owner, so there is no local state to mark
     * dirty.
     */
    override fun setChanged() {
    }

    override fun stillValid(player: Player): Boolean =
        !owner.isRemoved && player.level() === owner.level() && player.distanceToSqr(owner) < 64.0

    override fun clearContent() {
        for (i in ORDERED_SLOTS.indices) {
            setItem(i, ItemStack.EMPTY)
        }
    }

    override fun startOpen(player: Player) {
    }

    override fun stopOpen(player: Player) {
    }
}
