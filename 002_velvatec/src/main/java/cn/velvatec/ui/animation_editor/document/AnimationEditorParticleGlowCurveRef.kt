/*
 * Links one glow channel of a notify's particle glow override to its node, so that channel's
 * normalized curve can be read.
 */
package cn.velvatec.ui.animation_editor.document

import cn.velvatec.effect.particle.api.NormalizedScalarCurve
import cn.velvatec.effect.particle.api.ParticleGlowOverride

internal data class AnimationEditorParticleGlowCurveRef(
    val node: AnimationEditorNotifyNode,
    val channel: AnimationEditorParticleGlowCurveChannel,
    val glow: ParticleGlowOverride
) {
    /**
     * Recomputed on each read from the matching getter on glow. The when covers every channel, so
     * a new channel needs a branch here.
     */
    val curve: NormalizedScalarCurve
        get() = when (channel) {
            AnimationEditorParticleGlowCurveChannel.EMISSIVE -> glow.emissive().curve()
            AnimationEditorParticleGlowCurveChannel.BLOOM -> glow.bloom().curve()
            AnimationEditorParticleGlowCurveChannel.SCREEN_LIGHT -> glow.screenLight().curve()
        }
}
