// Stand-in for NeoForge (the host, not served here): posted on the mod bus for mods to add
// attributes to existing living entity types.
package net.neoforged.neoforge.event.entity;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class EntityAttributeModificationEvent extends Event implements IModBusEvent {
    @SuppressWarnings("unchecked")
    public List<EntityType<? extends LivingEntity>> getTypes() {
        // Unlike NeoForge, which fixes an immutable list when the event is built, this stub builds
        // a new mutable list on each call from the types that have a supplier at that moment.
        List<EntityType<? extends LivingEntity>> types = new ArrayList<>();
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            if (DefaultAttributes.hasSupplier(type)) types.add((EntityType<? extends LivingEntity>) type);
        }
        return types;
    }

    public boolean has(EntityType<? extends LivingEntity> type, Holder<Attribute> attribute) {
        AttributeSupplier supplier = DefaultAttributes.getSupplier(type);
        return supplier != null && supplier.hasAttribute(attribute);
    }

    public void add(EntityType<? extends LivingEntity> type, Holder<Attribute> attribute) {
        add(type, attribute, attribute.value().getDefaultValue());
    }

    public void add(EntityType<? extends LivingEntity> type, Holder<Attribute> attribute, double value) {
        AttributeSupplier supplier = DefaultAttributes.getSupplier(type);
        AttributeSupplier.Builder builder = supplier == null ? AttributeSupplier.builder() : new AttributeSupplier.Builder(supplier);
        DefaultAttributes.put(type, builder.add(attribute, value).build());
    }
}
