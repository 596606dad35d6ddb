// Stand-in for Mixin (SpongePowered, not served here): the @At injection point annotation, kept for the compiler only.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.*;

@Retention(RetentionPolicy.CLASS)
public @interface At {
    String value();
    String id() default "";
    String target() default "";
    String[] args() default {};
    int ordinal() default -1;
    int opcode() default -1;
    int by() default 0;
    Shift shift() default Shift.NONE;
    String slice() default "";
    boolean remap() default true;

    /** Where, relative to the matched point, the injection goes. */
    enum Shift { NONE, BEFORE, AFTER, BY }
}
