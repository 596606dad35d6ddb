// Stand-in for Minecraft's blaze3d (the host, not served here): PoseStack.
package com.mojang.blaze3d.vertex;

public class PoseStack {
}
