// Stand-in for Minecraft (the host, not served here): a command argument naming one entity: a
// player name, a UUID, @s (the source's entity) or @p (the nearest player). Selector filters are
// not read.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class EntityArgument implements ArgumentType<String> {
    private static final SimpleCommandExceptionType NO_ENTITIES_FOUND = new SimpleCommandExceptionType(Component.translatable("argument.entity.notfound.entity"));
    private static final SimpleCommandExceptionType NO_PLAYERS_FOUND = new SimpleCommandExceptionType(Component.translatable("argument.entity.notfound.player"));

    /**
     * Only stored here: the game's player() argument refuses, while parsing, a selector that can
     * match non-players, but parse never reads this flag.
     */
    private final boolean playersOnly;

    private EntityArgument(boolean playersOnly) {
        this.playersOnly = playersOnly;
    }

    public static EntityArgument entity() { return new EntityArgument(false); }
    public static EntityArgument player() { return new EntityArgument(true); }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        return reader.getString().substring(start, reader.getCursor());
    }

    public static Entity getEntity(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        Entity entity = find(context.getSource(), context.getArgument(name, String.class));
        if (entity == null) throw NO_ENTITIES_FOUND.create();
        return entity;
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        if (!(find(context.getSource(), context.getArgument(name, String.class)) instanceof ServerPlayer player)) throw NO_PLAYERS_FOUND.create();
        return player;
    }

    private static Entity find(CommandSourceStack source, String text) {
        if (text.startsWith("@s")) return source.getEntity();
        if (source.getServer() == null) return null;
        // Here @p picks the nearest player across every level and ignores bracketed filters; the
        // game's @p looks only in the source's dimension.
        if (text.startsWith("@p")) {
            ServerPlayer nearest = null;
            for (ServerPlayer player : source.getServer().getPlayerList().getPlayers()) {
                if (nearest == null || player.position().distanceToSqr(source.getPosition()) < nearest.position().distanceToSqr(source.getPosition())) nearest = player;
            }
            return nearest;
        }
        ServerPlayer byName = source.getServer().getPlayerList().getPlayerByName(text);
        if (byName != null) return byName;
        try {
            UUID id = UUID.fromString(text);
            for (ServerLevel level : source.getServer().getAllLevels()) {
                Entity entity = level.getEntity(id);
                if (entity != null) return entity;
            }
        } catch (IllegalArgumentException ignored) {
            // not a UUID
        }
        return null;
    }
}
