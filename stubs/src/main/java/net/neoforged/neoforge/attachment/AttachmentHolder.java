// Stand-in for NeoForge (the host, not served here): keeps data attachments in a map.
package net.neoforged.neoforge.attachment;

import java.util.IdentityHashMap;
import java.util.Map;

public abstract class AttachmentHolder implements IAttachmentHolder {
    private final Map<AttachmentType<?>, Object> attachments = new IdentityHashMap<>();

    @Override public boolean hasAttachments() { return !attachments.isEmpty(); }

    @Override public boolean hasData(AttachmentType<?> type) { return attachments.containsKey(type); }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getData(AttachmentType<T> type) {
        T value = (T) attachments.get(type);
        if (value == null) {
            value = type.createDefault(this);
            attachments.put(type, value);
        }
        return value;
    }

    /**
     * A null data is stored here as it is, so a later getData replaces it with a fresh default;
     * NeoForge's holder rejects null data with an exception instead.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T setData(AttachmentType<T> type, T data) { return (T) attachments.put(type, data); }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T removeData(AttachmentType<T> type) { return (T) attachments.remove(type); }

    /**
     * The attachments that have a serializer or codec, keyed by their registered id, as NeoForge
     * writes them on save ("neoforge:attachments"); null when there are none.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public net.minecraft.nbt.CompoundTag serializeAttachments(net.minecraft.core.HolderLookup.Provider provider) {
        net.minecraft.nbt.CompoundTag tag = null;
        for (Map.Entry<AttachmentType<?>, Object> entry : attachments.entrySet()) {
            AttachmentType type = entry.getKey();
            net.minecraft.resources.ResourceLocation id = net.neoforged.neoforge.registries.NeoForgeRegistries.ATTACHMENT_TYPES.getKey(type);
            Object written = null;
            if (id == null) continue;
            if (type.serializer() != null) written = type.serializer().write(entry.getValue(), provider);
            else if (type.codec() != null && type.shouldSerialize(entry.getValue()))
                written = type.codec().encodeStart(net.minecraft.nbt.NbtOps.INSTANCE, entry.getValue()).result().orElse(null);
            if (!(written instanceof net.minecraft.nbt.Tag written_tag)) continue;
            if (tag == null) tag = new net.minecraft.nbt.CompoundTag();
            tag.put(id.toString(), written_tag);
        }
        return tag;
    }

    /** Reads back what serializeAttachments wrote; unknown ids are skipped. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void deserializeAttachments(net.minecraft.core.HolderLookup.Provider provider, net.minecraft.nbt.CompoundTag tag) {
        for (String key : tag.getAllKeys()) {
            net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.tryParse(key);
            AttachmentType type = id == null ? null : net.neoforged.neoforge.registries.NeoForgeRegistries.ATTACHMENT_TYPES.get(id);
            if (type == null) continue;
            if (type.serializer() != null) attachments.put(type, ((IAttachmentSerializer) type.serializer()).read(this, tag.get(key), provider));
            else if (type.codec() != null) type.codec().parse(net.minecraft.nbt.NbtOps.INSTANCE, tag.get(key)).result().ifPresent(value -> attachments.put(type, value));
        }
    }
}
