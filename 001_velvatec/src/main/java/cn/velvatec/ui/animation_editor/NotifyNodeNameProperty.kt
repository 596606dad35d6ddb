/*
 * Wraps a notify node's name as a mutable property reference. get reads the name, and set casts
 * the value to String before assigning it.
 */
package cn.velvatec.ui.animation_editor

import kotlin.jvm.internal.MutablePropertyReference1Impl

private object NotifyNodeNameProperty : MutablePropertyReference1Impl(
    AnimationEditorNotifyNode::class.java,
    "name",
    "getName()Ljava/lang/String;",
    0,
) {
    override fun get(receiver: Any?): Any? = (receiver as AnimationEditorNotifyNode).name
    override fun set(receiver: Any?, value: Any?) {
        (receiver as AnimationEditorNotifyNode).name = value as String
    }
}
