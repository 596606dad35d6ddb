// Stand-in for Minecraft (the host, not served here): a mod's network payload, known by its type.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.ResourceLocation;

public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    static <T extends CustomPacketPayload> Type<T> createType(String id) {
        return new Type<>(ResourceLocation.withDefaultNamespace(id));
    }

    record Type<T extends CustomPacketPayload>(ResourceLocation id) {
    }
}
