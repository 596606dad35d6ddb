/*
 * Binds a skills map so each label passed in is rebuilt into a component by TagInputDetailsView.
 */
package cn.velvatec.ui.skill_editor

import net.minecraft.network.chat.Component

internal class RebuildLabelReference8(private val skills: Map<String, String>) : Function1<String, Component> {
    override fun invoke(label: String): Component {
        return TagInputDetailsView.rebuildLabel(skills, label)
    }
}
