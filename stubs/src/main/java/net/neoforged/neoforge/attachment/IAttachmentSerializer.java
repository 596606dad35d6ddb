// Stand-in for NeoForge (the host, not served here): writes an attachment to a tag and reads it back.
package net.neoforged.neoforge.attachment;

import net.minecraft.core.HolderLookup;

public interface IAttachmentSerializer<S, T> {
    T read(IAttachmentHolder holder, S tag, HolderLookup.Provider provider);

    S write(T attachment, HolderLookup.Provider provider);
}
