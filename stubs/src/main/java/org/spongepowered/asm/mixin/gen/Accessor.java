// Stand-in for Mixin (SpongePowered, not served here): the @Accessor annotation, kept for the compiler only.
package org.spongepowered.asm.mixin.gen;

import java.lang.annotation.*;

@Retention(RetentionPolicy.CLASS)
public @interface Accessor {
    String value() default "";
    boolean remap() default true;
}
