// Stand-in for Minecraft (the host, not served here): finds and runs entity renderers; the stand-in draws nothing.
package net.minecraft.client.renderer.entity;

public class EntityRenderDispatcher {
    public net.minecraft.client.Camera camera;
    private final net.minecraft.client.renderer.ItemInHandRenderer itemInHandRenderer = new net.minecraft.client.renderer.ItemInHandRenderer();

    public net.minecraft.client.renderer.ItemInHandRenderer getItemInHandRenderer() { return itemInHandRenderer; }

    public org.joml.Quaternionf cameraOrientation() { return camera == null ? new org.joml.Quaternionf() : camera.rotation(); }

    /**
     * Always null here; Minecraft returns the renderer registered for the entity's type.
     */
    public <E extends net.minecraft.world.entity.Entity> EntityRenderer<? super E> getRenderer(E entity) { return null; }
    /** Draws the entity at the offset; the stand-in draws nothing. */
    public <E extends net.minecraft.world.entity.Entity> void render(E entity, double x, double y, double z, float rotationYaw, float partialTick, com.mojang.blaze3d.vertex.PoseStack poseStack, net.minecraft.client.renderer.MultiBufferSource buffers, int packedLight) {}
    private boolean renderHitBoxes;
    /** Whether the hitbox debug view (F3+B) is on. */
    public boolean shouldRenderHitBoxes() { return renderHitBoxes; }
    public void setRenderHitBoxes(boolean renderHitBoxes) { this.renderHitBoxes = renderHitBoxes; }
    public double distanceToSqr(net.minecraft.world.entity.Entity entity) { return camera == null ? 0.0 : camera.getPosition().distanceToSqr(entity.position()); }
}
