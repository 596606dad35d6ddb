// Stand-in for Minecraft (the host, not served here): finds and runs entity renderers; the stand-in draws nothing.
package net.minecraft.client.renderer.entity;

public class EntityRenderDispatcher {
    public net.minecraft.client.Camera camera;

    public org.joml.Quaternionf cameraOrientation() { return camera == null ? new org.joml.Quaternionf() : camera.rotation(); }

    public <E extends net.minecraft.world.entity.Entity> EntityRenderer<? super E> getRenderer(E entity) { return null; }
    public double distanceToSqr(net.minecraft.world.entity.Entity entity) { return camera == null ? 0.0 : camera.getPosition().distanceToSqr(entity.position()); }
}
