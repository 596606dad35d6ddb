package cn.velvatec.action.runtime.blueprint

import ltd.opens.mg.mc.core.blueprint.engine.NodeContext

/**
 * 将引擎 action notify 节点上下文接入 ActionNotifyBlueprintState 的包装对象。
 */
data class EngineActionNotifyBlueprintState(
    val context: NodeContext,
) : ActionNotifyBlueprintState
