/*
 * Appearance settings that keep only a screen scale, which defaults to 2. When applied, the scale
 * is clamped to the largest one the window allows and written into Minecraft's GUI scale option.
 * The codec reuses the base appearance codec and turns decoded base settings into this type.
 */
package cn.velvatec.ui.editor

import com.lowdragmc.lowdraglib2.editor.settings.AppearanceSettings
import com.lowdragmc.lowdraglib2.editor.ui.Editor
import com.mojang.serialization.Codec
import net.minecraft.client.Minecraft

class SparkScaleOnlyAppearanceSettings : AppearanceSettings() {
    init { setScreenScale(DEFAULT_SCREEN_SCALE) }
    override fun onApply(editor: Editor) {
        val minecraft = Minecraft.getInstance()
        val options = minecraft.options.guiScale()
        // A requested scale of 0 asks Minecraft for its automatic scale, the largest that fits the
        // current window.
        val maxScale = minecraft.window.calculateScale(0, minecraft.isEnforceUnicode)
        if (getScreenScale() > maxScale) setScreenScale(maxScale)
        // The display is resized only when the option actually changes.
        if (options.get() != getScreenScale()) {
            options.set(getScreenScale())
            minecraft.resizeDisplay()
        }
    }
    companion object {
        internal val CODEC: Codec<SparkScaleOnlyAppearanceSettings> = AppearanceSettings.CODEC.xmap(
            { settings -> SparkScaleOnlyAppearanceSettings().also { copy ->
                copy.setStylesheet(settings.getStylesheet())
                // The stylesheet is copied over, and a stored -1 (unset) falls back to 2. Encoding
                // passes the object through unchanged.
                copy.setScreenScale(settings.getScreenScale().takeIf { it != UNSET_SCREEN_SCALE } ?: DEFAULT_SCREEN_SCALE)
            } },
            { it },
        )
    }
}
