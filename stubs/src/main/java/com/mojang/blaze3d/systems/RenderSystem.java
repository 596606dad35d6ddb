// Stand-in for Minecraft's blaze3d (the host, not served here): RenderSystem.
package com.mojang.blaze3d.systems;

public class RenderSystem {
}
