/*
 * Packages openSelectedParticleGlowEditor of a bound AnimationEditorScreen as a zero-argument
 * function; invoke casts the stored receiver to the screen and calls it.
 */
package cn.velvatec.ui.animation_editor

import kotlin.jvm.internal.FunctionReferenceImpl

private class InspectorOpenSelectedParticleGlowEditorRef(
    receiver: Any?
) : FunctionReferenceImpl(0, receiver, AnimationEditorScreen::class.java, "openSelectedParticleGlowEditor", "openSelectedParticleGlowEditor()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (this.receiver as AnimationEditorScreen).openSelectedParticleGlowEditor()
    }
}
