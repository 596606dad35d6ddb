// Stand-in for Minecraft (the host, not served here): Attributes.
package net.minecraft.world.entity.ai.attributes;

public class Attributes {
}
