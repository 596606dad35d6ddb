// Stand-in for Minecraft (the host, not served here): a count of one item.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null);

    private final Item item;
    private int count;
    private int damage;
    private final java.util.Map<net.minecraft.core.component.DataComponentType<?>, Object> components = new java.util.HashMap<>();

    public ItemStack(ItemLike item) { this(item, 1); }
    public ItemStack(Holder<Item> item) { this(item.value(), 1); }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    public boolean isEmpty() { return this == EMPTY || item == null || item == Items.AIR || count <= 0; }
    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public Holder<Item> getItemHolder() { return Holder.direct(getItem()); }
    public boolean is(Item item) { return getItem() == item; }
    /** No item tags are loaded here, so no stack is in any tag. */
    public boolean is(net.minecraft.tags.TagKey<Item> tag) { return false; }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int count) { this.count = count; }
    public void grow(int amount) { setCount(count + amount); }
    public void shrink(int amount) { grow(-amount); }
    public int getMaxStackSize() { return getItem().getDefaultMaxStackSize(); }
    public boolean isStackable() { return getMaxStackSize() > 1; }
    public int getDamageValue() { return damage; }
    public void setDamageValue(int damage) { this.damage = Math.max(0, damage); }

    /**
     * Only item, count and damage are copied; the components map is not, whereas the game copies
     * components too.
     */
    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, count);
        copy.damage = damage;
        return copy;
    }

    public ItemStack copyWithCount(int count) {
        ItemStack copy = copy();
        if (!copy.isEmpty()) copy.setCount(count);
        return copy;
    }

    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    public boolean canEquip(net.minecraft.world.entity.EquipmentSlot slot, net.minecraft.world.entity.LivingEntity entity) {
        return getItem() instanceof ArmorItem armor ? armor.getEquipmentSlot() == slot : slot == net.minecraft.world.entity.EquipmentSlot.MAINHAND || slot == net.minecraft.world.entity.EquipmentSlot.OFFHAND;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(net.minecraft.core.component.DataComponentType<? extends T> type) { return (T) components.get(type); }
    public <T> T getOrDefault(net.minecraft.core.component.DataComponentType<? extends T> type, T fallback) { T value = get(type); return value != null ? value : fallback; }
    public boolean has(net.minecraft.core.component.DataComponentType<?> type) { return components.containsKey(type); }
    @SuppressWarnings("unchecked")
    public <T> T set(net.minecraft.core.component.DataComponentType<? super T> type, T value) { return (T) components.put(type, value); }
    @SuppressWarnings("unchecked")
    public <T> T remove(net.minecraft.core.component.DataComponentType<? extends T> type) { return (T) components.remove(type); }

    /**
     * Always false here; the game shows a glint on enchanted stacks.
     */
    public boolean hasFoil() { return false; }
    public Rarity getRarity() { return getItem().getRarity(this); }

    /**
     * Ignores any custom name, which the game's hover name shows instead.
     */
    public Component getHoverName() { return getItem().getName(this); }
    public String getDescriptionId() { return getItem().getDescriptionId(); }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a == b || a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.is(b.getItem()); }
    /**
     * Compares damage but none of the other components, which the game's check includes.
     */
    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) { return a.isEmpty() && b.isEmpty() || isSameItem(a, b) && a.damage == b.damage; }

    @Override public String toString() { return getCount() + " " + getItem(); }
}
