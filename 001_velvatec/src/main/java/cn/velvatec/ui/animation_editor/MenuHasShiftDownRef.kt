/*
 * Exposes the static Screen.hasShiftDown as one shared no-argument function with no receiver,
 * returning whether shift is currently held.
 */
package cn.velvatec.ui.animation_editor

import kotlin.jvm.internal.FunctionReferenceImpl

import net.minecraft.client.gui.screens.Screen

private object MenuHasShiftDownRef : FunctionReferenceImpl(
    0, Screen::class.java, "hasShiftDown", "hasShiftDown()Z", 0
), Function0<Any?> {
    override fun invoke(): Boolean {
        return Screen.hasShiftDown()
    }
}
