// Stand-in for Minecraft (the host, not served here): a namespaced id "namespace:path". Parses and
// validates as the game does (namespace [a-z0-9_.-], path [a-z0-9_.-/], "minecraft" when no namespace
// is given), and compares by path, then namespace.
package net.minecraft.resources;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

import java.util.function.UnaryOperator;

/**
 * Invalid ids throw IllegalArgumentException here, where the game throws
 * ResourceLocationException, a RuntimeException and not an IllegalArgumentException, which its
 * read catches instead; and bySeparator with the separator first gives an empty namespace here,
 * while the game's uses the default namespace, as parse does.
 */
public final class ResourceLocation implements Comparable<ResourceLocation> {
    public static final String DEFAULT_NAMESPACE = "minecraft";
    public static final char NAMESPACE_SEPARATOR = ':';

    public static final Codec<ResourceLocation> CODEC = Codec.STRING.comapFlatMap(ResourceLocation::read, ResourceLocation::toString).stable();
    public static final StreamCodec<ByteBuf, ResourceLocation> STREAM_CODEC = ByteBufCodecs.STRING_UTF8.map(ResourceLocation::parse, ResourceLocation::toString);

    private final String namespace;
    private final String path;

    private ResourceLocation(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        return new ResourceLocation(checkNamespace(namespace, path), checkPath(namespace, path));
    }

    public static ResourceLocation withDefaultNamespace(String path) {
        return fromNamespaceAndPath(DEFAULT_NAMESPACE, path);
    }

    /** Parses "namespace:path", or "path" in the default namespace; throws on an invalid id. */
    public static ResourceLocation parse(String location) {
        int separator = location.indexOf(NAMESPACE_SEPARATOR);
        if (separator < 0) return withDefaultNamespace(location);
        String namespace = separator == 0 ? DEFAULT_NAMESPACE : location.substring(0, separator);
        return fromNamespaceAndPath(namespace, location.substring(separator + 1));
    }

    /** As parse, but null for an invalid id. */
    public static ResourceLocation tryParse(String location) {
        if (location == null) return null;
        int separator = location.indexOf(NAMESPACE_SEPARATOR);
        String namespace = separator <= 0 ? DEFAULT_NAMESPACE : location.substring(0, separator);
        String path = separator < 0 ? location : location.substring(separator + 1);
        return tryBuild(namespace, path);
    }

    public static ResourceLocation tryBuild(String namespace, String path) {
        return isValidNamespace(namespace) && isValidPath(path) ? new ResourceLocation(namespace, path) : null;
    }

    public static ResourceLocation bySeparator(String location, char separator) {
        int index = location.indexOf(separator);
        if (index < 0) return withDefaultNamespace(location);
        return fromNamespaceAndPath(location.substring(0, index), location.substring(index + 1));
    }

    public static DataResult<ResourceLocation> read(String location) {
        try {
            return DataResult.success(parse(location));
        } catch (IllegalArgumentException e) {
            return DataResult.error(() -> "Not a valid resource location: " + location + " " + e.getMessage());
        }
    }

    public String getNamespace() { return namespace; }

    public String getPath() { return path; }

    public ResourceLocation withPath(String newPath) {
        return new ResourceLocation(namespace, checkPath(namespace, newPath));
    }

    public ResourceLocation withPath(UnaryOperator<String> function) {
        return withPath(function.apply(path));
    }

    public ResourceLocation withPrefix(String prefix) { return withPath(prefix + path); }

    public ResourceLocation withSuffix(String suffix) { return withPath(path + suffix); }

    public String toDebugFileName() { return toString().replace('/', '_').replace(':', '_'); }

    public String toLanguageKey() { return namespace + "." + path; }

    public String toLanguageKey(String type) { return type + "." + toLanguageKey(); }

    public String toLanguageKey(String type, String suffix) { return type + "." + toLanguageKey() + "." + suffix; }

    public String toShortLanguageKey() { return namespace.equals(DEFAULT_NAMESPACE) ? path : toLanguageKey(); }

    @Override
    public String toString() { return namespace + NAMESPACE_SEPARATOR + path; }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof ResourceLocation location
            && namespace.equals(location.namespace) && path.equals(location.path);
    }

    @Override
    public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }

    @Override
    public int compareTo(ResourceLocation other) {
        int byPath = path.compareTo(other.path);
        return byPath != 0 ? byPath : namespace.compareTo(other.namespace);
    }

    public static boolean isAllowedInResourceLocation(char c) {
        return c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c == '_' || c == ':' || c == '/' || c == '.' || c == '-';
    }

    public static boolean validPathChar(char c) {
        return c == '_' || c == '-' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '/' || c == '.';
    }

    public static boolean validNamespaceChar(char c) {
        return c == '_' || c == '-' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '.';
    }

    public static boolean isValidPath(String path) {
        if (path == null) return false;
        for (int i = 0; i < path.length(); i++) if (!validPathChar(path.charAt(i))) return false;
        return true;
    }

    public static boolean isValidNamespace(String namespace) {
        if (namespace == null) return false;
        for (int i = 0; i < namespace.length(); i++) if (!validNamespaceChar(namespace.charAt(i))) return false;
        return true;
    }

    private static String checkNamespace(String namespace, String path) {
        if (!isValidNamespace(namespace)) {
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in namespace of location: " + namespace + NAMESPACE_SEPARATOR + path);
        }
        return namespace;
    }

    private static String checkPath(String namespace, String path) {
        if (!isValidPath(path)) {
            throw new IllegalArgumentException("Non [a-z0-9/._-] character in path of location: " + namespace + NAMESPACE_SEPARATOR + path);
        }
        return path;
    }
}
