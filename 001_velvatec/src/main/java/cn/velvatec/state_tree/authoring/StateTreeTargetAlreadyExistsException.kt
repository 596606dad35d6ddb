package cn.velvatec.state_tree.authoring

import net.minecraft.resources.ResourceLocation

/**
 * 目标状态树 ID 已存在时抛出。
 */
class StateTreeTargetAlreadyExistsException(val targetTreeId: ResourceLocation) :
    IllegalStateException(
        "状态树已存在：" + targetTreeId,
    )
