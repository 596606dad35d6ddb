// Stand-in for Mixin (SpongePowered, not served here): the config plugin a mixin config may name.
package org.spongepowered.asm.mixin.extensibility;

import java.util.List;
import java.util.Set;
import org.objectweb.asm.tree.ClassNode;

public interface IMixinConfigPlugin {
    void onLoad(String mixinPackage);

    String getRefMapperConfig();

    boolean shouldApplyMixin(String targetClassName, String mixinClassName);

    void acceptTargets(Set<String> myTargets, Set<String> otherTargets);

    List<String> getMixins();

    /**
     * Takes Object where the library passes an IMixinInfo.
     */
    void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, Object mixinInfo);

    void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, Object mixinInfo);
}
