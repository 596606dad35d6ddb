// Stand-in for NeoForge (the host, not served here): EventBusSubscriber.
package net.neoforged.fml.common;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface EventBusSubscriber {
    public enum Bus {
        GAME, MOD;
    }
}
