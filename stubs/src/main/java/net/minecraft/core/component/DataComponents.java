// Stand-in for Minecraft (the host, not served here): the vanilla item data kinds callers name.
package net.minecraft.core.component;

import net.minecraft.world.item.armortrim.ArmorTrim;

public final class DataComponents {
    /**
     * Unregistered, unlike the game's.
     */
    public static final DataComponentType<ArmorTrim> TRIM = DataComponentType.<ArmorTrim>builder().build();
    public static final DataComponentType<Integer> DAMAGE = DataComponentType.<Integer>builder().build();

    private DataComponents() {}
}
