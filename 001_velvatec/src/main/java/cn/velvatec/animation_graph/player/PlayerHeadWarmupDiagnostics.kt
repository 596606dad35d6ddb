/*
 * Holds head-tracking diagnostic hooks switched on by the same warmup trace property as
 * PlayerAnimationWarmupDiagnostics. Each record method and clear has an empty body, so calls
 * return without effect. Callers can still use enabled() to skip building arguments when tracing
 * is off.
 */
package cn.velvatec.animation_graph.player

import cn.velvatec.animation.playback.data.AnimationPlaybackKeyData

import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.player.Player

object PlayerHeadWarmupDiagnostics {
    /**
     * This repeats the property name used by PlayerAnimationWarmupDiagnostics, so setting one
     * system property turns both objects on together.
     */
    private const val TRACE_PROPERTY = "dbe.animation_warmup_trace"

    /**
     * Only the value true, ignoring case, enables tracing, and the property is read again on each
     * call.
     */
    fun enabled(): Boolean = java.lang.Boolean.parseBoolean(
        System.getProperty(TRACE_PROPERTY, "false")
    )

    fun recordClientTickHeadView(
        player: Player,
        isMainCamera: Boolean,
        isFirstPerson: Boolean,
        realCameraActive: Boolean,
        firstPersonModelActive: Boolean,
        headIsFirstPersonView: Boolean
    ) {
    }

    /**
     * When detail is omitted or passed as a String, this overload is chosen and the text is built
     * before the call.
     */
    fun recordGraphStage(
        player: Player,
        graph: String,
        frame: Long,
        stage: String,
        poseHead: AnimationPlaybackKeyData? = null,
        targetHead: AnimationPlaybackKeyData? = null,
        modelHead: AnimationPlaybackKeyData? = null,
        turnSystemEnabled: Boolean,
        alsHeadEnabled: Boolean,
        headClampEnabled: Boolean,
        headIsFirstPersonView: Boolean,
        turnHeadYawDeg: Float,
        turnHeadPitchDeg: Float,
        turnViewYawSpeed: Float,
        headInGraph: Boolean?,
        detail: String = ""
    ) {
    }

    /**
     * A trailing lambda for detail selects this inline overload; because the body is empty, the
     * lambda is never invoked and its string is never built.
     */
    inline fun recordGraphStage(
        player: Player,
        graph: String,
        frame: Long,
        stage: String,
        poseHead: AnimationPlaybackKeyData? = null,
        targetHead: AnimationPlaybackKeyData? = null,
        modelHead: AnimationPlaybackKeyData? = null,
        turnSystemEnabled: Boolean,
        alsHeadEnabled: Boolean,
        headClampEnabled: Boolean,
        headIsFirstPersonView: Boolean,
        turnHeadYawDeg: Float,
        turnHeadPitchDeg: Float,
        turnViewYawSpeed: Float,
        headInGraph: Boolean?,
        detail: () -> String
    ) {
    }

    fun recordBoneUpdateHead(
        player: LivingEntity,
        useAlsHead: Boolean,
        headInGraph: Boolean,
        headLocalYawDeg: Float,
        headPitchDeg: Float,
        oldTransform: AnimationPlaybackKeyData,
        originTransform: AnimationPlaybackKeyData,
        newTransform: AnimationPlaybackKeyData,
        detail: String
    ) {
    }

    /**
     * Takes the player but does nothing with it, since there is no per-player state here to drop.
     */
    fun clear(player: Player) {
    }
}
