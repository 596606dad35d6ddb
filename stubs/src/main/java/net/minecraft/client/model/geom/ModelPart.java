// Stand-in for Minecraft (the host, not served here): a part of an entity model: its pose and
// children (cubes are kept; drawing does nothing).
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

public final class ModelPart {
    public float x, y, z;
    public float xRot, yRot, zRot;
    public float xScale = 1.0F, yScale = 1.0F, zScale = 1.0F;
    public boolean visible = true;
    public boolean skipDraw;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    private PartPose initialPose = PartPose.ZERO;

    /** The part's current position and rotation. */
    public PartPose storePose() { return PartPose.offsetAndRotation(x, y, z, xRot, yRot, zRot); }
    public void loadPose(PartPose pose) {
        x = pose.x(); y = pose.y(); z = pose.z();
        xRot = pose.xRot(); yRot = pose.yRot(); zRot = pose.zRot();
        xScale = 1.0F; yScale = 1.0F; zScale = 1.0F;
    }
    public PartPose getInitialPose() { return initialPose; }
    public void setInitialPose(PartPose initialPose) { this.initialPose = initialPose; }
    public void resetPose() { loadPose(initialPose); }
    public void offsetPos(org.joml.Vector3f offset) { x += offset.x(); y += offset.y(); z += offset.z(); }
    public boolean isEmpty() { return cubes.isEmpty(); }
    public boolean hasChild(String name) { return children.containsKey(name); }
    public void setPos(float x, float y, float z) { this.x = x; this.y = y; this.z = z; }
    public void setRotation(float xRot, float yRot, float zRot) { this.xRot = xRot; this.yRot = yRot; this.zRot = zRot; }

    public void copyFrom(ModelPart other) {
        xScale = other.xScale; yScale = other.yScale; zScale = other.zScale;
        xRot = other.xRot; yRot = other.yRot; zRot = other.zRot;
        x = other.x; y = other.y; z = other.z;
    }

    public void translateAndRotate(PoseStack poseStack) {
        poseStack.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        if (xRot != 0.0F || yRot != 0.0F || zRot != 0.0F) poseStack.mulPose(new org.joml.Quaternionf().rotationZYX(zRot, yRot, xRot));
        if (xScale != 1.0F || yScale != 1.0F || zScale != 1.0F) poseStack.scale(xScale, yScale, zScale);
    }

    /**
     * Both render overloads draw nothing in this stub, unlike Minecraft, where a visible part
     * draws its cubes and then its children under its own pose.
     */
    public void render(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay) {}
    public void render(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {}
    public List<Cube> getCubes() { return cubes; }
    public Map<String, ModelPart> getChildren() { return children; }

    /**
     * Keeps only the box bounds here, whereas Minecraft's cube also carries the textured faces
     * that render draws.
     */
    public static class Cube {
        public final float minX, minY, minZ, maxX, maxY, maxZ;

        public Cube(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
            this.minX = minX; this.minY = minY; this.minZ = minZ;
            this.maxX = maxX; this.maxY = maxY; this.maxZ = maxZ;
        }
    }
}
