// Stand-in for Minecraft (the host, not served here): a creative inventory tab.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

public class CreativeModeTab {
    private final Component displayName;
    private final Supplier<ItemStack> iconGenerator;
    private final DisplayItemsGenerator displayItemsGenerator;

    private CreativeModeTab(Builder builder) {
        this.displayName = builder.displayName;
        this.iconGenerator = builder.iconGenerator;
        this.displayItemsGenerator = builder.displayItemsGenerator;
    }

    public static Builder builder() { return new Builder(); }

    public Component getDisplayName() { return displayName; }
    public ItemStack getIconItem() { return iconGenerator.get(); }

    /** The tab's items, in the order its generator accepts them. */
    public Collection<ItemStack> getDisplayItems() {
        List<ItemStack> items = new ArrayList<>();
        // The list is rebuilt on each call and every stack kept whatever its visibility; the game
        // caches the contents and throws on a duplicate stack, which is simply kept here.
        displayItemsGenerator.accept(new ItemDisplayParameters(), (stack, visibility) -> items.add(stack));
        return items;
    }

    public static class Builder {
        private Component displayName = Component.empty();
        private Supplier<ItemStack> iconGenerator = () -> ItemStack.EMPTY;
        private DisplayItemsGenerator displayItemsGenerator = (parameters, output) -> {};

        public Builder title(Component title) { displayName = title; return this; }
        public Builder icon(Supplier<ItemStack> icon) { iconGenerator = icon; return this; }
        public Builder displayItems(DisplayItemsGenerator generator) { displayItemsGenerator = generator; return this; }
        /**
         * Ignored here; the game uses it to order the tabs.
         */
        public Builder withTabsBefore(net.minecraft.resources.ResourceLocation... tabs) { return this; }
        public CreativeModeTab build() { return new CreativeModeTab(this); }
    }

    public record ItemDisplayParameters() {}

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void accept(ItemDisplayParameters parameters, Output output);
    }

    @FunctionalInterface
    public interface Output {
        void accept(ItemStack stack, TabVisibility visibility);

        default void accept(ItemStack stack) { accept(stack, TabVisibility.PARENT_AND_SEARCH_TABS); }
        default void accept(ItemLike item) { accept(new ItemStack(item)); }
        default void acceptAll(Collection<ItemStack> stacks) { stacks.forEach(this::accept); }
    }

    public enum TabVisibility { PARENT_AND_SEARCH_TABS, PARENT_TAB_ONLY, SEARCH_TAB_ONLY }
}
