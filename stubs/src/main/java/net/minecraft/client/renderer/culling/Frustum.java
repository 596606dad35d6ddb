// Stand-in for Minecraft (the host, not served here): the view frustum (the stand-in sees everything).
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

public class Frustum {
    public boolean isVisible(AABB box) { return true; }
    public void prepare(double x, double y, double z) {}
}
