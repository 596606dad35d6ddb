// Stand-in for Minecraft (the host, not served here): Attribute.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
}
