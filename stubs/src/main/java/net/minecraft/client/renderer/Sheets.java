// Stand-in for Minecraft (the host, not served here): Sheets.
package net.minecraft.client.renderer;

public class Sheets {
}
