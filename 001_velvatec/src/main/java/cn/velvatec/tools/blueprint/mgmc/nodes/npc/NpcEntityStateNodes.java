/*
 * Registers one pure blueprint node that reports whether an entity is moving, moving back,
 * falling, or has open space under it. register builds the definition once and attaches a single
 * value callback. The engine calls that callback with the id of the output being read, so each
 * read resolves the entity again and runs only the check for that port. The min_distance input is
 * pulled only when the above-ground output is read.
 */
package cn.velvatec.tools.blueprint.mgmc.nodes.npc;

import cn.velvatec.entity.EntityStateExtensionsKt;
import cn.velvatec.tools.blueprint.mgmc.MgmcNodeSupport;
import cn.velvatec.tools.blueprint.mgmc.nodes.DbeNodeColors;

import java.util.concurrent.atomic.AtomicBoolean;

import ltd.opens.mg.mc.core.blueprint.NodeDefinition;
import ltd.opens.mg.mc.core.blueprint.NodeHelper;

import net.minecraft.world.entity.Entity;

/** 实体移动状态节点：是否在移动、后退、坠落，以及脚下是否悬空。 */
public final class NpcEntityStateNodes {
    /**
     * Set by the first register call before NodeHelper runs; if setup then throws, the flag stays
     * set and later calls still return early.
     */
    private static final AtomicBoolean REGISTERED = new AtomicBoolean(false);
    private static final String CATEGORY = "node_category.npc.attribute.basic";

    /**
     * These ids name the ports in the definition and are also the case labels in the callback, so
     * both must change together.
     */
    private static final String ENTITY = "entity";
    private static final String MIN_DISTANCE = "min_distance";
    private static final String IS_MOVING = "is_moving";
    private static final String IS_MOVING_BACK = "is_moving_back";
    private static final String IS_FALLING = "is_falling";
    private static final String IS_ABOVE_GROUND = "is_above_ground";

    private NpcEntityStateNodes() {
    }

    public static void register() {
        // Only the first caller registers, so the node id is set up once.
        if (!REGISTERED.compareAndSet(false, true)) {
            return;
        }
        // The entity port has no default value, while min_distance falls back to 1.0 when nothing
        // is connected.
        NodeHelper.setup("dbe_npc", "entity_state", "node.npc.entity_state.name")
                .category(CATEGORY)
                .color(DbeNodeColors.NPC_ATTRIBUTE)
                .input(ENTITY, "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, -11141121)
                .input(MIN_DISTANCE, "node.npc.port.min_distance", NodeDefinition.PortType.FLOAT, -11141291, 1d)
                .output(IS_MOVING, "node.npc.port.is_moving", NodeDefinition.PortType.BOOLEAN, -7208703)
                .output(IS_MOVING_BACK, "node.npc.port.is_moving_back", NodeDefinition.PortType.BOOLEAN, -7208703)
                .output(IS_FALLING, "node.npc.port.is_falling", NodeDefinition.PortType.BOOLEAN, -7208703)
                .output(IS_ABOVE_GROUND, "node.npc.port.is_above_ground", NodeDefinition.PortType.BOOLEAN, -7208703)
                .registerValue((node, portId, ctx) -> {
                    // Every output is false when there is no entity; the checks are recomputed
                    // on each read, from the entity's movement since its last position.
                    Entity entity = MgmcNodeSupport.entityOrTrigger(node, ctx, ENTITY);
                    // This false is returned for every port id, even one the switch below would
                    // answer with null.
                    if (entity == null) {
                        return false;
                    }
                    return switch (portId) {
                        case IS_MOVING -> EntityStateExtensionsKt.moveCheck(entity);
                        case IS_MOVING_BACK -> EntityStateExtensionsKt.moveBackCheck(entity);
                        case IS_FALLING -> EntityStateExtensionsKt.isFalling(entity);
                        // True when the box moved down by min_distance collides with no block.
                        case IS_ABOVE_GROUND -> EntityStateExtensionsKt.isAboveGround(entity,
                                MgmcNodeSupport.doubleInput(node, ctx, MIN_DISTANCE));
                        // An unrecognised port id yields null here, unlike the no-entity case
                        // above, which yields false.
                        default -> null;
                    };
                });
    }
}
