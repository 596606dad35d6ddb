/*
 * Stops LevelRenderer from drawing the block hit outline on any call where the outline's entity is
 * the local player and PlayerBlockOutlineControl reports suppression for that player.
 */
package cn.velvatec.npc.mixin.client;

import cn.velvatec.npc.player.PlayerBlockOutlineControl;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Suppress only the local player's vanilla hit outline; outlines for other entities are left untouched.
 */
@Mixin(LevelRenderer.class)
public abstract class LevelRendererBlockOutlineSuppressionMixin {
    /**
     * Injecting at HEAD as cancellable lets the handler end renderHitOutline before any outline
     * vertices reach the consumer.
     */
    @Inject(method = "renderHitOutline", at = @At("HEAD"), cancellable = true)
    private void dbe_npc$suppressPlayerBlockOutline(
            PoseStack poseStack,
            VertexConsumer consumer,
            Entity entity,
            double cameraX, double cameraY, double cameraZ,
            BlockPos pos,
            BlockState state,
            CallbackInfo ci) {
        LocalPlayer player = Minecraft.getInstance().player;
        // The identity check comes first, so isSuppressed is asked only for the local player
        // itself; outlines for any other entity fall through to vanilla.
        if (entity == player && PlayerBlockOutlineControl.isSuppressed(player)) {
            // The check runs on every call, so the outline is drawn again as soon as suppression
            // ends.
            ci.cancel();
        }
    }
}
