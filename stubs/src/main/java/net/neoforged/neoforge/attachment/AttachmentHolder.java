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

    @Override
    @SuppressWarnings("unchecked")
    public <T> T setData(AttachmentType<T> type, T data) { return (T) attachments.put(type, data); }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T removeData(AttachmentType<T> type) { return (T) attachments.remove(type); }
}
