/*
 * Adapts a fixed skills map into a one-argument function that rebuilds a label component through
 * TagInputDetailsView.
 */
package cn.velvatec.ui.skill_editor

import net.minecraft.network.chat.Component

internal class RebuildLabelReference7Inner(private val skills: Map<String, String>) : Function1<String, Component> {
    override fun invoke(label: String): Component {
        return TagInputDetailsView.rebuildLabel(skills, label)
    }
}
