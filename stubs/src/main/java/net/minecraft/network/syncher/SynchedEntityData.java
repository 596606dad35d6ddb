// Stand-in for Minecraft (the host, not served here): an entity's synced values, by accessor id.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;

/**
 * The game's set stores and notifies only when force is set or the value differs, and its defineId
 * throws past id 254; here force is ignored, every set notifies the entity, and ids have no upper
 * limit.
 */
public class SynchedEntityData {
    private static final Map<Class<?>, Integer> NEXT_ID = new HashMap<>();

    private final Object entity;
    private final Object[] values;

    private SynchedEntityData(Object entity, Object[] values) {
        this.entity = entity;
        this.values = values;
    }

    /** Gives each class its accessor ids after those of its superclasses. */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<?> owner, EntityDataSerializer<T> serializer) {
        int id = NEXT_ID.containsKey(owner) ? NEXT_ID.get(owner) : firstId(owner.getSuperclass());
        NEXT_ID.put(owner, id + 1);
        return serializer.createAccessor(id);
    }

    private static int firstId(Class<?> type) {
        while (type != null) {
            Integer next = NEXT_ID.get(type);
            if (next != null) return next;
            type = type.getSuperclass();
        }
        return 0;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> accessor) { return (T) values[accessor.id()]; }

    public <T> void set(EntityDataAccessor<T> accessor, T value) { set(accessor, value, false); }

    public <T> void set(EntityDataAccessor<T> accessor, T value, boolean force) {
        values[accessor.id()] = value;
        if (entity instanceof net.minecraft.world.entity.Entity e) {
            // Entities hear of the change as on the receiving side.
            e.onSyncedDataUpdated(accessor);
        }
    }

    public static class Builder {
        private final Object entity;
        private final Map<Integer, Object> values = new HashMap<>();

        public Builder(Object entity) {
            this.entity = entity;
        }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            if (values.containsKey(accessor.id())) throw new IllegalArgumentException("Duplicate id value for " + accessor.id() + "!");
            values.put(accessor.id(), value);
            return this;
        }

        public SynchedEntityData build() {
            int size = values.keySet().stream().mapToInt(Integer::intValue).max().orElse(-1) + 1;
            Object[] array = new Object[size];
            values.forEach((id, value) -> array[id] = value);
            return new SynchedEntityData(entity, array);
        }
    }
}
