package cn.velvatec.action.runtime.blueprint

/** 将标记子图请求交给蓝图执行的边界。 */
fun interface ActionMarkerBlueprintRunner {
    /** 返回 false 表示执行失败。 */
    fun execute(request: ActionMarkerBlueprintRequest): Boolean
}
