// Stand-in for NeoForge (the host, not served here): a capability items may provide, by name.
package net.neoforged.neoforge.capabilities;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class ItemCapability<T, C> {
    private static final Map<ResourceLocation, ItemCapability<?, ?>> CAPABILITIES = new ConcurrentHashMap<>();

    private final ResourceLocation name;
    private final Class<T> typeClass;
    private final Class<C> contextClass;
    private final Map<Item, ICapabilityProvider<ItemStack, C, T>> providers = new IdentityHashMap<>();

    private ItemCapability(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        this.name = name;
        this.typeClass = typeClass;
        this.contextClass = contextClass;
    }

    @SuppressWarnings("unchecked")
    public static <T, C> ItemCapability<T, C> create(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        return (ItemCapability<T, C>) CAPABILITIES.computeIfAbsent(name, n -> new ItemCapability<>(n, typeClass, contextClass));
    }

    public static <T> ItemCapability<T, Void> createVoid(ResourceLocation name, Class<T> typeClass) {
        return create(name, typeClass, Void.class);
    }

    public ResourceLocation name() { return name; }
    public Class<T> typeClass() { return typeClass; }
    public Class<C> contextClass() { return contextClass; }

    /**
     * A second provider for the same item replaces the first here; NeoForge keeps every provider
     * registered for an item and returns the first non-null result.
     */
    void register(Item item, ICapabilityProvider<ItemStack, C, T> provider) { providers.put(item, provider); }

    /** What the stack's item provides for this capability, or null. */
    public T getCapability(ItemStack stack, C context) {
        ICapabilityProvider<ItemStack, C, T> provider = providers.get(stack.getItem());
        return provider == null ? null : provider.getCapability(stack, context);
    }
}
