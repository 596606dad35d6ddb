// Stand-in for Mixin (SpongePowered, not served here): the mixin service.
package org.spongepowered.asm.service;

public interface IMixinService {
    IClassBytecodeProvider getBytecodeProvider();
}
