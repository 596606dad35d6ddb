// Stand-in for Minecraft (the host, not served here): a named key binding. The stand-in has no
// keyboard: a mapping is down only when set so, and clicks are counted when sent.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

public class KeyMapping implements Comparable<KeyMapping> {
    private static final List<KeyMapping> ALL = new ArrayList<>();

    private final String name;
    private final String category;
    private final InputConstants.Key defaultKey;
    private final IKeyConflictContext conflictContext;
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this(name, KeyConflictContext.UNIVERSAL, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this(name, KeyConflictContext.UNIVERSAL, type, keyCode, category);
    }

    public KeyMapping(String name, IKeyConflictContext conflictContext, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.category = category;
        this.conflictContext = conflictContext;
        this.defaultKey = this.key = type.getOrCreate(keyCode);
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    /** Counts a press of every mapping bound to the key. */
    public static void click(InputConstants.Key key) {
        synchronized (ALL) {
            for (KeyMapping mapping : ALL) if (mapping.key == key) mapping.clickCount++;
        }
    }

    public static void set(InputConstants.Key key, boolean down) {
        synchronized (ALL) {
            for (KeyMapping mapping : ALL) if (mapping.key == key) mapping.setDown(down);
        }
    }

    public boolean isDown() { return isDown; }
    public void setDown(boolean down) { isDown = down; }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public String getName() { return name; }
    public String getCategory() { return category; }
    public InputConstants.Key getKey() { return key; }
    public InputConstants.Key getDefaultKey() { return defaultKey; }
    public void setKey(InputConstants.Key key) { this.key = key; }
    public IKeyConflictContext getKeyConflictContext() { return conflictContext; }
    /** NeoForge: whether the key is this mapping's key and its conflict context is active now. */
    public boolean isActiveAndMatches(InputConstants.Key keyCode) { return keyCode != null && keyCode.equals(key) && (conflictContext == null || conflictContext.isActive()); }
    /**
     * Only the key's number is compared; Minecraft also requires a scancode key in the first case
     * and a keysym key in the second, so here a mouse mapping with the same number matches too.
     */
    public boolean matches(int keyCode, int scanCode) { return keyCode == InputConstants.UNKNOWN.getValue() ? key.getValue() == scanCode : key.getValue() == keyCode; }
    public boolean matchesMouse(int button) { return key.getType() == InputConstants.Type.MOUSE && key.getValue() == button; }

    /**
     * Orders by the raw name alone; Minecraft sorts by category first and then by the translated
     * name.
     */
    @Override public int compareTo(KeyMapping other) { return name.compareTo(other.name); }
}
