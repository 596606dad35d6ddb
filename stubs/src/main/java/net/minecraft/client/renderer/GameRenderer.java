// Stand-in for Minecraft (the host, not served here): renders the game; the stand-in draws nothing.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class GameRenderer {
    final net.minecraft.client.Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private final LightTexture lightTexture = new LightTexture();

    public GameRenderer(net.minecraft.client.Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    private final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer();

    public Camera getMainCamera() { return mainCamera; }
    public LightTexture lightTexture() { return lightTexture; }
    public ItemInHandRenderer getItemInHandRenderer() { return itemInHandRenderer; }
    /**
     * Fixed at 128; Minecraft sets it from the render distance option, chunks times 16.
     */
    public float getRenderDistance() { return 128.0F; }

    /** The perspective projection for a vertical field of view in degrees, as the host builds it for the window. */
    public org.joml.Matrix4f getProjectionMatrix(double fov) {
        com.mojang.blaze3d.platform.Window window = minecraft.getWindow();
        return new org.joml.Matrix4f().perspective((float) Math.toRadians(fov),
            (float) window.getWidth() / (float) window.getHeight(), 0.05F, getRenderDistance() * 4.0F);
    }

    public static ShaderInstance getPositionShader() { return null; }
    public static ShaderInstance getPositionColorShader() { return null; }
    public static ShaderInstance getPositionTexShader() { return null; }
    public static ShaderInstance getPositionTexColorShader() { return null; }
    public static ShaderInstance getParticleShader() { return null; }
}
