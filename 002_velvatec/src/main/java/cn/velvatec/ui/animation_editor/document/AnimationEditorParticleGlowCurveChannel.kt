/*
 * Lists the particle glow curve channels, each with a serialized key and a display name.
 */
package cn.velvatec.ui.animation_editor
import cn.velvatec.ui.skill_editor.skillText

enum class AnimationEditorParticleGlowCurveChannel(
    val serializedName: String,
    private val fallbackName: String
) {
    EMISSIVE("emissive", "粒子自发光强度"),
    BLOOM("bloom", "粒子 Bloom 强度"),
    SCREEN_LIGHT("screen_light", "粒子动态光强度");

    /**
     * Looks up "curve.<serializedName>", for example "curve.bloom", and uses fallbackName as the
     * default.
     */
    val displayName: String
        get() = skillText("curve.$serializedName", fallbackName).string
}
