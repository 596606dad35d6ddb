/*
 * Edits one particle glow override in a panel that is tied to a window id, drawing through the
 * Host and sending every change back as JSON. `open` loads an initial value. Each `render` clears
 * and rebuilds the slider hit list, then draws header, action rows, tabs and the selected section.
 * Mouse input then hits the sliders from the last frame: a left click opens one undo transaction,
 * drags apply the value, and release closes it. Every edit builds a new override with version 1
 * and publishes it, and `sync` accepts outside values only while no slider is being dragged.
 */
package cn.velvatec.ui.animation_editor

import cn.velvatec.effect.particle.api.ParticleGlowOverride
import cn.velvatec.effect.particle.api.ParticleGlowOverride.Bloom
import cn.velvatec.effect.particle.api.ParticleGlowOverride.Emissive
import cn.velvatec.effect.particle.api.ParticleGlowOverride.ScreenLight
import cn.velvatec.effect.particle.client.render.ParticleGlowPipeline
import com.google.gson.JsonObject
import java.util.UUID
import kotlin.math.roundToInt
import net.minecraft.client.gui.GuiGraphics
import org.lwjgl.glfw.GLFW

/**
 * The host owns drawing helpers, clipping, color widgets, persistence and undo, while this class
 * keeps only the edited value and the drag state.
 */
class AnimationEditorParticleGlowPanel(private val host: Host) {

    interface Host {
        fun panel(graphics: GuiGraphics, rect: Rect)
        fun border(graphics: GuiGraphics, rect: Rect, color: Int)
        fun drawUiString(graphics: GuiGraphics, text: String, x: Int, y: Int, color: Int, shadow: Boolean)
        /**
         * Returns the y coordinate below the drawn row, and the render methods chain it as the
         * next row's top.
         */
        fun inlineActionRow(graphics: GuiGraphics, x: Int, y: Int, width: Int, mouseX: Int, mouseY: Int, actions: List<Pair<String, () -> Unit>>): Int
        fun renderTabs(graphics: GuiGraphics, x: Int, y: Int, width: Int, labels: List<String>, selected: Int, mouseX: Int, mouseY: Int, onSelect: (Int) -> Unit)
        /**
         * Set to the panel rect while the panel draws and reset to null afterwards, even if
         * drawing throws.
         */
        fun setDynamicButtonClip(rect: Rect?)
        fun placeParticleGlowColor(x: Int, y: Int, width: Int, height: Int, color: Int, onChange: (Int) -> Unit)
        fun fitText(value: String, maxWidth: Int): String
        fun publishParticleGlow(value: JsonObject)
        /**
         * Paired with endParticleGlowUndoTransaction; undoTransactionOpen ensures at most one
         * begin is outstanding and that each begin is matched by exactly one end.
         */
        fun beginParticleGlowUndoTransaction()
        fun endParticleGlowUndoTransaction()
        fun openParticleGlowCurve(channel: AnimationEditorParticleGlowCurveChannel)
    }

    /**
     * The order must match the tab label list in renderSettings, because the tab index is turned
     * back into a Section with Section.entries[it].
     */
    private enum class Section { EMISSIVE, BLOOM, SCREEN_LIGHT }
    /**
     * The rect is the slider track, not the label; apply gets a value already mapped into
     * min..max.
     */
    private data class SliderControl(val rect: Rect, val min: Float, val max: Float, val apply: (Float) -> Unit)

    /**
     * Null means the panel is closed, and isOpen and matches read only this field.
     */
    private var windowId: UUID? = null
    /**
     * A local working copy that is replaced whole on each edit, never changed in place.
     */
    private var value: ParticleGlowOverride = ParticleGlowOverride.NONE
    private var section = Section.EMISSIVE
    /**
     * Rebuilt on every render, so clicks are tested against the rects of the most recent frame and
     * only the visible section's sliders.
     */
    private val sliders = mutableListOf<SliderControl>()
    /**
     * Non-null from a slider click until release, finishDrag, open or close; while set, sync
     * ignores outside values.
     */
    private var activeSlider: SliderControl? = null
    private var undoTransactionOpen = false

    fun isOpen(): Boolean = windowId != null
    /**
     * A null id never matches, even when the panel is closed.
     */
    fun matches(id: UUID?): Boolean = id != null && id == windowId

    fun open(id: UUID, initial: ParticleGlowOverride) {
        // Ends any drag first, so switching windows mid-drag still closes the open undo
        // transaction.
        finishDrag()
        windowId = id
        value = initial
        section = Section.EMISSIVE
    }

    fun sync(id: UUID, current: ParticleGlowOverride) {
        // Outside updates for another window are dropped, and during a drag they are skipped so
        // that echoes of our own published JSON cannot overwrite the value being dragged.
        if (id == windowId && activeSlider == null) value = current
    }

    fun close() {
        finishDrag()
        windowId = null
        // Dropping the sliders makes sure no stale track rect can catch a click before the next
        // open and render.
        sliders.clear()
    }

    fun render(graphics: GuiGraphics, rect: Rect, mouseX: Int, mouseY: Int) {
        if (!isOpen()) return
        // Cleared before drawing because slider() appends one entry per visible slider on each
        // frame.
        sliders.clear()
        host.panel(graphics, rect)
        host.setDynamicButtonClip(rect)
        try { renderSettings(graphics, rect, mouseX, mouseY) } finally { host.setDynamicButtonClip(null) }
    }

    fun mouseClicked(rect: Rect, mouseX: Double, mouseY: Double, button: Int): Boolean {
        // Only the left button inside the panel rect counts; a press that misses every slider
        // returns false.
        if (!isOpen() || button != 0 || !rect.contains(mouseX, mouseY)) return false
        val slider = sliders.firstOrNull { it.rect.contains(mouseX, mouseY) } ?: return false
        // The transaction starts before the first apply, so the jump to the clicked position
        // belongs to the same undo step as the drag that follows.
        beginDragTransaction()
        activeSlider = slider
        applySlider(slider, mouseX)
        return true
    }

    fun mouseDragged(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (!isOpen() || button != 0) return false
        val slider = activeSlider ?: return false
        applySlider(slider, mouseX)
        return true
    }

    fun mouseReleased(button: Int): Boolean {
        // Does not check isOpen, so a release still ends a transaction even if the panel closed
        // mid-drag; it reports true only if a drag was active.
        if (button != 0) return false
        val handled = activeSlider != null
        finishDrag()
        return handled
    }

    fun keyPressed(keyCode: Int): Boolean {
        if (!isOpen()) return false
        // Escape closes the panel and is consumed; other keys go back to the caller.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) { close(); return true }
        return false
    }

    /**
     * Fixed header layout: title at +7, backend status at +20, then action rows from +34, each row
     * starting where the previous one ended.
     */
    private fun renderSettings(graphics: GuiGraphics, rect: Rect, mouseX: Int, mouseY: Int) {
        val x = rect.x + PAD
        val width = (rect.width - PAD * 2).coerceAtLeast(1)
        host.drawUiString(graphics, "\u7c92\u5b50\u53d1\u5149", x, rect.y + 7, 0xFFD7D7D7.toInt(), false)
        val status = ParticleGlowPipeline.backendStatus()
        // Joins the backend name, an Iris marker whose text changes when a shader pack is active,
        // and any fallback reason, separated by middle dots.
        val backend = buildString {
            append(status.backend)
            if (status.irisLoaded) append(if (status.shaderPackActive) " \u00b7 Iris \u5149\u5f71" else " \u00b7 Iris")
            status.fallbackReason?.let { append(" \u00b7 \u964d\u7ea7: ").append(it) }
        }
        host.drawUiString(graphics, host.fitText(backend, width), x, rect.y + 20, 0xFFA8A8A8.toInt(), false)

        var y = rect.y + 34
        y = host.inlineActionRow(
            graphics,
            x,
            y,
            width,
            mouseX,
            mouseY,
            listOf(
                "\u2039 \u8fd4\u56de\u8be6\u60c5" to ::close,
                "\u91cd\u7f6e" to ::resetDefaults,
                "\u7ee7\u627f" to ::inheritDefaults,
            ),
        )
        // Two mutually exclusive choices; choice() marks whichever matches value.enabled().
        y = host.inlineActionRow(
            graphics,
            x,
            y,
            width,
            mouseX,
            mouseY,
            listOf(
                choice("\u542f\u7528", value.enabled()) to { setEnabled(true) },
                choice("\u5173\u95ed", !value.enabled()) to { setEnabled(false) },
            ),
        )
        // renderTabs returns no height, so the code below steps y by a fixed 26 pixels.
        host.renderTabs(graphics, x, y, width, listOf("\u81ea\u53d1\u5149", "Bloom", "\u52a8\u6001\u5149"), section.ordinal, mouseX, mouseY) {
            section = Section.entries[it]
        }
        y += 26
        // Only one section is drawn per frame, so only its sliders can be clicked.
        when (section) {
            Section.EMISSIVE -> renderEmissive(graphics, x, y, width, mouseX, mouseY)
            Section.BLOOM -> renderBloom(graphics, x, y, width, mouseX, mouseY)
            Section.SCREEN_LIGHT -> renderScreenLight(graphics, x, y, width, mouseX, mouseY)
        }
        // The footer shows the first 8 characters of the window UUID, placed from the panel bottom
        // instead of the flowing y.
        windowId?.let { id ->
            host.drawUiString(graphics, host.fitText("\u7a97\u53e3 ${id.toString().take(8)}", width), x, rect.bottom - 13, 0xFFA8A8A8.toInt(), false)
        }
    }

    /**
     * Each callback reads value.emissive() again when it fires instead of using the captured
     * emissive, because slider closures stay live across drag events and an older snapshot would
     * undo changes made since this frame.
     */
    private fun renderEmissive(graphics: GuiGraphics, x: Int, top: Int, width: Int, mouseX: Int, mouseY: Int) {
        var y = top
        val emissive = value.emissive()
        label(graphics, "\u57fa\u7840", x, y); y += LABEL_STEP
        y = host.inlineActionRow(graphics, x, y, width, mouseX, mouseY, listOf(
            choice("\u6ee1\u4eae", emissive.forceFullbright()) to {
                val now = value.emissive()
                updateEmissive(Emissive(true, now.blendMode(), now.colorMode(), now.color(), now.intensity(), now.alphaAffectsGlow(), now.curve()))
            },
            choice("\u73af\u5883\u5149", !emissive.forceFullbright()) to {
                val now = value.emissive()
                updateEmissive(Emissive(false, now.blendMode(), now.colorMode(), now.color(), now.intensity(), now.alphaAffectsGlow(), now.curve()))
            },
        ))
        // One button per blend mode entry, labelled through blendLabel.
        y = host.inlineActionRow(graphics, x, y, width, mouseX, mouseY, ParticleGlowOverride.AnimationPlaybackBlendMode.entries.map { mode ->
            choice(blendLabel(mode), emissive.blendMode() == mode) to {
                val now = value.emissive()
                updateEmissive(Emissive(now.forceFullbright(), mode, now.colorMode(), now.color(), now.intensity(), now.alphaAffectsGlow(), now.curve()))
            }
        })
        y = host.inlineActionRow(graphics, x, y, width, mouseX, mouseY, listOf(
            choice("\u7c92\u5b50\u989c\u8272", emissive.colorMode() == ParticleGlowOverride.ColorMode.PARTICLE) to {
                val now = value.emissive()
                updateEmissive(Emissive(now.forceFullbright(), now.blendMode(), ParticleGlowOverride.ColorMode.PARTICLE, now.color(), now.intensity(), now.alphaAffectsGlow(), now.curve()))
            },
            choice("\u81ea\u5b9a\u4e49\u8272", emissive.colorMode() == ParticleGlowOverride.ColorMode.CUSTOM) to {
                val now = value.emissive()
                updateEmissive(Emissive(now.forceFullbright(), now.blendMode(), ParticleGlowOverride.ColorMode.CUSTOM, now.color(), now.intensity(), now.alphaAffectsGlow(), now.curve()))
            },
        ))
        y = host.inlineActionRow(graphics, x, y, width, mouseX, mouseY, listOf(
            choice("Alpha \u5f71\u54cd\u8f89\u5149", emissive.alphaAffectsGlow()) to {
                val now = value.emissive()
                updateEmissive(Emissive(now.forceFullbright(), now.blendMode(), now.colorMode(), now.color(), now.intensity(), true, now.curve()))
            },
            choice("\u5ffd\u7565 Alpha", !emissive.alphaAffectsGlow()) to {
                val now = value.emissive()
                updateEmissive(Emissive(now.forceFullbright(), now.blendMode(), now.colorMode(), now.color(), now.intensity(), false, now.curve()))
            },
        ))
        // Intensity runs from 0 to 16; values outside that range are clamped only for display, and
        // dragging can only produce values inside it.
        y = slider(graphics, x, y + 2, width, "\u53d1\u5149\u5f3a\u5ea6", emissive.intensity(), 0f, 16f) {
            val now = value.emissive()
            updateEmissive(Emissive(now.forceFullbright(), now.blendMode(), now.colorMode(), now.color(), it, now.alphaAffectsGlow(), now.curve()))
        }
        // The picker appears only in CUSTOM mode; choosing PARTICLE keeps the stored color, so
        // switching back restores it.
        if (emissive.colorMode() == ParticleGlowOverride.ColorMode.CUSTOM) {
            y = colorPicker(graphics, x, y + 2, width, emissive.color()) {
                val now = value.emissive()
                updateEmissive(Emissive(now.forceFullbright(), now.blendMode(), now.colorMode(), it, now.intensity(), now.alphaAffectsGlow(), now.curve()))
            }
        }
        // The last row's returned height is unused, and its label shows the current number of
        // curve keys.
        host.inlineActionRow(
            graphics,
            x,
            y + 4,
            width,
            mouseX,
            mouseY,
            listOf("\u5728\u66f2\u7ebf\u533a\u7f16\u8f91 \u00b7 ${value.emissive().curve().keys().size} \u4e2a\u5173\u952e\u70b9" to {
                host.openParticleGlowCurve(AnimationEditorParticleGlowCurveChannel.EMISSIVE)
            }),
        )
    }

    /**
     * Same pattern as emissive: callbacks rebuild Bloom from the live value and change exactly one
     * field.
     */
    private fun renderBloom(graphics: GuiGraphics, x: Int, top: Int, width: Int, mouseX: Int, mouseY: Int) {
        var y = top
        val bloom = value.bloom()
        label(graphics, "Bloom \u6269\u6563", x, y); y += LABEL_STEP
        y = host.inlineActionRow(graphics, x, y, width, mouseX, mouseY, listOf(
            choice("\u542f\u7528", bloom.enabled()) to {
                val now = value.bloom()
                updateBloom(Bloom(true, now.profile(), now.strength(), now.curve()))
            },
            choice("\u5173\u95ed", !bloom.enabled()) to {
                val now = value.bloom()
                updateBloom(Bloom(false, now.profile(), now.strength(), now.curve()))
            },
        ))
        y = host.inlineActionRow(graphics, x, y, width, mouseX, mouseY, ParticleGlowOverride.BloomProfile.entries.map { profile ->
            choice(profileLabel(profile), bloom.profile() == profile) to {
                val now = value.bloom()
                updateBloom(Bloom(now.enabled(), profile, now.strength(), now.curve()))
            }
        })
        y = slider(graphics, x, y + 4, width, "Bloom \u5f3a\u5ea6", bloom.strength(), 0f, 16f) {
            val now = value.bloom()
            updateBloom(Bloom(now.enabled(), now.profile(), it, now.curve()))
        }
        host.inlineActionRow(
            graphics,
            x,
            y + 6,
            width,
            mouseX,
            mouseY,
            listOf("\u5728\u66f2\u7ebf\u533a\u7f16\u8f91 \u00b7 ${value.bloom().curve().keys().size} \u4e2a\u5173\u952e\u70b9" to {
                host.openParticleGlowCurve(AnimationEditorParticleGlowCurveChannel.BLOOM)
            }),
        )
    }

    /**
     * Screen light has two sliders and an optional picker; its color mode chooses between EMISSIVE
     * and CUSTOM.
     */
    private fun renderScreenLight(graphics: GuiGraphics, x: Int, top: Int, width: Int, mouseX: Int, mouseY: Int) {
        var y = top
        val light = value.screenLight()
        label(graphics, "\u5c4f\u5e55\u7a7a\u95f4\u52a8\u6001\u5149", x, y); y += LABEL_STEP
        y = host.inlineActionRow(graphics, x, y, width, mouseX, mouseY, listOf(
            choice("\u542f\u7528", light.enabled()) to {
                val now = value.screenLight()
                updateLight(ScreenLight(true, now.colorMode(), now.color(), now.intensity(), now.radius(), now.falloff(), now.localOffset(), now.curve()))
            },
            choice("\u5173\u95ed", !light.enabled()) to {
                val now = value.screenLight()
                updateLight(ScreenLight(false, now.colorMode(), now.color(), now.intensity(), now.radius(), now.falloff(), now.localOffset(), now.curve()))
            },
        ))
        y = host.inlineActionRow(graphics, x, y, width, mouseX, mouseY, listOf(
            choice("\u7ee7\u627f\u53d1\u5149\u8272", light.colorMode() == ParticleGlowOverride.ColorMode.EMISSIVE) to {
                val now = value.screenLight()
                updateLight(ScreenLight(now.enabled(), ParticleGlowOverride.ColorMode.EMISSIVE, now.color(), now.intensity(), now.radius(), now.falloff(), now.localOffset(), now.curve()))
            },
            choice("\u81ea\u5b9a\u4e49\u8272", light.colorMode() == ParticleGlowOverride.ColorMode.CUSTOM) to {
                val now = value.screenLight()
                updateLight(ScreenLight(now.enabled(), ParticleGlowOverride.ColorMode.CUSTOM, now.color(), now.intensity(), now.radius(), now.falloff(), now.localOffset(), now.curve()))
            },
        ))
        y = host.inlineActionRow(graphics, x, y, width, mouseX, mouseY, ParticleGlowOverride.Falloff.entries.map { falloff ->
            choice(if (falloff == ParticleGlowOverride.Falloff.SMOOTHSTEP) "\u5e73\u6ed1" else "\u7ebf\u6027", light.falloff() == falloff) to {
                val now = value.screenLight()
                updateLight(ScreenLight(now.enabled(), now.colorMode(), now.color(), now.intensity(), now.radius(), falloff, now.localOffset(), now.curve()))
            }
        })
        y = slider(graphics, x, y + 2, width, "\u5149\u7167\u5f3a\u5ea6", light.intensity(), 0f, 16f) {
            val now = value.screenLight()
            updateLight(ScreenLight(now.enabled(), now.colorMode(), now.color(), it, now.radius(), now.falloff(), now.localOffset(), now.curve()))
        }
        // No extra gap here, because the previous slider's return value already includes spacing.
        y = slider(graphics, x, y, width, "\u4f5c\u7528\u534a\u5f84", light.radius(), 0f, 16f) {
            val now = value.screenLight()
            updateLight(ScreenLight(now.enabled(), now.colorMode(), now.color(), now.intensity(), it, now.falloff(), now.localOffset(), now.curve()))
        }
        if (light.colorMode() == ParticleGlowOverride.ColorMode.CUSTOM) {
            y = colorPicker(graphics, x, y + 2, width, light.color()) {
                val now = value.screenLight()
                updateLight(ScreenLight(now.enabled(), now.colorMode(), it, now.intensity(), now.radius(), now.falloff(), now.localOffset(), now.curve()))
            }
        }
        host.inlineActionRow(
            graphics,
            x,
            y + 4,
            width,
            mouseX,
            mouseY,
            listOf("\u5728\u66f2\u7ebf\u533a\u7f16\u8f91 \u00b7 ${value.screenLight().curve().keys().size} \u4e2a\u5173\u952e\u70b9" to {
                host.openParticleGlowCurve(AnimationEditorParticleGlowCurveChannel.SCREEN_LIGHT)
            }),
        )
    }

    /**
     * Draws a label with the value, a track 9 pixels tall with a fill bar and a knob, then
     * registers the track for hit testing. Example: width 200, range 0..16, current 4 gives
     * fraction 0.25, so the fill is 50 pixels and the knob sits at x + 50. A current of 20 is
     * clamped to 16, which fills the whole track.
     */
    private fun slider(graphics: GuiGraphics, x: Int, y: Int, width: Int, label: String, current: Float, min: Float, max: Float, apply: (Float) -> Unit): Int {
        val clamped = current.coerceIn(min, max)
        host.drawUiString(graphics, "$label  ${formatValue(clamped)}", x, y, 0xFFA8A8A8.toInt(), false)
        val track = Rect(x, y + 12, width, 9)
        val fraction = ((clamped - min) / (max - min)).coerceIn(0f, 1f)
        val fill = (track.width * fraction).roundToInt().coerceIn(0, track.width)
        graphics.fill(track.x, track.y + 3, track.right, track.y + 6, 0xFF3A3A3D.toInt())
        graphics.fill(track.x, track.y + 3, track.x + fill, track.y + 6, 0xFF4C8CC5.toInt())
        // The knob is held 2 pixels inside each end so its 4-pixel body never extends past the
        // track.
        val knobX = (track.x + fill).coerceIn(track.x + 2, track.right - 2)
        graphics.fill(knobX - 2, track.y, knobX + 2, track.bottom, 0xFFD7D7D7.toInt())
        sliders += SliderControl(track, min, max, apply)
        // 27 = 12 for the label line, 9 for the track and 6 of spacing.
        return y + 27
    }

    /**
     * The host widget works with packed 0xRRGGBB ints, so the color is packed going in and each
     * reported change is unpacked back into float components.
     */
    private fun colorPicker(
        graphics: GuiGraphics,
        x: Int,
        top: Int,
        width: Int,
        color: ParticleGlowOverride.Color,
        apply: (ParticleGlowOverride.Color) -> Unit,
    ): Int {
        host.drawUiString(graphics, "\u81ea\u5b9a\u4e49\u989c\u8272", x, top, 0xFFA8A8A8.toInt(), false)
        host.placeParticleGlowColor(x, top + 12, width, COLOR_PICKER_H, packRgb(color)) {
            apply(unpackRgb(it))
        }
        // 12 for the label, the picker height, and 5 pixels of spacing.
        return top + 12 + COLOR_PICKER_H + 5
    }

    private fun setEnabled(enabled: Boolean) {
        // Keeps all three sections and only toggles the master flag; like every edit here it
        // writes format version 1.
        value = ParticleGlowOverride(1, enabled, value.emissive(), value.bloom(), value.screenLight())
        publish()
    }

    private fun resetDefaults() {
        // Explicit defaults with the override enabled, unlike inheritDefaults, which publishes
        // NONE.
        value = ParticleGlowOverride(1, true, Emissive.DEFAULT, Bloom.DEFAULT, ScreenLight.DEFAULT)
        publish()
    }

    private fun inheritDefaults() {
        value = ParticleGlowOverride.NONE
        publish()
    }

    private fun updateEmissive(next: Emissive) {
        // The update methods rebuild the whole override around one new section and publish
        // immediately.
        value = ParticleGlowOverride(1, value.enabled(), next, value.bloom(), value.screenLight())
        publish()
    }

    private fun updateBloom(next: Bloom) {
        value = ParticleGlowOverride(1, value.enabled(), value.emissive(), next, value.screenLight())
        publish()
    }

    private fun updateLight(next: ScreenLight) {
        value = ParticleGlowOverride(1, value.enabled(), value.emissive(), value.bloom(), next)
        publish()
    }

    /**
     * Publishes the full JSON on every change, including each drag step, and the surrounding undo
     * transaction groups those steps into one.
     */
    private fun publish() {
        host.publishParticleGlow(value.toJson())
    }

    private fun beginDragTransaction() {
        // Keeps begin idempotent, so repeated clicks without a release never stack host
        // transactions.
        if (undoTransactionOpen) return
        undoTransactionOpen = true
        host.beginParticleGlowUndoTransaction()
    }

    private fun finishDrag() {
        // Clears the drag first so sync works again, then ends the host transaction only if this
        // panel began one.
        activeSlider = null
        if (undoTransactionOpen) {
            undoTransactionOpen = false
            host.endParticleGlowUndoTransaction()
        }
    }

    private fun applySlider(slider: SliderControl, mouseX: Double) {
        // Maps the mouse x across the track; width is forced to at least 1 to avoid dividing by
        // zero. Example: track x 8, width 200, mouse at 108 gives fraction 0.5, so a 0..16 slider
        // applies 8. A mouse left of the track clamps to 0 and applies min.
        val fraction = ((mouseX - slider.rect.x) / slider.rect.width.coerceAtLeast(1)).coerceIn(0.0, 1.0).toFloat()
        slider.apply(slider.min + (slider.max - slider.min) * fraction)
    }

    private fun label(graphics: GuiGraphics, text: String, x: Int, y: Int) {
        host.drawUiString(graphics, text, x, y, 0xFFA8A8A8.toInt(), false)
    }

    /**
     * Selected options get a bullet prefix, which is the only selection cue in these rows.
     */
    private fun choice(label: String, selected: Boolean) = (if (selected) "\u25CF $label" else label)

    /**
     * Rounds to two decimals: 3.14159 becomes 314 and then 3.14, while 2 prints as 2.0.
     */
    private fun formatValue(value: Float): String = (value * 100f).roundToInt().let { it / 100f }.toString()

    /**
     * The exhaustive when means a new blend mode entry will not compile until it gets a label
     * here.
     */
    private fun blendLabel(mode: ParticleGlowOverride.AnimationPlaybackBlendMode): String = when (mode) {
        ParticleGlowOverride.AnimationPlaybackBlendMode.INHERIT -> "\u7ee7\u627f"
        ParticleGlowOverride.AnimationPlaybackBlendMode.ADDITIVE -> "\u52a0\u6cd5"
        ParticleGlowOverride.AnimationPlaybackBlendMode.ALPHA -> "\u900f\u660e"
    }

    private fun profileLabel(profile: ParticleGlowOverride.BloomProfile): String = when (profile) {
        ParticleGlowOverride.BloomProfile.TIGHT -> "\u7d27\u51d1"
        ParticleGlowOverride.BloomProfile.SOFT -> "\u67d4\u548c"
        ParticleGlowOverride.BloomProfile.WIDE -> "\u5bbd\u5e7f"
    }

    /**
     * Each component is clamped to 0..1 and scaled to 0..255, so 0.5 becomes 127.5 and rounds to
     * 128; the result holds no alpha byte.
     */
    internal fun packRgb(color: ParticleGlowOverride.Color): Int {
        val r = (color.red().coerceIn(0f, 1f) * 255f).roundToInt()
        val g = (color.green().coerceIn(0f, 1f) * 255f).roundToInt()
        val b = (color.blue().coerceIn(0f, 1f) * 255f).roundToInt()
        return (r shl 16) or (g shl 8) or b
    }

    /**
     * Bits above the low 24 are ignored; 128 maps back to about 0.502, so a pack and unpack round
     * trip can move a component slightly.
     */
    internal fun unpackRgb(rgb: Int): ParticleGlowOverride.Color = ParticleGlowOverride.Color(
        ((rgb shr 16) and 0xFF) / 255f,
        ((rgb shr 8) and 0xFF) / 255f,
        (rgb and 0xFF) / 255f,
    )

    /**
     * Layout metrics in pixels: panel padding, section label height and color picker height.
     */
    private companion object {
        const val PAD = 8
        const val LABEL_STEP = 13
        const val COLOR_PICKER_H = 20
    }
}
