// Stand-in for Minecraft (the host, not served here): an entity's width, height and eye height.
package net.minecraft.world.entity;

/**
 * Minecraft's record also carries attachment points, which this one leaves out.
 */
public record EntityDimensions(float width, float height, float eyeHeight, boolean fixed) {
    public static EntityDimensions scalable(float width, float height) { return new EntityDimensions(width, height, height * 0.85F, false); }
    public static EntityDimensions fixed(float width, float height) { return new EntityDimensions(width, height, height * 0.85F, true); }
    public EntityDimensions scale(float factor) { return scale(factor, factor); }
    public EntityDimensions scale(float w, float h) { return fixed || w == 1.0F && h == 1.0F ? this : new EntityDimensions(width * w, height * h, eyeHeight * h, false); }
    public EntityDimensions withEyeHeight(float eyeHeight) { return new EntityDimensions(width, height, eyeHeight, fixed); }
}
