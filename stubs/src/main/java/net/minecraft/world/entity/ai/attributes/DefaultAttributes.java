// Stand-in for Minecraft (the host, not served here): the attributes of each living entity type,
// as EntityAttributeCreationEvent and EntityAttributeModificationEvent leave them.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

public final class DefaultAttributes {
    private static final Map<EntityType<? extends LivingEntity>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    private DefaultAttributes() {}

    public static AttributeSupplier getSupplier(EntityType<? extends LivingEntity> type) { return SUPPLIERS.get(type); }
    public static boolean hasSupplier(EntityType<?> type) { return SUPPLIERS.containsKey(type); }

    @SuppressWarnings("unchecked")
    public static void put(EntityType<?> type, AttributeSupplier supplier) {
        SUPPLIERS.put((EntityType<? extends LivingEntity>) type, supplier);
    }
}
