// Stand-in for Mixin (SpongePowered, not served here): the callback handed to an @Inject handler; it records whether the handler cancelled the call.
package org.spongepowered.asm.mixin.injection.callback;

public class CallbackInfo {
    private final String name;
    private final boolean cancellable;
    private boolean cancelled;

    public CallbackInfo(String name, boolean cancellable) {
        this.name = name;
        this.cancellable = cancellable;
    }

    public String getId() {
        return name;
    }

    public boolean isCancellable() {
        return cancellable;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        // Throws IllegalStateException; the library throws its own CancellationException.
        if (!cancellable) {
            throw new IllegalStateException("Callback " + name + " is not cancellable");
        }
        cancelled = true;
    }
}
