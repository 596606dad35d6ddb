/*
 * Registers each custom blueprint node group in a fixed order in a single call, then runs the
 * category remapper last. A shared flag lets the sequence start at most once, however many times
 * or from however many threads register() is called. The flag is set before any group registers,
 * so if one of the calls throws, later calls return without retrying.
 */
package cn.velvatec.tools.blueprint.mgmc.nodes;

import cn.velvatec.action.integration.blueprint.BlueprintActionControlNodes;
import cn.velvatec.action.integration.blueprint.BlueprintActionMarkerNodes;
import cn.velvatec.action.integration.blueprint.BlueprintActionNotifyNodes;
import cn.velvatec.tools.blueprint.mgmc.nodes.camera.PlayerCameraNodes;
import cn.velvatec.tools.blueprint.mgmc.nodes.category.MgmcNodeCategoryRemapper;
import cn.velvatec.tools.blueprint.mgmc.nodes.combat.CombatReactionNodes;
import cn.velvatec.tools.blueprint.mgmc.nodes.npc.NpcDataNodes;
import cn.velvatec.tools.blueprint.mgmc.nodes.npc.NpcEntityStateNodes;
import cn.velvatec.tools.blueprint.mgmc.nodes.npc.NpcFactionNodes;
import cn.velvatec.tools.blueprint.mgmc.nodes.npc.NpcRotationNodes;
import cn.velvatec.tools.blueprint.mgmc.nodes.npc.NpcTargetNodes;
import cn.velvatec.tools.blueprint.mgmc.nodes.player.PlayerControlNodes;
import cn.velvatec.tools.blueprint.mgmc.nodes.player.PlayerGameplayTagNodes;
import cn.velvatec.tools.blueprint.mgmc.nodes.player.PlayerInputEventNodes;
import cn.velvatec.tools.blueprint.mgmc.nodes.skill.BlueprintSkillNodes;
import cn.velvatec.tools.blueprint.mgmc.nodes.state_tree.GameplayTagNodes;
import cn.velvatec.tools.blueprint.mgmc.nodes.world.WorldArrowNodes;
import cn.velvatec.tools.blueprint.mgmc.nodes.world.WorldEntityEffectNodes;

import java.util.concurrent.atomic.AtomicBoolean;

public final class MgmcBlueprintNodeBootstrap {
    /**
     * Shared by all callers. It flips from false to true once and is never reset.
     */
    private static final AtomicBoolean REGISTERED = new AtomicBoolean(false);

    private MgmcBlueprintNodeBootstrap() {
    }

    public static void register() {
        // Only the first caller gets through compareAndSet. Concurrent or later callers return at
        // once, without waiting for that first registration to finish.
        if (!REGISTERED.compareAndSet(false, true)) {
            return;
        }
        BlueprintActionNotifyNodes.register();
        BlueprintActionMarkerNodes.register();
        BlueprintActionControlNodes.register();
        NpcDataNodes.register();
        NpcEntityStateNodes.register();
        NpcTargetNodes.register();
        NpcRotationNodes.register();
        NpcFactionNodes.register();
        PlayerControlNodes.register();
        PlayerInputEventNodes.register();
        GameplayTagNodes.register();
        PlayerGameplayTagNodes.register();
        BlueprintSkillNodes.register();
        PlayerCameraNodes.register();
        CombatReactionNodes.register();
        WorldEntityEffectNodes.register();
        WorldArrowNodes.register();
        // Runs last, after every register() call above has returned.
        MgmcNodeCategoryRemapper.apply();
    }
}
