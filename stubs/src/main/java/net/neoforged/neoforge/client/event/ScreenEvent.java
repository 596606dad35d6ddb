// Stand-in for NeoForge (the host, not served here): ScreenEvent.
package net.neoforged.neoforge.client.event;

public abstract class ScreenEvent extends net.neoforged.bus.api.Event {
    public static abstract class Init extends net.neoforged.neoforge.client.event.ScreenEvent {
    }
    public static abstract class Render extends net.neoforged.neoforge.client.event.ScreenEvent {
    }
    public static abstract class Closing extends net.neoforged.neoforge.client.event.ScreenEvent {
    }
    public static abstract class MouseButtonPressed extends net.neoforged.neoforge.client.event.ScreenEvent {
    }
    public static abstract class MouseButtonReleased extends net.neoforged.neoforge.client.event.ScreenEvent {
    }
    public static abstract class MouseDragged extends net.neoforged.neoforge.client.event.ScreenEvent {
    }
    public static abstract class MouseScrolled extends net.neoforged.neoforge.client.event.ScreenEvent {
    }
    public static abstract class KeyPressed extends net.neoforged.neoforge.client.event.ScreenEvent {
    }
    public static abstract class KeyReleased extends net.neoforged.neoforge.client.event.ScreenEvent {
    }
    public static abstract class CharacterTyped extends net.neoforged.neoforge.client.event.ScreenEvent {
    }
}
