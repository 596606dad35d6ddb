/*
 * Gives an NPC a fixed 36-slot item container. It implements the vanilla Container interface for
 * menus and saves itself as a nested compound inside the mob's data tag. Item encoding uses the
 * mob's level registry access, so save and load need the mob to be in a level. An out-of-range
 * index is ignored or answered with an empty stack instead of throwing.
 */
package cn.velvatec.npc.entity.data.config

import cn.velvatec.npc.entity.data.NpcDataComponent
import net.minecraft.core.NonNullList
import net.minecraft.nbt.CompoundTag
import net.minecraft.world.Container
import net.minecraft.world.ContainerHelper
import net.minecraft.world.entity.Mob
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.ItemStack

class NpcInventoryData(val mob: Mob) : NpcDataComponent, Container {
    private val items: NonNullList<ItemStack> = NonNullList.withSize(SLOT_COUNT, ItemStack.EMPTY)

    override fun save(tag: CompoundTag): CompoundTag {
        val invTag = CompoundTag()
        ContainerHelper.saveAllItems(invTag, items, mob.level().registryAccess())
        tag.put(NBT_KEY_INVENTORY, invTag)
        return tag
    }

    override fun load(tag: CompoundTag) {
        // Clearing first means slots missing from the saved list stay empty instead of keeping
        // their old stacks. The 10 is the compound tag type id, so a key of any other type is
        // skipped.
        clearContent()
        if (tag.contains(NBT_KEY_INVENTORY, 10)) {
            val invTag = tag.getCompound(NBT_KEY_INVENTORY)
            ContainerHelper.loadAllItems(invTag, items, mob.level().registryAccess())
        }
    }

    override fun reset() {
        clearContent()
    }

    override fun getContainerSize(): Int = items.size

    override fun isEmpty(): Boolean = items.all(ItemStack::isEmpty)

    override fun getItem(index: Int): ItemStack {
        return if (index in items.indices) items[index] else ItemStack.EMPTY
    }

    override fun removeItem(index: Int, count: Int): ItemStack {
        if (index !in items.indices || count <= 0) {
            return ItemStack.EMPTY
        }

        // The helper splits off up to count items from the slot. An empty result means nothing was
        // taken, so no change is signalled.
        val result = ContainerHelper.removeItem(items, index, count)
        if (!result.isEmpty) {
            setChanged()
        }
        return result
    }

    override fun removeItemNoUpdate(index: Int): ItemStack {
        if (index !in items.indices) {
            return ItemStack.EMPTY
        }

        return ContainerHelper.takeItem(items, index)
    }

    override fun setItem(index: Int, stack: ItemStack) {
        if (index !in items.indices) {
            return
        }

        items[index] = stack
        // The clamp runs after storing, so it shortens the same stack object that now sits in the
        // slot. A count above maxStackSize is cut down to that limit.
        if (!stack.isEmpty && stack.count > maxStackSize) {
            stack.count = maxStackSize
        }
        setChanged()
    }

    override fun setChanged() {
        // No-op; contents are written through save().
    }

    override fun stillValid(player: Player): Boolean {
        if (mob.isRemoved) {
            return false
        }
        if (player.level() !== mob.level()) {
            return false
        }
        // A squared distance under 64 means the player is within 8 blocks of the mob.
        return player.distanceToSqr(mob) < 64.0
    }

    override fun clearContent() {
        for (i in items.indices) {
            items[i] = ItemStack.EMPTY
        }
    }

    override fun startOpen(player: Player) {
        // no-op
    }

    override fun stopOpen(player: Player) {
        // no-op
    }

    companion object {
        private const val SLOT_COUNT = 36
        private const val NBT_KEY_INVENTORY = "NpcInventory"
    }
}
