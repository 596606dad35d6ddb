// Stand-in for Mixin (SpongePowered, not served here): the @Slice annotation, kept for the compiler only.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.*;

@Retention(RetentionPolicy.CLASS)
public @interface Slice {
    String id() default "";
    At from() default @At("HEAD");
    At to() default @At("TAIL");
}
