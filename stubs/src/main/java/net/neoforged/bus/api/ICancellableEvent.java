// Stand-in for NeoForge's event bus (the host, not served here): an event that a listener may cancel.
package net.neoforged.bus.api;

public interface ICancellableEvent {
    default void setCanceled(boolean canceled) {
        EventBus.CANCELED.put(this, canceled);
    }

    default boolean isCanceled() {
        return EventBus.CANCELED.getOrDefault(this, false);
    }
}
