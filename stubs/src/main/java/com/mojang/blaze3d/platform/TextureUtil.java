// Stand-in for Minecraft's blaze3d (the host, not served here): TextureUtil.
package com.mojang.blaze3d.platform;

public class TextureUtil {
}
