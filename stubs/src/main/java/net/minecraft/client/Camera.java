// Stand-in for Minecraft (the host, not served here): the camera: position and rotation.
package net.minecraft.client;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private float xRot;
    private float yRot;
    private float roll;
    private float eyeHeight;
    private float eyeHeightOld;
    private final Quaternionf rotation = new Quaternionf();
    private Entity entity;
    private boolean detached;
    private boolean initialized;

    public Vec3 getPosition() { return position; }
    public BlockPos getBlockPosition() { return BlockPos.containing(position); }
    public float getXRot() { return xRot; }
    public float getYRot() { return yRot; }
    public float getRoll() { return roll; }
    public Quaternionf rotation() { return rotation; }
    public Entity getEntity() { return entity; }
    public boolean isDetached() { return detached; }
    public boolean isInitialized() { return initialized; }

    /**
     * A new vector each call here, unlike Minecraft, which returns the camera's stored one.
     */
    public Vector3f getLookVector() { return new Vector3f(0.0F, 0.0F, -1.0F).rotate(rotation); }
    public Vector3f getUpVector() { return new Vector3f(0.0F, 1.0F, 0.0F).rotate(rotation); }
    public Vector3f getLeftVector() { return new Vector3f(-1.0F, 0.0F, 0.0F).rotate(rotation); }

    protected void setPosition(double x, double y, double z) { setPosition(new Vec3(x, y, z)); }
    protected void setPosition(Vec3 position) { this.position = position; }

    protected void setRotation(float yRot, float xRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        rotation.rotationYXZ((float) Math.PI - yRot * ((float) Math.PI / 180F), -xRot * ((float) Math.PI / 180F), 0.0F);
    }

    protected void setRotation(float yRot, float xRot, float roll) {
        setRotation(yRot, xRot);
        this.roll = roll;
        rotation.rotationYXZ((float) Math.PI - yRot * ((float) Math.PI / 180F), -xRot * ((float) Math.PI / 180F), -roll * ((float) Math.PI / 180F));
    }

    /**
     * Returns the distance unchanged here, unlike Minecraft, which shortens it where blocks stand
     * between camera and target.
     */
    protected float getMaxZoom(float startingDistance) { return startingDistance; }

    protected void move(float forward, float up, float left) {
        Vector3f offset = new Vector3f(left, up, -forward).rotate(rotation);
        setPosition(position.add(offset.x, offset.y, offset.z));
    }
}
