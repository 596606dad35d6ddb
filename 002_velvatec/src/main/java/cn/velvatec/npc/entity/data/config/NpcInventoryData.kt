/*
 * Gives an NPC a fixed 36-slot item store that is saved and loaded with the mob's level registries
 * and exposed as a Container for menus and item transfer. The slot accessors ignore out-of-range
 * indices instead of throwing. setChanged, startOpen and stopOpen do nothing, so no change
 * notification leaves this class.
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

/**
 * NPC 的内部虚拟物品栏数据组件，持有和管理 NPC 携带的各种物品。
 * 实现了 Container 接口，使得 NPC 的物品栏可以像普通容器一样被操作。
 */
class NpcInventoryData(val mob: Mob) : NpcDataComponent, Container {
    private val items = NonNullList.withSize(SLOT_COUNT, ItemStack.EMPTY)

    // --- NpcDataComponent Implementation ---

    override fun save(tag: CompoundTag): CompoundTag {
        val invTag = CompoundTag()
        // Item stacks are encoded using the registries of the mob's current level.
        val registryAccess = mob.level().registryAccess()
        ContainerHelper.saveAllItems(invTag, items, registryAccess)
        tag.put(NBT_KEY_INVENTORY, invTag)
        return tag
    }

    override fun load(tag: CompoundTag) {
        // Clearing first means slots missing from the tag end up empty instead of keeping old
        // items; 10 is the NBT compound tag type.
        clearContent()
        if (tag.contains(NBT_KEY_INVENTORY, 10)) {
            val invTag = tag.getCompound(NBT_KEY_INVENTORY)
            val registryAccess = mob.level().registryAccess()
            ContainerHelper.loadAllItems(invTag, items, registryAccess)
        }
    }

    override fun reset() {
        clearContent()
    }

    // --- Container Implementation ---

    override fun getContainerSize(): Int = items.size

    override fun isEmpty(): Boolean = items.all { it.isEmpty }

    override fun getItem(index: Int): ItemStack = items.getOrElse(index) { ItemStack.EMPTY }

    override fun removeItem(index: Int, count: Int): ItemStack {
        if (index !in items.indices || count <= 0) {
            return ItemStack.EMPTY
        }
        // Splits up to count items off the slot, and an empty result means the slot was not
        // changed.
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
        // Takes the whole stack out of the slot without calling setChanged.
        return ContainerHelper.takeItem(items, index)
    }

    override fun setItem(index: Int, stack: ItemStack) {
        if (index !in items.indices) {
            return
        }
        // The stack is stored as given and then trimmed, so the caller's own stack object is the
        // one whose count is lowered to maxStackSize.
        items[index] = stack
        if (!stack.isEmpty && stack.count > maxStackSize) {
            stack.count = maxStackSize
        }
        setChanged()
    }

    override fun setChanged() {
    }

    override fun stillValid(player: Player): Boolean {
        if (mob.isRemoved) {
            return false
        }
        if (player.level() !== mob.level()) {
            return false
        }
        // A squared distance under 64 means the player must be within 8 blocks.
        return player.distanceToSqr(mob) < 64.0
    }

    override fun clearContent() {
        for (i in items.indices) {
            items[i] = ItemStack.EMPTY
        }
    }

    override fun startOpen(player: Player) {
    }

    override fun stopOpen(player: Player) {
    }

    companion object {
        private const val SLOT_COUNT = 36
        private const val NBT_KEY_INVENTORY = "NpcInventory"
    }
}
