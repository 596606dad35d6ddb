/*
 * Reads the type string of a ModelIndex through one shared unbound property reference; get casts
 * its argument to ModelIndex first.
 */
package cn.velvatec.ui.animation_editor

import cn.velvatec.model.ModelIndex

import kotlin.jvm.internal.PropertyReference1Impl

private object TypedModelOptionsTypeRef : PropertyReference1Impl(ModelIndex::class.java, "type", "getType()Ljava/lang/String;", 0) {
    override fun get(receiver: Any?): Any? {
        return (receiver as ModelIndex).type
    }
}
