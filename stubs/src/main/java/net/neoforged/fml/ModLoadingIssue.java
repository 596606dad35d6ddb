// Stand-in for NeoForge's mod loader (the host, not served here): a problem found while loading mods.
package net.neoforged.fml;

import java.util.List;

public record ModLoadingIssue(Severity severity, String translationKey, List<Object> translationArgs) {
    public static ModLoadingIssue error(String translationKey, Object... args) {
        return new ModLoadingIssue(Severity.ERROR, translationKey, List.of(args));
    }

    public static ModLoadingIssue warning(String translationKey, Object... args) {
        return new ModLoadingIssue(Severity.WARNING, translationKey, List.of(args));
    }

    public enum Severity { WARNING, ERROR }
}
