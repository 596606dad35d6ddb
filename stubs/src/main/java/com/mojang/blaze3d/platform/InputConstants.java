// Stand-in for Minecraft's blaze3d (the host, not served here): InputConstants.
package com.mojang.blaze3d.platform;

public class InputConstants {
    public enum Type {
        KEYSYM, SCANCODE, MOUSE;
    }
}
