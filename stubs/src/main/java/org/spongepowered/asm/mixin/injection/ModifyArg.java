// Stand-in for Mixin (SpongePowered, not served here): the @ModifyArg annotation, kept for the compiler only.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.*;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface ModifyArg {
    String[] method() default {};
    At at();
    Slice slice() default @Slice;
    int index() default -1;
    boolean remap() default true;
    int require() default -1;
    int expect() default 1;
    int allow() default -1;
}
