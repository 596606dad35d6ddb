// Stand-in for Mixin (SpongePowered, not served here): the @Overwrite annotation, kept for the compiler only.
package org.spongepowered.asm.mixin;

import java.lang.annotation.*;

@Retention(RetentionPolicy.CLASS)
public @interface Overwrite {
    boolean remap() default true;
}
