package cn.velvatec.state_tree.model

/**
 * 定义状态树中状态选择的策略。
 * 该策略决定了一个复合状态（compound state）激活哪个子状态。
 */
enum class SelectionStrategy {
    /**
     * 无选择目标，或该状态不是复合状态（叶状态）。
     */
    NONE,

    /**
     * 尝试按文档顺序进入子状态，跳过无可用转换的状态，选择
     * 第一个可进入的状态。如果所有子状态都不可进入，则选择文档首个子状态。
     */
    TRY_ENTER,

    /**
     * 按文档顺序选择第一个子状态（无视转换是否可用）。
     */
    ORDERED,

    /**
     * 从可用子状态中随机选择一个。
     */
    RANDOM,

    /**
     * 按权重随机选择子状态。
     * 权重可由节点内置配置或通过 `weightExpr` 表达式计算。
     */
    WEIGHTED_RANDOM,

    /**
     * 选择具有最高效用分的子状态，通过 `utilityExpr` 表达式在选择时动态计算。
     */
    HIGHEST_UTILITY,

    /**
     * 按子状态声明的转换顺序选择（取第一个可用的转换目标）。
     * 如果没有转换可用，则选择文档首个子状态。
     */
    FOLLOW_TRANSITIONS,

}
