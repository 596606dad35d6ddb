/*
 * Appearance settings that default the screen scale to 2. When applied, the scale is clamped to
 * the window's largest allowed scale and written into the game's GUI scale option, resizing the
 * display only if that option differs.
 */
package cn.velvatec.tools.editor

import com.lowdragmc.lowdraglib2.editor.settings.AppearanceSettings
import com.lowdragmc.lowdraglib2.editor.ui.Editor
import com.mojang.serialization.Codec

import net.minecraft.client.Minecraft

class SparkScaleOnlyAppearanceSettings : AppearanceSettings() {
    init {
        screenScale = DEFAULT_SCREEN_SCALE
    }

    override fun onApply(editor: Editor) {
        val minecraft = Minecraft.getInstance()
        val guiScale = minecraft.options.guiScale()
        val maxScale = minecraft.window.calculateScale(0, minecraft.isEnforceUnicode)
        // For example, a saved scale of 6 with a maximum of 4 is stored back as 4.
        if (screenScale > maxScale) {
            screenScale = maxScale
        }
        // Resizing only on a mismatch or a null option value avoids a display resize every time
        // the settings are applied.
        if (guiScale.get() == null || guiScale.get() != screenScale) {
            guiScale.set(screenScale)
            minecraft.resizeDisplay()
        }
    }

    companion object {
        /**
         * Decoding builds a fresh instance that copies the stylesheet and scale, mapping -1 to 2.
         * Encoding passes the object through unchanged.
         */
        internal val CODEC: Codec<SparkScaleOnlyAppearanceSettings> =
            AppearanceSettings.CODEC.xmap(
                { source ->
                    SparkScaleOnlyAppearanceSettings().also { settings ->
                        settings.stylesheet = source.stylesheet
                        val sourceScreenScale = source.screenScale
                        settings.screenScale = if (sourceScreenScale == UNSET_SCREEN_SCALE) {
                            DEFAULT_SCREEN_SCALE
                        } else {
                            sourceScreenScale
                        }
                    }
                },
                { source -> source },
            )
    }
}
