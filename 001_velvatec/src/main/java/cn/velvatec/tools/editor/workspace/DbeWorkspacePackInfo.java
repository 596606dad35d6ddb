/*
 * Record of summary data for a workspace pack, with helpers that build display text. Missing name,
 * version or modules fall back to translated text.
 */
package cn.velvatec.tools.editor.workspace;

import cn.velvatec.tools.editor.DbeUiI18n;

import java.nio.file.Path;
import java.util.List;

public record DbeWorkspacePackInfo(
        String id,
        String name,
        String version,
        Path path,
        List<String> modules,
        List<DbeWorkspaceSectionInfo> boards,
        int draftCount,
        int operationCount
) {
    public String title() {
        // A null or blank name falls back to the id. For example, name null, id "p" and version
        // "1" give "p  (p, 1)".
        String displayName = name != null && !name.isBlank() ? name : id;
        String displayVersion = version != null && !version.isBlank() ? version : DbeUiI18n.text("screen.dbe_npc.workspace.pack.unknown_version");
        return displayName + "  (" + id + ", " + displayVersion + ")";
    }

    public String moduleSummary() {
        // modules must not be null. An empty list shows the translated "none" text; otherwise
        // entries are joined with the translated separator.
        return modules.isEmpty()
                ? DbeUiI18n.text("screen.dbe_npc.workspace.pack.none")
                : String.join(DbeUiI18n.text("screen.dbe_npc.workspace.pack.module_separator"), modules);
    }
}
