// Stand-in for Minecraft (the host, not served here): renders an entity; the stand-in draws nothing.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public abstract class EntityRenderer<T extends Entity> {
    protected final EntityRenderDispatcher entityRenderDispatcher;
    private final Font font;
    protected float shadowRadius;
    protected float shadowStrength = 1.0F;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.entityRenderDispatcher = context.getEntityRenderDispatcher();
        this.font = context.getFont();
    }

    public abstract ResourceLocation getTextureLocation(T entity);

    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {}

    /**
     * This stub always returns true, while Minecraft culls an entity outside the camera frustum or
     * beyond its view range.
     */
    public boolean shouldRender(T entity, net.minecraft.client.renderer.culling.Frustum frustum, double camX, double camY, double camZ) { return true; }
    public Vec3 getRenderOffset(T entity, float partialTick) { return Vec3.ZERO; }
    protected boolean shouldShowName(T entity) { return entity.hasCustomName(); }
    protected void renderNameTag(T entity, Component name, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, float partialTick) {}
    public Font getFont() { return font; }
    public EntityRenderDispatcher getDispatcher() { return entityRenderDispatcher; }
}
