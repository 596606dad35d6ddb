/*
 * Client-side tracker that sends edited NPC settings to the server only when they differ from what
 * was last sent or accepted for the same entity. It remembers one entity id and one settings key:
 * accept records state without sending, sync sends only on change, restore always sends, and reset
 * clears the memory so the next sync sends.
 */
package cn.velvatec.tools.editor.workspace.npc.editor;

import cn.velvatec.npc.network.editor.basic.S2COpenNpcBasicEditorPayload;
import cn.velvatec.npc.network.ui.C2SSyncNpcUiSettingsPayload;
import cn.velvatec.npc.network.ui.NpcEditableSettingsPayload;

import net.neoforged.neoforge.network.PacketDistributor;

public final class NpcWorkspaceSyncController {
    private int entityId = -1;
    private String settingsKey = "";

    public void reset() {
        entityId = -1;
        settingsKey = "";
    }

    public void accept(int entityId, S2COpenNpcBasicEditorPayload settings) {
        this.entityId = entityId;
        this.settingsKey = NpcWorkspaceSettingsService.syncKey(settings);
    }

    public boolean sync(String sourceKind, int entityId, S2COpenNpcBasicEditorPayload settings) {
        // Only sources of kind "entity" with a positive id are synced.
        if (settings == null || !"entity".equals(sourceKind) || entityId <= 0) {
            return false;
        }
        String nextKey = NpcWorkspaceSettingsService.syncKey(settings);
        // Unchanged settings for the same entity count as success and send no packet.
        if (this.entityId == entityId && nextKey.equals(this.settingsKey)) {
            return true;
        }
        // Settings that fail conversion or validation are not sent, and the remembered key stays
        // as it was, so a later valid sync still sends.
        NpcEditableSettingsPayload editable = editable(settings);
        if (editable == null) {
            return false;
        }
        PacketDistributor.sendToServer(new C2SSyncNpcUiSettingsPayload(entityId, editable));
        this.entityId = entityId;
        this.settingsKey = nextKey;
        return true;
    }

    public boolean restore(String sourceKind, int entityId, S2COpenNpcBasicEditorPayload settings) {
        if (settings == null || !"entity".equals(sourceKind) || entityId <= 0) {
            return false;
        }
        NpcEditableSettingsPayload editable = editable(settings);
        if (editable == null) {
            return false;
        }
        PacketDistributor.sendToServer(new C2SSyncNpcUiSettingsPayload(entityId, editable));
        accept(entityId, settings);
        return true;
    }

    /**
     * Any runtime exception from conversion or validation becomes null, which callers treat as
     * failure.
     */
    private static NpcEditableSettingsPayload editable(S2COpenNpcBasicEditorPayload settings) {
        try {
            return NpcEditableSettingsPayload.from(settings).validated();
        } catch (RuntimeException exception) {
            return null;
        }
    }
}
