/*
 * Passes text-input focus to the IMBlocker mod by reflection. refresh decides whether a TextField
 * or TextArea counts as focused, editable text and feeds a FocusOwner. That owner's callback calls
 * the mod's setPreferredState(boolean) on its static MINECRAFT container. If the mod is absent or
 * the lookup fails, the callback does nothing, so callers need no mod check.
 */
package cn.velvatec.ui.compat.imblocker

import cn.velvatec.npc.DbeNpc
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextArea
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField
import java.lang.reflect.Method
import net.neoforged.fml.ModList

object ImBlockerCompat {
    @JvmStatic
    fun refresh(element: UIElement) {
        // Elements other than TextField and TextArea return early and never touch the focus owner.
        val editable = when (element) {
            is TextField -> element.isEditable
            is TextArea -> element.isEditable
            else -> return
        }
        // All four conditions must hold; losing any one blurs, and that blur is ignored unless
        // this element is the current owner.
        if (element.isFocused && element.isVisible && element.isActive && editable) {
            focusedText.focus(element)
        } else {
            focusedText.blur(element)
        }
    }

    @JvmStatic
    fun clear() {
        focusedText.clear()
    }

    private data class PreferredStateSetter(
        val container: Any,
        val method: Method,
    )

    /**
     * Resolved once on first use; a lookup failure is logged once and cached as null.
     */
    private val setter by lazy {
        if (!ModList.get().isLoaded(MOD_ID)) {
            null
        } else {
            runCatching {
                val focusContainer = Class.forName(FOCUS_CONTAINER)
                PreferredStateSetter(
                    container = focusContainer.getField("MINECRAFT").get(null),
                    method = focusContainer.getMethod(METHOD_NAME, Boolean::class.javaPrimitiveType),
                )
            }.onFailure {
                DbeNpc.LOGGER.warn("IMBlocker compatibility bridge is unavailable.", it)
            }.getOrNull()
        }
    }

    private val focusedText = FocusOwner<UIElement> { preferred ->
        val setter = setter ?: return@FocusOwner
        runCatching {
            setter.method.invoke(setter.container, preferred)
        }.onFailure {
            DbeNpc.LOGGER.warn("Failed to update IMBlocker preferred state.", it)
        }
    }

    private const val MOD_ID = "imblocker"
    private const val FOCUS_CONTAINER =
        "io.github.reserveword.imblocker.common.gui.FocusContainer"
    private const val METHOD_NAME = "setPreferredState"
}
