/*
 * Ties a particle glow override to one notify node and one channel, and resolves that channel to
 * the matching scalar curve of the override.
 */
package cn.velvatec.ui.animation_editor

import cn.velvatec.effect.particle.api.NormalizedScalarCurve
import cn.velvatec.effect.particle.api.ParticleGlowOverride

internal data class AnimationEditorParticleGlowCurveRef(
    val node: AnimationEditorNotifyNode,
    val channel: AnimationEditorParticleGlowCurveChannel,
    val glow: ParticleGlowOverride
) {
    /**
     * Computed on every read rather than stored; for example, BLOOM returns glow.bloom().curve().
     */
    val curve: NormalizedScalarCurve
        get() = when (channel) {
            AnimationEditorParticleGlowCurveChannel.EMISSIVE -> glow.emissive().curve()
            AnimationEditorParticleGlowCurveChannel.BLOOM -> glow.bloom().curve()
            AnimationEditorParticleGlowCurveChannel.SCREEN_LIGHT -> glow.screenLight().curve()
        }
}
