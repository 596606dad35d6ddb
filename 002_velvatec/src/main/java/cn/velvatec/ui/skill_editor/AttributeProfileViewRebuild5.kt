/*
 * A singleton function that turns a string into a literal chat component.
 */
package cn.velvatec.ui.skill_editor

import net.minecraft.network.chat.Component
import net.minecraft.network.chat.MutableComponent

internal object AttributeProfileViewRebuild5 : (String) -> MutableComponent {
    override fun invoke(text: String) = Component.literal(text)
}
