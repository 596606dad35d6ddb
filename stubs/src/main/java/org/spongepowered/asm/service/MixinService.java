// Stand-in for Mixin (SpongePowered, not served here): the holder of the mixin service. Here the service reads class nodes from the class path.
package org.spongepowered.asm.service;

import java.io.IOException;
import java.io.InputStream;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;

public final class MixinService {
    private static final IMixinService SERVICE = () -> MixinService::readClassNode;

    private MixinService() {
    }

    public static IMixinService getService() {
        return SERVICE;
    }

    private static ClassNode readClassNode(String name) throws ClassNotFoundException, IOException {
        String resource = name.replace('.', '/') + ".class";
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = MixinService.class.getClassLoader();
        }
        try (InputStream in = loader.getResourceAsStream(resource)) {
            if (in == null) {
                throw new ClassNotFoundException(name);
            }
            ClassNode node = new ClassNode();
            // Skips method bodies, unlike real Mixin services, whose nodes keep code.
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
            return node;
        }
    }
}
