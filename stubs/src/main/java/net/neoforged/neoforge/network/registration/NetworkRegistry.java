// Stand-in for NeoForge (the host, not served here): the registered payload types, by id.
package net.neoforged.neoforge.network.registration;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    private static final Map<ResourceLocation, Registration<?>> PAYLOADS = new LinkedHashMap<>();

    private NetworkRegistry() {}

    public enum Phase { CONFIGURATION, PLAY }

    public enum Direction { TO_CLIENT, TO_SERVER, BOTH }

    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type, StreamCodec<?, T> codec,
            IPayloadHandler<T> handler, Phase phase, Direction direction, String version, boolean optional) {}

    static synchronized void register(Registration<?> registration) {
        if (PAYLOADS.putIfAbsent(registration.type().id(), registration) != null) {
            throw new IllegalStateException("Duplicate payload type " + registration.type().id());
        }
    }

    public static synchronized Registration<?> get(ResourceLocation id) { return PAYLOADS.get(id); }

    public static synchronized Map<ResourceLocation, Registration<?>> payloads() { return Collections.unmodifiableMap(new LinkedHashMap<>(PAYLOADS)); }
}
