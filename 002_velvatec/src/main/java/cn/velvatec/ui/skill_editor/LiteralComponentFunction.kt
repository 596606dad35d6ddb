/*
 * Singleton function object turning any string into a literal, untranslated chat Component.
 */
package cn.velvatec.ui.skill_editor

import net.minecraft.network.chat.Component
import net.minecraft.network.chat.MutableComponent

private object LiteralComponentFunction : (String) -> MutableComponent {
    override fun invoke(value: String): MutableComponent {
        return Component.literal(value)
    }
}
