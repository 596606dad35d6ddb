package cn.velvatec.ui.animation_editor

import cn.velvatec.model.ModelIndex

/**
 * 待执行的模型切换请求。
 */
internal data class AnimationEditorPendingModelSwitch(
    val modelIndex: ModelIndex,
    val navigatorTab: String,
    val requestId: Long,
    val packId: String
)
