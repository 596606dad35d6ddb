// Stand-in for Minecraft (the host, not served here): who runs a command. The console source that the
// launcher uses has every permission and prints what it is sent.
package net.minecraft.commands;

import java.io.PrintStream;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;

public class CommandSourceStack {
    private final String textName;
    private final int permissionLevel;
    private final PrintStream output;

    public CommandSourceStack(String textName, int permissionLevel, PrintStream output) {
        this.textName = textName;
        this.permissionLevel = permissionLevel;
        this.output = output;
    }

    private net.minecraft.world.entity.Entity entity;

    /** The same source, run as the given entity (at its position, in its level). */
    public CommandSourceStack withEntity(net.minecraft.world.entity.Entity entity) {
        // The copy keeps the old text name while position and level follow the entity; Minecraft's
        // withEntity takes the entity's name but keeps position and level.
        CommandSourceStack copy = new CommandSourceStack(textName, permissionLevel, output);
        copy.entity = entity;
        return copy;
    }

    public net.minecraft.world.entity.Entity getEntity() { return entity; }

    /** The same source with the given permission level. */
    public CommandSourceStack withPermission(int level) {
        CommandSourceStack copy = new CommandSourceStack(textName, level, output);
        copy.entity = entity;
        return copy;
    }

    public net.minecraft.world.entity.Entity getEntityOrException() throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        if (entity == null) throw new com.mojang.brigadier.exceptions.SimpleCommandExceptionType(Component.literal("An entity is required to run this command here")).create();
        return entity;
    }

    public net.minecraft.server.level.ServerPlayer getPlayer() { return entity instanceof net.minecraft.server.level.ServerPlayer player ? player : null; }

    public net.minecraft.server.level.ServerPlayer getPlayerOrException() throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        if (!(entity instanceof net.minecraft.server.level.ServerPlayer player)) {
            throw new com.mojang.brigadier.exceptions.SimpleCommandExceptionType(Component.literal("A player is required to run this command here")).create();
        }
        return player;
    }

    public boolean isPlayer() { return entity instanceof net.minecraft.server.level.ServerPlayer; }

    public net.minecraft.server.MinecraftServer getServer() { return net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer(); }

    public net.minecraft.server.level.ServerLevel getLevel() {
        if (entity != null && entity.level() instanceof net.minecraft.server.level.ServerLevel level) return level;
        net.minecraft.server.MinecraftServer server = getServer();
        return server == null ? null : server.overworld();
    }

    public net.minecraft.world.phys.Vec3 getPosition() { return entity == null ? net.minecraft.world.phys.Vec3.ZERO : entity.position(); }

    public Component getDisplayName() { return entity != null ? entity.getDisplayName() : Component.literal(textName); }

    public String getTextName() { return textName; }

    public boolean hasPermission(int level) { return permissionLevel >= level; }

    /**
     * allowLogging is ignored and the message always printed; Minecraft may also tell operators
     * when logging is allowed.
     */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        output.println(message.get().getString());
    }

    public void sendFailure(Component message) {
        output.println(message.getString());
    }

    public void sendSystemMessage(Component message) {
        output.println(message.getString());
    }
}
