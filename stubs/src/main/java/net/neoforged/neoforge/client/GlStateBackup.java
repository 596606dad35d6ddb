// Stand-in for NeoForge (the host, not served here): GlStateBackup.
package net.neoforged.neoforge.client;

public class GlStateBackup {
}
