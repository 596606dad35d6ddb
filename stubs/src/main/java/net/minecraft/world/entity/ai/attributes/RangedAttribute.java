// Stand-in for Minecraft (the host, not served here): RangedAttribute.
package net.minecraft.world.entity.ai.attributes;

public class RangedAttribute extends net.minecraft.world.entity.ai.attributes.Attribute {
}
