// Stand-in for NeoForge (the host, not served here): something data attachments can be put on.
package net.neoforged.neoforge.attachment;

import java.util.Optional;
import java.util.function.Supplier;

public interface IAttachmentHolder {
    boolean hasAttachments();

    boolean hasData(AttachmentType<?> type);

    /** The attachment of that type, made from its default (and kept) when there is none yet. */
    <T> T getData(AttachmentType<T> type);

    <T> T setData(AttachmentType<T> type, T data);

    <T> T removeData(AttachmentType<T> type);

    default boolean hasData(Supplier<? extends AttachmentType<?>> type) { return hasData(type.get()); }
    default <T> T getData(Supplier<AttachmentType<T>> type) { return getData(type.get()); }
    default <T> T setData(Supplier<AttachmentType<T>> type, T data) { return setData(type.get(), data); }
    default <T> T removeData(Supplier<AttachmentType<T>> type) { return removeData(type.get()); }

    default <T> Optional<T> getExistingData(AttachmentType<T> type) {
        return hasData(type) ? Optional.of(getData(type)) : Optional.empty();
    }

    default <T> Optional<T> getExistingData(Supplier<AttachmentType<T>> type) { return getExistingData(type.get()); }
    default <T> T getExistingDataOrNull(AttachmentType<T> type) { return getExistingData(type).orElse(null); }
    default <T> T getExistingDataOrNull(Supplier<AttachmentType<T>> type) { return getExistingDataOrNull(type.get()); }
}
