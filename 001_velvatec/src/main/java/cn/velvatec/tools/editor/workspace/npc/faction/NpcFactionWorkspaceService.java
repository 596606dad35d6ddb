/*
 * Client-side faction editing for the NPC workspace. select and applySnapshot return copies of the
 * basic-editor payload with a new faction id or faction list and every other field unchanged.
 * create, rename, delete and cyclePlayerRelation send requests to the server, each tagged with a
 * fresh id from NpcFactionRequestIds. They do not change the local settings; a faction library
 * snapshot from the server is merged in through applySnapshot.
 */
package cn.velvatec.tools.editor.workspace.npc.faction;

import cn.velvatec.npc.network.editor.basic.NpcFactionOptionPayload;
import cn.velvatec.npc.network.editor.basic.S2COpenNpcBasicEditorPayload;
import cn.velvatec.npc.network.editor.faction.C2SCreateFactionPayload;
import cn.velvatec.npc.network.editor.faction.C2SDeleteFactionPayload;
import cn.velvatec.npc.network.editor.faction.C2SRenameFactionPayload;
import cn.velvatec.npc.network.editor.faction.C2SSetFactionRelationPayload;
import cn.velvatec.npc.network.editor.faction.NpcFactionRequestIds;
import cn.velvatec.npc.network.editor.faction.S2CSyncFactionLibraryPayload;
import cn.velvatec.tools.editor.DbeUiI18n;

import java.util.List;

import net.neoforged.neoforge.network.PacketDistributor;

public final class NpcFactionWorkspaceService {
    private NpcFactionWorkspaceService() {
    }

    public static S2COpenNpcBasicEditorPayload select(S2COpenNpcBasicEditorPayload settings, String factionId) {
        return copy(settings, factionId, settings.getFactions());
    }

    /**
     * Finds the display name by exact id match; an unknown id is returned as is, and null input
     * gives an empty string.
     */
    public static String factionName(S2COpenNpcBasicEditorPayload settings, String factionId) {
        if (settings == null || factionId == null) {
            return "";
        }
        for (NpcFactionOptionPayload faction : settings.getFactions()) {
            if (faction.getId().equals(factionId)) {
                return faction.getDisplayName();
            }
        }
        return factionId;
    }

    public static S2COpenNpcBasicEditorPayload applySnapshot(
            S2COpenNpcBasicEditorPayload settings,
            S2CSyncFactionLibraryPayload payload
    ) {
        // A null or blank current faction in the snapshot keeps the settings' own faction id,
        // while the faction list is always replaced by the snapshot's.
        String factionId = payload.getCurrentFactionId() == null || payload.getCurrentFactionId().isBlank()
                ? settings.getFactionId()
                : payload.getCurrentFactionId();
        return copy(settings, factionId, payload.getFactions());
    }

    public static void create(int entityId, String draftName) {
        // A blank draft falls back to the localized default name; otherwise the trimmed draft is
        // used.
        String name = draftName == null || draftName.isBlank()
                ? DbeUiI18n.text("screen.dbe_npc.workspace.faction.default_name")
                : draftName.trim();
        // The id is the lowercased name with each run of characters outside a-z, 0-9, underscore
        // and hyphen replaced by one underscore, e.g. "Red Guard!" becomes "red_guard_".
        String id = name.toLowerCase().replaceAll("[^a-z0-9_\\-]+", "_");
        if (id.isBlank()) {
            id = "new_faction";
        }
        PacketDistributor.sendToServer(new C2SCreateFactionPayload(entityId, id, name, NpcFactionRequestIds.INSTANCE.next()));
    }

    public static boolean rename(int entityId, String selectedId, String draftName) {
        if (selectedId == null || selectedId.isBlank()) {
            return false;
        }
        // A blank draft renames the faction to its own id.
        String name = draftName == null || draftName.isBlank() ? selectedId : draftName.trim();
        PacketDistributor.sendToServer(new C2SRenameFactionPayload(entityId, selectedId, name, NpcFactionRequestIds.INSTANCE.next()));
        return true;
    }

    public static boolean delete(int entityId, S2COpenNpcBasicEditorPayload settings, String selectedId) {
        if (selectedId == null || selectedId.isBlank()) {
            return false;
        }
        // The replacement is the first other faction in list order; if the list holds no other
        // faction, the NPC's current faction id is sent.
        String replacement = settings.getFactions().stream()
                .map(NpcFactionOptionPayload::getId)
                .filter(id -> !id.equals(selectedId))
                .findFirst()
                .orElse(settings.getFactionId());
        PacketDistributor.sendToServer(new C2SDeleteFactionPayload(entityId, selectedId, replacement, NpcFactionRequestIds.INSTANCE.next()));
        return true;
    }

    public static boolean cyclePlayerRelation(int entityId, S2COpenNpcBasicEditorPayload settings, String selectedId) {
        if (selectedId == null || selectedId.isBlank()) {
            return false;
        }
        // Relation cycles FRIENDLY to NEUTRAL to HOSTILE to FRIENDLY, and any other stored value
        // moves to FRIENDLY; if the selected id is not in the list, NEUTRAL is sent.
        String next = "NEUTRAL";
        for (NpcFactionOptionPayload faction : settings.getFactions()) {
            if (!faction.getId().equals(selectedId)) {
                continue;
            }
            next = switch (faction.getDefaultPlayerRelation()) {
                case "FRIENDLY" -> "NEUTRAL";
                case "NEUTRAL" -> "HOSTILE";
                default -> "FRIENDLY";
            };
            break;
        }
        PacketDistributor.sendToServer(new C2SSetFactionRelationPayload(
                entityId,
                selectedId,
                "player",
                "",
                next,
                NpcFactionRequestIds.INSTANCE.next()
        ));
        return true;
    }

    /**
     * Rebuilds the payload field by field in constructor order, replacing only the faction id and
     * the faction list.
     */
    private static S2COpenNpcBasicEditorPayload copy(
            S2COpenNpcBasicEditorPayload settings,
            String factionId,
            List<NpcFactionOptionPayload> factions
    ) {
        return new S2COpenNpcBasicEditorPayload(
                settings.getEntityId(),
                settings.getName(),
                settings.getHealth(),
                settings.getVisionFov(),
                settings.getVisionRange(),
                settings.getSpeed(),
                settings.getCollisionWidth(),
                settings.getCollisionHeight(),
                settings.getAttackDamage(),
                settings.getAttackInterval(),
                settings.getAttackRange(),
                settings.getAttackDistance(),
                factionId,
                factions,
                settings.getStateTreeBindings(),
                settings.getAvailableStateTrees(),
                settings.getAvailableStateTreeOptions(),
                settings.getCurrentModelIndex(),
                settings.getModels(),
                settings.getCurrentAnimationGraphBlueprintName(),
                settings.getCurrentAnimationGraphId()
        );
    }
}
