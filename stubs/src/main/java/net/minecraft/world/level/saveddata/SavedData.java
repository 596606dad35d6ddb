// Stand-in for Minecraft (the host, not served here): data saved with a level.
package net.minecraft.world.level.saveddata;

public abstract class SavedData {
    private boolean dirty;

    public void setDirty() { setDirty(true); }
    public void setDirty(boolean dirty) { this.dirty = dirty; }
    public boolean isDirty() { return dirty; }

    public record Factory<T extends SavedData>(java.util.function.Supplier<T> constructor, java.util.function.BiFunction<?, net.minecraft.core.HolderLookup.Provider, T> deserializer, Object type) {
        public Factory(java.util.function.Supplier<T> constructor, java.util.function.BiFunction<?, net.minecraft.core.HolderLookup.Provider, T> deserializer) {
            this(constructor, deserializer, null);
        }
    }
}
