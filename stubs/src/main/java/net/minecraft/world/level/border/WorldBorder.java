// Stand-in for Minecraft (the host, not served here): the world border (the stand-in's is as wide as it gets).
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

public class WorldBorder {
    private double size = 5.999997E7F;
    private double centerX;
    private double centerZ;

    public boolean isWithinBounds(BlockPos pos) { return isWithinBounds(pos.getX() + 0.5, pos.getZ() + 0.5); }
    public boolean isWithinBounds(double x, double z) { return x >= getMinX() && x < getMaxX() && z >= getMinZ() && z < getMaxZ(); }
    public boolean isWithinBounds(AABB box) { return box.maxX > getMinX() && box.minX < getMaxX() && box.maxZ > getMinZ() && box.minZ < getMaxZ(); }
    public double getMinX() { return centerX - size / 2.0; }
    public double getMaxX() { return centerX + size / 2.0; }
    public double getMinZ() { return centerZ - size / 2.0; }
    public double getMaxZ() { return centerZ + size / 2.0; }
    public double getSize() { return size; }
    public void setSize(double size) { this.size = size; }
    public void setCenter(double x, double z) { centerX = x; centerZ = z; }
}
