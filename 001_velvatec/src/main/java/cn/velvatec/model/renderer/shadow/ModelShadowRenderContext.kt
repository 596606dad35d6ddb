/*
 * Tracks, per render thread, whether a shadow pass is active, along with the shadow model view and
 * camera origin captured during it, so renderers can place geometry in shadow view space.
 * beginShadowPass and endShadowPass must be paired; a depth counter lets them nest, and only the
 * outermost pair starts a new pass id and clears state. Both recordShadowModelView and
 * captureShadowCameraOrigin must run inside the pass before the transform methods act. Until then
 * those methods return false, and callers keep their normal camera-relative path.
 */
package cn.velvatec.model.renderer.shadow

import cn.velvatec.DbeCore
import cn.velvatec.tools.debug.DbeRuntimeDiagnostics

import com.mojang.blaze3d.vertex.PoseStack

import java.util.Locale
import java.util.concurrent.atomic.AtomicLong

import kotlin.jvm.JvmStatic

import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.Vec3

import org.joml.Matrix4f
import org.joml.Vector3f

object ModelShadowRenderContext {

    /**
     * All pass state is ThreadLocal, so a pass on one thread never changes what another thread
     * sees. Only the id counter below is shared.
     */
    private val shadowDepth = ThreadLocal.withInitial { 0 }
    private val shadowPassId = ThreadLocal.withInitial { 0L }
    private val shadowPassStartedNanos = ThreadLocal.withInitial { 0L }
    private val shadowModelView = ThreadLocal.withInitial { null as Matrix4f? }
    private val shadowCameraOrigin = ThreadLocal.withInitial { null as Vec3? }
    private val shadowTransformLogged = ThreadLocal.withInitial { false }
    private val shadowTrailRendered = ThreadLocal.withInitial { false }
    /**
     * Atomically incremented, so pass ids stay unique across threads; the first pass gets id 1.
     */
    private val nextShadowPassId = AtomicLong()

    @JvmStatic
    fun beginShadowPass() {
        val depth = shadowDepth.get()  // ThreadLocal.withInitial{0} 语义值恒非 null
        // Only the outermost begin resets the pass. For example, begin then begin gives depth 2,
        // still with the first pass's id and state.
        if (depth == 0) {
            val id = nextShadowPassId.incrementAndGet()
            shadowPassId.set(id)
            shadowPassStartedNanos.set(System.nanoTime())
            shadowModelView.set(null)
            shadowCameraOrigin.set(null)
            shadowTransformLogged.set(false)
            shadowTrailRendered.set(false)
            if (diagnosticsEnabled()) {
                DbeCore.LOGGER.debug("[ShadowDiag] pass_begin id={} thread={} depth=1", id, Thread.currentThread().name)
            }
        }
        shadowDepth.set(depth + 1)
    }

    @JvmStatic
    fun endShadowPass() {
        val depth = shadowDepth.get()
        // Clamped at zero. An end without a matching begin leaves depth 0, logs nothing because
        // depth > 0 fails, and still clears the state.
        val nextDepth = (depth - 1).coerceAtLeast(0)
        if (nextDepth == 0) {
            if (depth > 0 && diagnosticsEnabled()) {
                val elapsedMs = (System.nanoTime() - shadowPassStartedNanos.get()) / 1_000_000.0
                DbeCore.LOGGER.debug(
                    "[ShadowDiag] pass_end id={} elapsedMs={} depth=0 thread={}",
                    shadowPassId.get(), "%.3f".format(Locale.ROOT, elapsedMs), Thread.currentThread().name
                )
            }
            // remove() drops the thread's values, so the next get() returns the withInitial
            // defaults and a new pass starts from depth 0.
            shadowDepth.remove()
            shadowPassId.remove()
            shadowPassStartedNanos.remove()
            shadowModelView.remove()
            shadowCameraOrigin.remove()
            shadowTransformLogged.remove()
            shadowTrailRendered.remove()
        } else {
            shadowDepth.set(nextDepth)
        }
    }

    @JvmStatic
    fun isShadowPass(): Boolean = shadowDepth.get() > 0  // ThreadLocal.withInitial{0} 语义值恒非 null

    @JvmStatic
    fun beginTrailRender(): Boolean {
        if (!isShadowPass() || shadowModelView.get() == null || shadowCameraOrigin.get() == null) {
            return false
        }
        // Only the first caller in a pass gets true; every later call in the same pass gets false.
        if (shadowTrailRendered.get()) return false  // ThreadLocal.withInitial{false} 语义值恒非 null
        shadowTrailRendered.set(true)
        return true
    }

    @JvmStatic
    fun recordShadowModelView(modelView: Matrix4f?) {
        if (!isShadowPass() || modelView == null) return
        // Stored as a copy, so later changes to the caller's matrix do not alter the recorded
        // view.
        shadowModelView.set(Matrix4f(modelView))
        if (!diagnosticsEnabled()) return
        DbeCore.LOGGER.debug(
            "[ShadowDiag] modelview id={} m30={} m31={} m32={} m00={} m11={} m22={}",
            shadowPassId.get(),
            "%.5f".format(Locale.ROOT, modelView.m30()),
            "%.5f".format(Locale.ROOT, modelView.m31()),
            "%.5f".format(Locale.ROOT, modelView.m32()),
            "%.5f".format(Locale.ROOT, modelView.m00()),
            "%.5f".format(Locale.ROOT, modelView.m11()),
            "%.5f".format(Locale.ROOT, modelView.m22())
        )
    }

    @JvmStatic
    fun captureShadowCameraOrigin(x: Double, y: Double, z: Double) {
        if (!isShadowPass()) return
        val origin = Vec3(x, y, z)
        shadowCameraOrigin.set(origin)
        if (diagnosticsEnabled()) {
            DbeCore.LOGGER.debug("[ShadowDiag] camera_origin id={} origin={}", shadowPassId.get(), formatVec(origin))
        }
    }

    @JvmStatic
    fun transformShadowPosition(worldPosition: Vector3f, destination: Vector3f): Boolean = isShadowPass() && (shadowModelView.get()?.let { modelView ->
        val origin = shadowCameraOrigin.get() ?: return false
        modelView.transformPosition(
            (worldPosition.x - origin.x).toFloat(),
            (worldPosition.y - origin.y).toFloat(),
            (worldPosition.z - origin.z).toFloat(),
            destination
        )
        // Only the first transformed vertex of each pass is logged.
        if (!shadowTransformLogged.get()) {  // ThreadLocal.withInitial{false} 语义值恒非 null
            shadowTransformLogged.set(true)
            if (diagnosticsEnabled()) {
                DbeCore.LOGGER.debug(
                    "[ShadowDiag] vertex_transform id={} origin={} input={} output={}",
                    shadowPassId.get(), formatVec(origin), formatVector(worldPosition), formatVector(destination)
                )
            }
        }
        true
    } ?: false)

    @JvmStatic
    fun applyShadowModelView(poseStack: PoseStack): Boolean = isShadowPass() && (shadowModelView.get()?.let { modelView ->
        val origin = shadowCameraOrigin.get() ?: return false
        poseStack.mulPose(Matrix4f(modelView))
        poseStack.translate(-origin.x, -origin.y, -origin.z)
        true
    } ?: false)

    @JvmStatic
    fun recordEntityAnchor(entity: Entity, partialTick: Float, basePosition: Vec3, selectedPosition: Vec3, worldMatrix: Matrix4f) {
        if (!isShadowPass() || !diagnosticsEnabled()) return
        DbeCore.LOGGER.debug(
            "[ShadowDiag] entity_anchor id={} type={} pass={} partial={} entityPos={} base={} selected={} matrixT={} delta={} motion={}",
            entity.id,
            entity.type.toString(),
            shadowPassId.get(),
            "%.4f".format(Locale.ROOT, partialTick),
            formatVec(entity.position()),
            formatVec(basePosition),
            formatVec(selectedPosition),
            formatMatrixTranslation(worldMatrix),
            formatVec(selectedPosition.subtract(entity.position())),
            formatVec(entity.deltaMovement)
        )
    }

    @JvmStatic
    fun recordModelRender(entity: Entity?, partialTick: Float, worldMatrix: Matrix4f, cameraPosition: Vec3) {
        if (!isShadowPass() || !diagnosticsEnabled()) return
        // cameraRelativeT is the matrix translation minus the camera position. A null entity is
        // logged with id -1.
        DbeCore.LOGGER.debug(
            "[ShadowDiag] model_render id={} pass={} partial={} matrixT={} camera={} cameraRelativeT={}",
            entity?.id ?: -1,
            shadowPassId.get(),
            "%.4f".format(Locale.ROOT, partialTick),
            formatMatrixTranslation(worldMatrix),
            formatVec(cameraPosition),
            formatVec(Vec3(
                worldMatrix.m30() - cameraPosition.x,
                worldMatrix.m31() - cameraPosition.y,
                worldMatrix.m32() - cameraPosition.z
            ))
        )
    }

    private fun formatVec(value: Vec3): String = "(%.4f,%.4f,%.4f)".format(
        Locale.ROOT, value.x, value.y, value.z
    )

    private fun formatMatrixTranslation(value: Matrix4f): String = "(%.4f,%.4f,%.4f)".format(
        Locale.ROOT, value.m30(), value.m31(), value.m32()
    )

    private fun formatVector(value: Vector3f): String = "(%.4f,%.4f,%.4f)".format(
        Locale.ROOT, value.x, value.y, value.z
    )

    /**
     * Logging needs both the runtime performance trace switch and debug level on the logger.
     */
    private fun diagnosticsEnabled(): Boolean = DbeRuntimeDiagnostics.performanceTraceEnabled() && DbeCore.LOGGER.isDebugEnabled
}
