// Stand-in for Mixin (SpongePowered, not served here): the @Pseudo annotation, kept for the compiler only.
package org.spongepowered.asm.mixin;

import java.lang.annotation.*;

@Retention(RetentionPolicy.CLASS)
@Target({ElementType.TYPE})
public @interface Pseudo {
}
