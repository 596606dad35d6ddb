// Stand-in for Minecraft's blaze3d (not served here): key and mouse codes (GLFW's) and key lookup.
// The stand-in has no window: no key is ever down.
package com.mojang.blaze3d.platform;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InputConstants {
    public static final int PRESS = 1;
    public static final int RELEASE = 0;
    public static final int REPEAT = 2;
    public static final int MOUSE_BUTTON_LEFT = 0;
    public static final int MOUSE_BUTTON_RIGHT = 1;
    public static final int MOUSE_BUTTON_MIDDLE = 2;
    public static final int KEY_SPACE = 32;
    public static final int KEY_A = 65;
    public static final int KEY_D = 68;
    public static final int KEY_G = 71;
    public static final int KEY_H = 72;
    public static final int KEY_S = 83;
    public static final int KEY_V = 86;
    public static final int KEY_W = 87;
    public static final int KEY_Y = 89;
    public static final int KEY_Z = 90;
    public static final int KEY_ESCAPE = 256;
    public static final int KEY_RETURN = 257;
    public static final int KEY_TAB = 258;
    public static final int KEY_BACKSPACE = 259;
    public static final int KEY_DELETE = 261;
    public static final int KEY_RIGHT = 262;
    public static final int KEY_LEFT = 263;
    public static final int KEY_DOWN = 264;
    public static final int KEY_UP = 265;
    public static final int KEY_NUMPADENTER = 335;
    public static final int KEY_LSHIFT = 340;
    public static final int KEY_LCONTROL = 341;
    public static final int KEY_LALT = 342;
    public static final int KEY_RSHIFT = 344;
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

    public static boolean isKeyDown(long window, int key) { return false; }

    public static Key getKey(int keyCode, int scanCode) {
        return keyCode == -1 ? Type.SCANCODE.getOrCreate(scanCode) : Type.KEYSYM.getOrCreate(keyCode);
    }

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

        private final Map<Integer, Key> keys = new ConcurrentHashMap<>();

        public Key getOrCreate(int value) { return keys.computeIfAbsent(value, v -> new Key(this, v)); }
    }

    public static final class Key {
        private final Type type;
        private final int value;

        Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public Type getType() { return type; }
        public int getValue() { return value; }
        /**
         * Builds the name from the type and code, so KEYSYM 65 gives "keysym.65"; Minecraft's keys
         * carry names such as "key.keyboard.a".
         */
        public String getName() { return type.name().toLowerCase(java.util.Locale.ROOT) + "." + value; }
        /** GLFW key codes 32 to 96 are their own ASCII characters; any other key shows its name. */
        public net.minecraft.network.chat.Component getDisplayName() {
            String label = type == Type.KEYSYM && value >= 32 && value <= 96 ? String.valueOf((char) value) : getName();
            return net.minecraft.network.chat.Component.literal(label);
        }
        @Override public String toString() { return getName(); }
    }
}
