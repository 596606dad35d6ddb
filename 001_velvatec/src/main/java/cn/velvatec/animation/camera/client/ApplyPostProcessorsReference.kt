/*
 * Wraps a CameraClientRuntime as a two-argument function value: calling it with a camera pose and
 * a render frame runs that runtime's applyPostProcessors and returns its pipeline result.
 */
package cn.velvatec.animation.camera.client

import kotlin.jvm.internal.FunctionReferenceImpl

private class ApplyPostProcessorsReference(receiver: Any) : FunctionReferenceImpl(2, receiver, CameraClientRuntime::class.java, "applyPostProcessors", "applyPostProcessors(Lcn/velvatec/animation/camera/client/CameraClientRuntime\$CameraPose;Lcn/velvatec/animation/camera/client/CameraRenderFrame;)Lcn/velvatec/animation/camera/client/CameraPipelineResult;", 0), (CameraClientRuntime.CameraPose, CameraRenderFrame) -> Any? {
    /**
     * The receiver given at construction must be a CameraClientRuntime, or this cast throws.
     */
    override fun invoke(pose: CameraClientRuntime.CameraPose, frame: CameraRenderFrame): CameraPipelineResult = (receiver as CameraClientRuntime).applyPostProcessors(pose, frame)
}
