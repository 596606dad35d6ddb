// Stand-in for Mixin (SpongePowered, not served here): the @Inject annotation, kept for the compiler only.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.*;
import org.spongepowered.asm.mixin.injection.callback.LocalCapture;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface Inject {
    String[] method() default {};
    At[] at() default {};
    boolean remap() default true;
    int require() default -1;
    int expect() default 1;
    int allow() default -1;
    String id() default "";
    Slice[] slice() default {};
    boolean cancellable() default false;
    int order() default 1000;
    LocalCapture locals() default LocalCapture.NO_CAPTURE;
}
