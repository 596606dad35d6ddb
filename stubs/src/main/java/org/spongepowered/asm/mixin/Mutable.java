// Stand-in for Mixin (SpongePowered, not served here): the @Mutable annotation, kept for the compiler only.
package org.spongepowered.asm.mixin;

import java.lang.annotation.*;

@Retention(RetentionPolicy.CLASS)
public @interface Mutable {
}
