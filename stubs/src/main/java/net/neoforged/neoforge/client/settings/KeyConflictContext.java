// Stand-in for NeoForge (the host, not served here): KeyConflictContext.
package net.neoforged.neoforge.client.settings;

public enum KeyConflictContext {
    UNIVERSAL, GUI, IN_GAME;
}
