// Stand-in for Mixin (SpongePowered, not served here): the @ModifyVariable annotation, kept for the compiler only.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.*;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface ModifyVariable {
    String[] method() default {};
    At at();
    Slice slice() default @Slice;
    boolean print() default false;
    int ordinal() default -1;
    int index() default -1;
    String[] name() default {};
    boolean argsOnly() default false;
    boolean remap() default true;
    int require() default -1;
    int expect() default 1;
    int allow() default -1;
}
