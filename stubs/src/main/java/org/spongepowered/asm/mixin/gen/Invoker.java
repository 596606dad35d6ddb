// Stand-in for Mixin (SpongePowered, not served here): the @Invoker annotation, kept for the compiler only.
package org.spongepowered.asm.mixin.gen;

import java.lang.annotation.*;

@Retention(RetentionPolicy.CLASS)
public @interface Invoker {
    String value() default "";
    boolean remap() default true;
}
