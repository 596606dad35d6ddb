// Stand-in for NeoForge (the host, not served here): VanillaGuiLayers.
package net.neoforged.neoforge.client.gui;

public class VanillaGuiLayers {
}
