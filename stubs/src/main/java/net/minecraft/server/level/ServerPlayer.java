// Stand-in for Minecraft (the host, not served here): a player on the server.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    private GameType gameType = GameType.SURVIVAL;
    /** The player's game mode, as the host's ServerPlayer.gameMode field holds it. */
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
    private ClientInformation clientInformation;
    private int permissionLevel;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation clientInformation) {
        super(level, level.getSharedSpawnPos(), 0.0F, profile);
        this.server = server;
        this.clientInformation = clientInformation;
        this.connection = new ServerGamePacketListenerImpl(server, this);
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }
    private int containerCounter;

    /**
     * Opens a menu for this player (NeoForge's form, with extra data written for the client's factory): the server's
     * menu becomes the open container, and the client is sent its id, type, title and the extra data
     * (AdvancedOpenScreenPayload), from which it makes its own menu and opens the screen registered for the type.
     */
    public java.util.OptionalInt openMenu(net.minecraft.world.MenuProvider provider, java.util.function.Consumer<net.minecraft.network.RegistryFriendlyByteBuf> extraDataWriter) {
        if (provider == null) return java.util.OptionalInt.empty();
        containerCounter = containerCounter % 100 + 1;
        net.minecraft.world.inventory.AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return java.util.OptionalInt.empty();
        net.minecraft.network.RegistryFriendlyByteBuf extraData = new net.minecraft.network.RegistryFriendlyByteBuf(io.netty.buffer.Unpooled.buffer(), level().registryAccess());
        extraDataWriter.accept(extraData);
        byte[] data = new byte[extraData.readableBytes()];
        extraData.readBytes(data);
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(this,
            new net.neoforged.neoforge.network.payload.AdvancedOpenScreenPayload(containerCounter, menu.getType(), provider.getDisplayName(), data));
        // Unlike the game, a menu already open is not closed first; the new menu simply replaces
        // it as the open container.
        containerMenu = menu;
        return java.util.OptionalInt.of(containerCounter);
    }

    public java.util.OptionalInt openMenu(net.minecraft.world.MenuProvider provider) {
        return openMenu(provider, buffer -> {});
    }
    @Override public MinecraftServer getServer() { return server; }
    public ClientInformation clientInformation() { return clientInformation; }
    public void updateOptions(ClientInformation clientInformation) { this.clientInformation = clientInformation; }
    public GameType getGameMode() { return gameType; }
    public boolean setGameMode(GameType gameMode) { boolean changed = this.gameType != gameMode; this.gameType = gameMode; return changed; }
    @Override public boolean isSpectator() { return gameType == GameType.SPECTATOR; }
    @Override public boolean isCreative() { return gameType == GameType.CREATIVE; }
    public void setPermissionLevel(int level) { permissionLevel = level; }
    /**
     * Compares against a level set only through setPermissionLevel, unlike the game, which takes
     * it from the server's operator list, so PlayerList.op has no effect on it here.
     */
    @Override public boolean hasPermissions(int level) { return permissionLevel >= level; }
    @Override public void sendSystemMessage(Component message) { sendSystemMessage(message, false); }
    /**
     * Only printed to standard output, unlike the game, which sends the message to the player's
     * client as a chat or action-bar line.
     */
    public void sendSystemMessage(Component message, boolean actionBar) { System.out.println("[to " + getScoreboardName() + "] " + message.getString()); }
    @Override public void displayClientMessage(Component message, boolean actionBar) { sendSystemMessage(message, actionBar); }
    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        setLevel(level);
        moveTo(x, y, z, yRot, xRot);
    }
}
