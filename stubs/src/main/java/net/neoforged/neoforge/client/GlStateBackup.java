// Stand-in for NeoForge (the host, not served here): a saved copy of the GL state.
package net.neoforged.neoforge.client;

/**
 * This keeps no state.
 */
public final class GlStateBackup {
}
