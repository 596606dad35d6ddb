/*
 * Compares model bindings, normalizing every binding that parses to a player model to one vanilla
 * player id, so different player bindings match each other.
 */
package cn.velvatec.action.asset

import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.model.ModelIndex

/**
 * Action 绑定的模型标识。
 *
 * modelId 为模型 id，modelType 为模型类型，二者按 "[modelType]modelId" 的形式解析为 [ModelIndex]。
 */
data class ActionModelBinding(
    val modelId: String,
    val modelType: String,
) {
    /** 玩家模型统一归为原版玩家模型 id，其余绑定原样返回。 */
    fun canonicalPlayer(): ActionModelBinding {
        // A binding that fails to parse is returned unchanged, so it matches only an identical
        // binding.
        val index = ModelIndex.parse("[$modelType]$modelId") ?: return this
        return if (ModelDefaultHumanoid.isAnimatedPlayer(index) || ModelDefaultHumanoid.isPlayerDefaultModel(index)) {
            copy(modelId = "dbe:vanilla_player")
        } else {
            this
        }
    }

    fun matches(other: ActionModelBinding?): Boolean {
        // Null never matches, and both sides are normalized before comparing.
        return other != null && canonicalPlayer() == other.canonicalPlayer()
    }
}
