// Stand-in for Minecraft's blaze3d (the host, not served here): Tesselator.
package com.mojang.blaze3d.vertex;

public class Tesselator {
}
