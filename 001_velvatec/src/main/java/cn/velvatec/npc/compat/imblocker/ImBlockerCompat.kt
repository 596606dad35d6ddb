/*
 * Forwards focus of editable text fields and areas to IMBlocker's preferred-state flag through
 * reflection. refresh checks an element and passes it to a shared FocusOwner, whose callback calls
 * the reflected method, and clear resets that owner. The reflective lookup runs once, on the first
 * state change, and yields null if the mod is absent or the lookup fails, so every later update
 * does nothing.
 */
package cn.velvatec.npc.compat.imblocker

import cn.velvatec.npc.DbeNpc
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextArea
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField
import java.lang.reflect.Method
import net.neoforged.fml.ModList

object ImBlockerCompat {
    private data class PreferredStateSetter(
        val container: Any,
        val method: Method
    )

    private val setter by lazy {
        if (!ModList.get().isLoaded("imblocker")) return@lazy null
        runCatching {
            val containerType = Class.forName("io.github.reserveword.imblocker.common.gui.FocusContainer")
            PreferredStateSetter(
                container = containerType.getField("MINECRAFT").get(null),
                method = containerType.getMethod("setPreferredState", Boolean::class.javaPrimitiveType)
            )
        }.onFailure {
            DbeNpc.LOGGER.warn("IMBlocker compatibility bridge is unavailable.", it)
        }.getOrNull()
    }

    private val focusedText = FocusOwner<UIElement> { setPreferredState(it) }

    @JvmStatic
    fun refresh(element: UIElement) {
        // Elements other than TextField or TextArea return at once and leave the current owner
        // unchanged.
        val editable = when (element) {
            is TextField -> element.isEditable
            is TextArea -> element.isEditable
            else -> return
        }

        if (element.isFocused && element.isVisible && element.isActive && editable) {
            focusedText.focus(element)
        } else {
            // Blur only acts when this element is the current owner, so one field losing focus
            // cannot cancel another field's focus.
            focusedText.blur(element)
        }
    }

    @JvmStatic
    fun clear() {
        focusedText.clear()
    }

    private fun setPreferredState(preferred: Boolean) {
        val target = setter ?: return
        runCatching {
            target.method.invoke(target.container, preferred)
        }.onFailure {
            DbeNpc.LOGGER.warn("Failed to update IMBlocker preferred state.", it)
        }
    }
}
