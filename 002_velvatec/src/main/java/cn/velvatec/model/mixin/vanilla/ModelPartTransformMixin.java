package cn.velvatec.model.mixin.vanilla;

import cn.velvatec.model.vanilla.VanillaModelBridge;
import cn.velvatec.model.vanilla.VanillaTransformModelPart;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelPart;

import org.joml.Matrix4f;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws a part with its {@link VanillaTransformModelPart#getAnimatedPlayerTransform()} in place of its
 * own pose, and lets {@link ModelPart#copyFrom} carry that transform. Kept apart from
 * {@link ModelPartMixin}, which only adds members.
 */
@Mixin(ModelPart.class)
public abstract class ModelPartTransformMixin {

	// The transform already holds the part's offset and rotation, so it replaces the whole of
	// translateAndRotate; children drawn after it follow.
	@Inject(method = "translateAndRotate", at = @At("HEAD"), cancellable = true)
	private void dbe$translateAndRotate(PoseStack poseStack, CallbackInfo ci) {
		// ModelPart gains the interface only through ModelPartMixin, so the cast goes through
		// Object to get past the compiler.
		Matrix4f transform = ((VanillaTransformModelPart) (Object) this).getAnimatedPlayerTransform();
		if (transform != null) {
			// The transform is multiplied onto the pose already on the stack, so it acts relative
			// to the parent.
			poseStack.mulPose(transform);
			// Cancelling skips vanilla's offset and rotation; without it the part would be moved
			// twice.
			ci.cancel();
		}
	}

	// Overlay and armor parts are set up with copyFrom (PlayerModel.setupAnim, copyPropertiesTo), so
	// the transform, or its absence, goes with the pose.
	@Inject(method = "copyFrom", at = @At("TAIL"))
	private void dbe$copyFrom(ModelPart source, CallbackInfo ci) {
		// This runs at TAIL, after vanilla copies the pose fields, so the transform travels with
		// them.
		VanillaModelBridge.copyNativeTransform(source, (ModelPart) (Object) this);
	}
}
