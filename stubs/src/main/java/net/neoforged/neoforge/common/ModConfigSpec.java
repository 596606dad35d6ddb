// Stand-in for NeoForge (the host, not served here): a config specification, built with its
// Builder; each value starts at its default and keeps what is set.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class ModConfigSpec {
    private final List<ConfigValue<?>> values;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = Collections.unmodifiableList(values);
    }

    public List<ConfigValue<?>> getValues() { return values; }

    /** Writes the values to the config file; the stand-in keeps them in memory only. */
    public void save() {}

    /**
     * Always true in this stub; NeoForge reports whether a config has been loaded for the spec.
     */
    public boolean isLoaded() { return true; }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final List<String> path = new ArrayList<>();
        private String comment;

        public Builder comment(String... comment) {
            this.comment = String.join("\n", comment);
            return this;
        }

        /**
         * The key is ignored here, unlike NeoForge, which attaches it to the next value defined.
         */
        public Builder translation(String key) { return this; }

        public Builder push(String name) {
            path.add(name);
            return this;
        }

        public Builder pop() {
            path.remove(path.size() - 1);
            return this;
        }

        private <V, C extends ConfigValue<V>> C add(C value) {
            comment = null;
            values.add(value);
            return value;
        }

        private String key(String name) {
            return path.isEmpty() ? name : String.join(".", path) + "." + name;
        }

        public <T> ConfigValue<T> define(String name, T defaultValue) {
            return add(new ConfigValue<>(key(name), comment, defaultValue));
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(key(name), comment, defaultValue));
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String name, V defaultValue) {
            return add(new EnumValue<>(key(name), comment, defaultValue));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String name, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            return add(new ConfigValue<>(key(name), comment, defaultValue));
        }

        /**
         * The element validator is ignored in this stub; NeoForge checks each list element with
         * it.
         */
        public <T> ConfigValue<List<? extends T>> defineList(String name, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            return add(new ConfigValue<>(key(name), comment, defaultValue));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(new ArrayList<>(values));
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final String path;
        private final String comment;
        private final T defaultValue;
        private T value;

        ConfigValue(String path, String comment, T defaultValue) {
            this.path = path;
            this.comment = comment;
            this.defaultValue = defaultValue;
            this.value = defaultValue;
        }

        /**
         * Gives the default before any load here; NeoForge throws until its config is loaded.
         */
        @Override public T get() { return value; }
        public T getDefault() { return defaultValue; }
        public void set(T value) { this.value = value; }
        public List<String> getPath() { return List.of(path.split("\\.")); }
        public String getComment() { return comment; }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, String comment, boolean defaultValue) {
            super(path, comment, defaultValue);
        }

        public boolean getAsBoolean() { return get(); }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        EnumValue(String path, String comment, T defaultValue) {
            super(path, comment, defaultValue);
        }
    }
}
