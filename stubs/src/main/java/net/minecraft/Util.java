// Stand-in for Minecraft (the host, not served here): Util.
package net.minecraft;

public class Util {
}
