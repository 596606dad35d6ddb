package cn.velvatec.npc.mixin.client;

import net.minecraft.client.Camera;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Invoke the private {@link Camera#setRotation} method for each camera instance.
 */
@Mixin(Camera.class)
public interface CameraRotationInvoker {
    /**
     * Callers cast a Camera to this interface, so the accessor name carries the mod prefix to
     * avoid clashing with other mixins on Camera.
     */
    @Invoker("setRotation")
    void dbe_npc$setRotation(float yaw, float pitch);
}
