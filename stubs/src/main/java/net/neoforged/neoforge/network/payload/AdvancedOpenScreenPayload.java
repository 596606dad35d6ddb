// Stand-in for NeoForge (the host, not served here): opens a menu on the client: its id, its type, its title and
// the extra data the server wrote for the type's client factory.
package net.neoforged.neoforge.network.payload;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.MenuType;

public record AdvancedOpenScreenPayload(int windowId, MenuType<?> menuType, Component name, byte[] additionalData) implements CustomPacketPayload {
    public static final Type<AdvancedOpenScreenPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("neoforge", "advanced_open_screen"));
    public static final StreamCodec<RegistryFriendlyByteBuf, AdvancedOpenScreenPayload> STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.VAR_INT, AdvancedOpenScreenPayload::windowId,
        ByteBufCodecs.registry(Registries.MENU), AdvancedOpenScreenPayload::menuType,
        ComponentSerialization.TRUSTED_CONTEXT_FREE_STREAM_CODEC, AdvancedOpenScreenPayload::name,
        ByteBufCodecs.BYTE_ARRAY, AdvancedOpenScreenPayload::additionalData,
        AdvancedOpenScreenPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
