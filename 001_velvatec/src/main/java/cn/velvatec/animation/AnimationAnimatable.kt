/*
 * Contract an animated object implements so the animation system can reach its level, playback and
 * model controllers, world transform and IK environment snapshot. The bone-update, teleport and
 * root-motion callbacks do nothing by default. The capsule matrix and the weighted root-motion
 * overload fall back to their plain versions, so implementers override only what they need.
 */
package cn.velvatec.animation

import au.edu.federation.caliko.FabrikChain3D
import cn.velvatec.animation.event.AnimationBoneUpdateEvent
import cn.velvatec.animation.ik.runtime.IkEnvironmentSnapshot
import cn.velvatec.animation.ik.runtime.IkManager
import cn.velvatec.animation.playback.controller.AnimationPlaybackController
import cn.velvatec.model.ModelController
import cn.velvatec.model.ModelIndex
import net.minecraft.world.level.Level
import net.minecraft.world.phys.Vec3
import org.joml.Matrix4f

interface AnimationAnimatable<T> {
    val animatable: T

    val animLevel: Level?

    val defaultModelIndex: ModelIndex

    val animController: AnimationPlaybackController

    /**
     * Alias that returns animController, so implementations only supply animController.
     */
    val animationController : AnimationPlaybackController
        get() = animController

    val modelController: ModelController

    // IK
    @Deprecated("IK 链现在由 IkNode 内部管理，不再需要挂在 AnimationAnimatable 上", level = DeprecationLevel.WARNING)
    val ikChains: Map<String, FabrikChain3D>

    @Deprecated("IK 管理器现在由 IkNode 内部管理，不再需要挂在 AnimationAnimatable 上", level = DeprecationLevel.WARNING)
    val ikManager: IkManager

    val ikEnvironmentSnapshot: IkEnvironmentSnapshot?

    fun getWorldPositionMatrix(partialTicks: Number = 1f): Matrix4f

    // 默认与 getWorldPositionMatrix 相同，胶囊体代理模型可以重写
    fun getCapsuleWorldPositionMatrix(partialTicks: Number = 1f): Matrix4f {
        return getWorldPositionMatrix(partialTicks)
    }

    fun onBoneUpdate(event: AnimationBoneUpdateEvent) {

    }

    // 动画系统传送回调
    fun onTeleport() {

    }


    fun applyRootMotion(deltaPos: Vec3, deltaYaw: Double) {

    }

    /**
     * By default the blend weight is ignored and the delta is forwarded unscaled to the
     * two-argument overload; override this to honour the weight.
     */
    fun applyRootMotion(deltaPos: Vec3, deltaYaw: Double, blendWeight: Double) {
        applyRootMotion(deltaPos, deltaYaw)
    }
}
