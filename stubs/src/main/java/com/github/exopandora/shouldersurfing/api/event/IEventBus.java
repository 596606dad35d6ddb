// Stand-in for the Shoulder Surfing Reloaded API (com.github.exopandora.shouldersurfing, not served here): the bus plugins register their event handlers on, by priority (higher first).
package com.github.exopandora.shouldersurfing.api.event;

public interface IEventBus {
    void register(int priority, Object handler);
}
