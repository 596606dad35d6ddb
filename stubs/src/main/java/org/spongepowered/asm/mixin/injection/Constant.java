// Stand-in for the Mixin library's annotations (not served here): a constant an injector targets.
// Nothing in the mod names it; MixinExtras' served annotations refer to it, so javac needs the type.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Constant {
}
