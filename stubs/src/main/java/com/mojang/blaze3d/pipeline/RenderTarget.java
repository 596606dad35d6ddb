// Stand-in for Minecraft's blaze3d (the host, not served here): RenderTarget.
package com.mojang.blaze3d.pipeline;

public abstract class RenderTarget {
}
