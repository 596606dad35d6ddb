package cn.velvatec.ui.blueprint

import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField

/** Text inputs of the authoring sidebars. */
object TextInputStyling {
    /** A single-line field; the caller sets its id, classes, text and responder. */
    fun field(): TextField = TextField()
}
