package cn.velvatec.animation.root_motion.source

/**
 * RootMotion源接口
 * 所有RootMotion来源（动画、技能、击退等）都需实现此接口
 * 通过统一的step()方法处理各来源的RootMotion
 */
interface RootMotionSource {
    // 源标识符
    val id: Int
    // 优先级
    val priority: Int
    // 合成模式（叠加或覆盖）
    val mode: RootMotionAccumulateMode
    // 持续时间（-1表示持续存在）
    val duration: Double
    // 状态信息
    val status: RootMotionStatus
    // 源特定配置
    val settings: RootMotionSettings

    /**
     * 步进：每帧/每步计算该源的RootMotion增量
     * @param simulationTime 模拟时间步长
     * @param tickTime tick时间
     * @param context RootMotion上下文（实体引用、速度、状态等）
     * @return RootMotionFrame 该帧的位移和旋转增量
     */
    fun step(simulationTime: Double, tickTime: Double, context: RootMotionContext): RootMotionFrame

    /**
     * 查询该源是否已结束
     */
    val isFinished: Boolean

    /**
     * 克隆源
     */
    fun clone(): RootMotionSource
}
