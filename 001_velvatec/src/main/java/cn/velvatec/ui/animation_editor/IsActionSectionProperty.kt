/*
 * Exposes a notify node's isActionSection flag as a read-only property reference whose get casts
 * the receiver to AnimationEditorNotifyNode.
 */
package cn.velvatec.ui.animation_editor

import kotlin.jvm.internal.PropertyReference1Impl

private object IsActionSectionProperty : PropertyReference1Impl(
    AnimationEditorNotifyNode::class.java,
    "isActionSection",
    "isActionSection()Z",
    0,
) {
    override fun get(receiver: Any?): Any? = (receiver as AnimationEditorNotifyNode).isActionSection
}
