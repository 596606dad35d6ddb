// Stand-in for Minecraft (the host, not served here): the attributes (and base values) an entity type has.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;

public class AttributeSupplier {
    private final Map<Holder<Attribute>, Double> baseValues;

    AttributeSupplier(Map<Holder<Attribute>, Double> baseValues) {
        this.baseValues = Collections.unmodifiableMap(new LinkedHashMap<>(baseValues));
    }

    public static Builder builder() { return new Builder(); }

    public boolean hasAttribute(Holder<Attribute> attribute) { return baseValues.containsKey(attribute); }

    public AttributeInstance createInstance(Holder<Attribute> attribute) {
        Double base = baseValues.get(attribute);
        if (base == null) throw new IllegalArgumentException("Can't find attribute " + attribute);
        return new AttributeInstance(attribute, base);
    }

    public double getBaseValue(Holder<Attribute> attribute) { return createInstance(attribute).getBaseValue(); }
    /**
     * Returns the raw base value without sanitizeValue, unlike Minecraft, which returns the
     * computed value clamped to the attribute's range.
     */
    public double getValue(Holder<Attribute> attribute) { return getBaseValue(attribute); }

    public static class Builder {
        private final Map<Holder<Attribute>, Double> baseValues = new LinkedHashMap<>();

        public Builder() {}

        public Builder(AttributeSupplier from) { baseValues.putAll(from.baseValues); }

        public Builder add(Holder<Attribute> attribute) { return add(attribute, attribute.value().getDefaultValue()); }

        public Builder add(Holder<Attribute> attribute, double baseValue) {
            baseValues.put(attribute, baseValue);
            return this;
        }

        public boolean hasAttribute(Holder<Attribute> attribute) { return baseValues.containsKey(attribute); }

        public AttributeSupplier build() { return new AttributeSupplier(baseValues); }
    }
}
