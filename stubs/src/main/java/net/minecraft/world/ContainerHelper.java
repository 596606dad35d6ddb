// Stand-in for Minecraft (the host, not served here): container item list helpers.
package net.minecraft.world;

import java.util.List;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

public class ContainerHelper {
    public static ItemStack removeItem(List<ItemStack> stacks, int index, int amount) {
        return index >= 0 && index < stacks.size() && !stacks.get(index).isEmpty() && amount > 0 ? stacks.get(index).split(amount) : ItemStack.EMPTY;
    }

    public static ItemStack takeItem(List<ItemStack> stacks, int index) {
        if (index < 0 || index >= stacks.size()) return ItemStack.EMPTY;
        ItemStack stack = stacks.get(index);
        stacks.set(index, ItemStack.EMPTY);
        return stack;
    }

    public static CompoundTag saveAllItems(CompoundTag tag, NonNullList<ItemStack> items, HolderLookup.Provider registries) {
        return saveAllItems(tag, items, true, registries);
    }

    /** Writes each non-empty stack as {Slot, id, count}. */
    public static CompoundTag saveAllItems(CompoundTag tag, NonNullList<ItemStack> items, boolean alwaysPutTag, HolderLookup.Provider registries) {
        // Writes only Slot, id and count; the game's version saves each stack through
        // ItemStack.save, which also keeps the stack's data components.
        ListTag list = new ListTag();
        for (int i = 0; i < items.size(); i++) {
            ItemStack stack = items.get(i);
            if (stack.isEmpty()) continue;
            CompoundTag entry = new CompoundTag();
            entry.putByte("Slot", (byte) i);
            entry.putString("id", BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
            entry.putInt("count", stack.getCount());
            list.add(entry);
        }
        if (!list.isEmpty() || alwaysPutTag) tag.put("Items", list);
        return tag;
    }

    public static void loadAllItems(CompoundTag tag, NonNullList<ItemStack> items, HolderLookup.Provider registries) {
        ListTag list = tag.getList("Items", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            int slot = entry.getByte("Slot") & 255;
            if (slot >= items.size()) continue;
            ResourceLocation id = ResourceLocation.tryParse(entry.getString("id"));
            // Loading likewise builds a plain stack of that item, so components such as names or
            // enchantments are not restored.
            if (id != null && BuiltInRegistries.ITEM.containsKey(id)) items.set(slot, new ItemStack(BuiltInRegistries.ITEM.get(id), Math.max(1, entry.getInt("count"))));
        }
    }
}
