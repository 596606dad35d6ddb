// Stand-in for Mixin (SpongePowered, not served here): the @Final annotation, kept for the compiler only.
package org.spongepowered.asm.mixin;

import java.lang.annotation.*;

@Retention(RetentionPolicy.CLASS)
public @interface Final {
}
