// Stand-in for NeoForge's event bus (the host, not served here): delivers each posted event to the
// listeners of its type, by priority. A listener given without its type is tried with every event
// and skipped where its lambda does not take that type.
package net.neoforged.bus.api;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

public class EventBus implements IEventBus {
    static final Map<Object, Boolean> CANCELED = java.util.Collections.synchronizedMap(new WeakHashMap<>());

    private record Listener(EventPriority priority, Class<?> type, Consumer<Object> handler, Object owner) {}

    private final List<Listener> listeners = new ArrayList<>();

    @Override
    public <T extends Event> void addListener(Consumer<T> listener) {
        addListener(EventPriority.NORMAL, null, listener);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, Consumer<T> listener) {
        addListener(priority, null, listener);
    }

    @Override
    public <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener) {
        addListener(EventPriority.NORMAL, eventType, listener);
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T extends Event> void addListener(EventPriority priority, Class<T> eventType, Consumer<T> listener) {
        addListener(priority, eventType, listener, listener);
    }

    @SuppressWarnings("unchecked")
    private synchronized <T extends Event> void addListener(EventPriority priority, Class<T> eventType, Consumer<T> listener, Object owner) {
        listeners.add(new Listener(priority, eventType, (Consumer<Object>) (Consumer<?>) listener, owner));
        listeners.sort(Comparator.comparing(Listener::priority));
    }

    @Override
    public synchronized void unregister(Object target) {
        listeners.removeIf(listener -> listener.owner() == target);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void register(Object target) {
        boolean isClass = target instanceof Class<?>;
        Class<?> type = isClass ? (Class<?>) target : target.getClass();
        for (Method method : type.getDeclaredMethods()) {
            SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
            // A @SubscribeEvent method with other than one parameter is skipped silently here,
            // where NeoForge's register throws IllegalArgumentException for it.
            if (subscribe == null || method.getParameterCount() != 1) continue;
            if (isClass != Modifier.isStatic(method.getModifiers())) continue;
            method.setAccessible(true);
            Object receiver = isClass ? null : target;
            addListener(subscribe.priority(), (Class<Event>) method.getParameterTypes()[0], (Consumer<Event>) event -> {
                try {
                    method.invoke(receiver, event);
                } catch (ReflectiveOperationException e) {
                    Throwable cause = e.getCause() != null ? e.getCause() : e;
                    if (cause instanceof RuntimeException runtime) throw runtime;
                    throw new RuntimeException(cause);
                }
            }, target);
        }
    }

    @Override
    public <T extends Event> T post(T event) {
        List<Listener> snapshot;
        synchronized (this) {
            snapshot = new ArrayList<>(listeners);
        }
        // Every listener runs even after an ICancellableEvent is canceled, whereas NeoForge skips
        // listeners that do not ask to receive canceled events.
        for (Listener listener : snapshot) {
            if (listener.type() != null) {
                if (listener.type().isInstance(event)) listener.handler().accept(event);
                continue;
            }
            try {
                listener.handler().accept(event);
            } catch (ClassCastException e) {
                // The cast into the lambda's own parameter type fails in its bridge, right below this
                // frame: that listener is for another event type. A cast failing deeper is a real fault.
                StackTraceElement[] trace = e.getStackTrace();
                int depth = 0;
                while (depth < trace.length && !trace[depth].getClassName().equals(EventBus.class.getName())) depth++;
                if (depth > 1) throw e;
            }
        }
        return event;
    }
}
