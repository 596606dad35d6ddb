/*
 * Static helpers over the NPC basic-editor payload. copy builds a new payload that takes the
 * editable fields from its arguments and carries everything else over from the current one.
 * syncKey flattens the synced fields into one string, so callers can compare two keys to tell
 * whether anything changed.
 */
package cn.velvatec.tools.editor.workspace.npc.editor;

import cn.velvatec.npc.network.editor.basic.S2COpenNpcBasicEditorPayload;

import java.util.List;

public final class NpcWorkspaceSettingsService {
    private NpcWorkspaceSettingsService() {
    }

    /**
     * current must be non-null; the entity id, attack distance, faction list, available state
     * trees and options, models and animation graph fields are taken from it unchanged.
     */
    public static S2COpenNpcBasicEditorPayload copy(
            S2COpenNpcBasicEditorPayload current,
            String name,
            float health,
            float visionFov,
            float visionRange,
            float speed,
            float collisionWidth,
            float collisionHeight,
            float attackDamage,
            int attackInterval,
            float attackRange,
            String factionId,
            List<String> stateTreeBindings,
            String currentModelIndex
    ) {
        return new S2COpenNpcBasicEditorPayload(
                current.getEntityId(), name, health, visionFov, visionRange, speed,
                collisionWidth, collisionHeight, attackDamage, attackInterval, attackRange,
                current.getAttackDistance(), factionId, current.getFactions(), stateTreeBindings,
                current.getAvailableStateTrees(), current.getAvailableStateTreeOptions(),
                currentModelIndex, current.getModels(), current.getCurrentAnimationGraphBlueprintName(),
                current.getCurrentAnimationGraphId()
        );
    }

    /**
     * Payloads whose listed fields print the same give equal keys, e.g. name Bob with health 20.0
     * starts "Bob|h=20.0|s=". The entity id and option lists are not part of the key, and null
     * settings give an empty string.
     */
    public static String syncKey(S2COpenNpcBasicEditorPayload settings) {
        if (settings == null) {
            return "";
        }
        return settings.getName()
                + "|h=" + settings.getHealth()
                + "|s=" + settings.getSpeed()
                + "|cw=" + settings.getCollisionWidth()
                + "|ch=" + settings.getCollisionHeight()
                + "|d=" + settings.getAttackDamage()
                + "|r=" + settings.getAttackRange()
                + "|spacing=" + settings.getAttackDistance()
                + "|fov=" + settings.getVisionFov()
                + "|vr=" + settings.getVisionRange()
                + "|i=" + settings.getAttackInterval()
                + "|fac=" + settings.getFactionId()
                + "|model=" + settings.getCurrentModelIndex()
                + "|trees=" + settings.getStateTreeBindings();
    }
}
