/*
 * Gives every ModelPart three extra fields behind VanillaTransformModelPart's getters and setters,
 * and each setter stores the passed object itself. ModelPartTransformMixin reads the animated
 * transform when the part is drawn and when copyFrom runs.
 */
package cn.velvatec.model.mixin.vanilla;

import cn.velvatec.model.vanilla.VanillaTransformModelPart;

import net.minecraft.client.model.geom.ModelPart;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import org.spongepowered.asm.mixin.Mixin;

/**
 * 为 {@link ModelPart} 混入 {@link VanillaTransformModelPart}：桥接读写的根部件、枢轴与动画变换。
 */
@Mixin(ModelPart.class)
public abstract class ModelPartMixin implements VanillaTransformModelPart {

	private ModelPart dbe$root;
	/**
	 * Starts as a zero vector, while root and transform start null.
	 */
	private Vector3f dbe$pivot = new Vector3f();
	/**
	 * Null means the part is drawn with vanilla's own pose.
	 */
	private Matrix4f dbe$animatedPlayerTransform;

	@Override
	public ModelPart getRoot() {
		return dbe$root;
	}

	@Override
	public void setRoot(ModelPart root) {
		dbe$root = root;
	}

	@Override
	public Vector3f getPivot() {
		return dbe$pivot;
	}

	@Override
	public void setPivot(Vector3f pivot) {
		dbe$pivot = pivot;
	}

	@Override
	public Matrix4f getAnimatedPlayerTransform() {
		return dbe$animatedPlayerTransform;
	}

	@Override
	public void setAnimatedPlayerTransform(Matrix4f transform) {
		dbe$animatedPlayerTransform = transform;
	}
}
