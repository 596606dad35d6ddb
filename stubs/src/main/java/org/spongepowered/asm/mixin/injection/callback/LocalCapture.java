// Stand-in for Mixin (SpongePowered, not served here): the ways an @Inject handler may capture locals.
package org.spongepowered.asm.mixin.injection.callback;

public enum LocalCapture { NO_CAPTURE, PRINT, CAPTURE_FAILSOFT, CAPTURE_FAILHARD, CAPTURE_FAILEXCEPTION }
