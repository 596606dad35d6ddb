/*
 * Wraps Component.literal as a function object that turns a plain string into a mutable component.
 */
package cn.velvatec.ui.skill_editor

import net.minecraft.network.chat.Component
import net.minecraft.network.chat.MutableComponent

private object SkillAssetViewLiteralFunction : (String) -> MutableComponent {
    override fun invoke(text: String): MutableComponent = Component.literal(text)
}
