/*
 * Names three particle glow curve channels, each with a serialized key and a display label.
 */
package cn.velvatec.ui.animation_editor

enum class AnimationEditorParticleGlowCurveChannel(
    val serializedName: String,
    val displayName: String
) {
    EMISSIVE("emissive", "粒子自发光强度"),
    BLOOM("bloom", "粒子 Bloom 强度"),
    SCREEN_LIGHT("screen_light", "粒子动态光强度")
}
