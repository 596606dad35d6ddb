/*
 * Builds localization keys for notify descriptors from the descriptor type, the field schema name
 * and the enum option, and resolves each key through aeText. Every key starts with notify., and an
 * option key extends its field's label key.
 */
package cn.velvatec.ui.animation_editor

import cn.velvatec.animation.playback.notify.AnimationNotifyDescriptor
import cn.velvatec.tools.common.authoring.AuthoringFieldSchema

internal object AnimationEditorNotifyI18n {

    fun descriptorName(descriptor: AnimationNotifyDescriptor): String =
        aeText("notify.type.${descriptor.type}.name")

    fun descriptorDescription(descriptor: AnimationNotifyDescriptor): String =
        aeText("notify.type.${descriptor.type}.description")

    fun category(category: String): String = aeText("notify.category.$category")

    fun fieldLabel(descriptor: AnimationNotifyDescriptor, schema: AuthoringFieldSchema): String =
        aeText("notify.type.${descriptor.type}.field.${schema.name}")

    /**
     * For type footstep, field surface and option grass, the key is
     * notify.type.footstep.field.surface.option.grass.
     */
    fun enumOption(descriptor: AnimationNotifyDescriptor, schema: AuthoringFieldSchema, option: String): String =
        aeText("notify.type.${descriptor.type}.field.${schema.name}.option.$option")
}
