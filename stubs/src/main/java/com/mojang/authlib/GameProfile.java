// Stand-in for Minecraft's authlib (the host, not served here): GameProfile.
package com.mojang.authlib;

public class GameProfile {
}
