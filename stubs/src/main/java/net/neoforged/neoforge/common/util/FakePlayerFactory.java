// Stand-in for NeoForge (the host, not served here): hands out fake players, one per level and profile.
package net.neoforged.neoforge.common.util;

import com.mojang.authlib.GameProfile;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.level.ServerLevel;

public final class FakePlayerFactory {
    private static final Map<ServerLevel, Map<GameProfile, FakePlayer>> FAKE_PLAYERS = new HashMap<>();

    private FakePlayerFactory() {}

    public static synchronized FakePlayer get(ServerLevel level, GameProfile profile) {
        return FAKE_PLAYERS.computeIfAbsent(level, l -> new HashMap<>()).computeIfAbsent(profile, p -> new FakePlayer(level, p));
    }
}
