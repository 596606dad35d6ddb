// Stand-in for NeoForge's mod loader (the host, not served here): loading failed.
package net.neoforged.fml;

import java.util.List;

public class ModLoadingException extends RuntimeException {
    private final List<ModLoadingIssue> issues;

    public ModLoadingException(ModLoadingIssue issue) {
        this(List.of(issue));
    }

    public ModLoadingException(List<ModLoadingIssue> issues) {
        super(issues.stream().map(ModLoadingIssue::translationKey).reduce((a, b) -> a + "\n" + b).orElse(""));
        this.issues = issues;
    }

    public List<ModLoadingIssue> getIssues() { return issues; }
}
