// Stand-in for Minecraft (the host, not served here): one client option's value.
package net.minecraft.client;

public class OptionInstance<T> {
    private T value;

    public OptionInstance(T initialValue) {
        this.value = initialValue;
    }

    public T get() { return value; }
    /**
     * Stores any value, unlike Minecraft, which validates it first.
     */
    public void set(T value) { this.value = value; }
}
