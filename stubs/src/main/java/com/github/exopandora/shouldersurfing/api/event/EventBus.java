// Stand-in for the Shoulder Surfing Reloaded API (com.github.exopandora.shouldersurfing, not served here): a bus that keeps handlers by priority and hands them out in order for an event type.
package com.github.exopandora.shouldersurfing.api.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class EventBus implements IEventBus {
    private record Entry(int priority, Object handler) {
    }

    private final List<Entry> entries = new ArrayList<>();

    @Override
    public void register(int priority, Object handler) {
        entries.add(new Entry(priority, handler));
        entries.sort(Comparator.comparingInt(Entry::priority).reversed());
    }

    /** The handlers of the given type, highest priority first. */
    public <T> List<T> handlers(Class<T> type) {
        List<T> result = new ArrayList<>();
        for (Entry entry : entries) {
            if (type.isInstance(entry.handler())) {
                result.add(type.cast(entry.handler()));
            }
        }
        return result;
    }
}
