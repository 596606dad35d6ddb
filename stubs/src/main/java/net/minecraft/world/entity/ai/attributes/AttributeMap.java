// Stand-in for Minecraft (the host, not served here): an entity's attribute values. Those its type
// was given come first; any other is made on first use from the attribute's default.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;

public class AttributeMap {
    private final AttributeSupplier supplier;
    private final Map<Holder<Attribute>, AttributeInstance> instances = new LinkedHashMap<>();

    public AttributeMap(AttributeSupplier supplier) {
        this.supplier = supplier;
    }

    public AttributeInstance getInstance(Holder<Attribute> attribute) {
        // Minecraft returns null for attributes the type lacks; this makes one.
        return instances.computeIfAbsent(attribute, a -> supplier != null && supplier.hasAttribute(a)
            ? supplier.createInstance(a) : new AttributeInstance(a, a.value().getDefaultValue()));
    }

    public boolean hasAttribute(Holder<Attribute> attribute) {
        return instances.containsKey(attribute) || supplier != null && supplier.hasAttribute(attribute);
    }

    public double getValue(Holder<Attribute> attribute) { return getInstance(attribute).getValue(); }
    public double getBaseValue(Holder<Attribute> attribute) { return getInstance(attribute).getBaseValue(); }
}
