/*
 * A function object that returns true only for Dialog instances.
 */
package cn.velvatec.ui.animation_editor.uitest

import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog

internal object DialogFilter : (Any?) -> Boolean {
    override fun invoke(value: Any?): Boolean = value is Dialog
}
