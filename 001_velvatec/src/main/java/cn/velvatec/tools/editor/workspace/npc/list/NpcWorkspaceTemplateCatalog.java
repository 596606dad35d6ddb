/*
 * Loads the NPC template entries of a pack from NpcTemplateCatalog together with a localized
 * status: empty when entries exist, an empty-list notice when there are none, and an error notice
 * when listing throws.
 */
package cn.velvatec.tools.editor.workspace.npc.list;

import cn.velvatec.tools.editor.DbeUiI18n;
import cn.velvatec.tools.storage.npc.NpcTemplateCatalog;

import java.util.List;

public final class NpcWorkspaceTemplateCatalog {
    private NpcWorkspaceTemplateCatalog() {
    }

    public static Result load() {
        return load("default");
    }

    public static Result load(String packId) {
        try {
            List<NpcWorkspaceTemplateEntry> entries = NpcTemplateCatalog.INSTANCE.list(packId).stream()
                    .map(entry -> new NpcWorkspaceTemplateEntry(entry.getId(), entry.getDisplayName()))
                    .toList();
            return new Result(entries, entries.isEmpty() ? DbeUiI18n.text("screen.dbe_npc.workspace.npc.empty.files") : "");
        } catch (Exception exception) {
            return new Result(List.of(), DbeUiI18n.text("screen.dbe_npc.workspace.npc.error.list_failed"));
        }
    }

    public record Result(List<NpcWorkspaceTemplateEntry> entries, String status) {
    }
}
