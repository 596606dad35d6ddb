package cn.velvatec.action.asset

import cn.velvatec.action.tag.ActionTagRuleAsset

/**
 * 动作文件的内容。
 *
 * - model         绑定的模型（modelId + modelType）。
 * - blend         混合参数。
 * - rootMotion    根运动配置。
 * - headLook      头部跟随配置。
 * - camera        镜头配置（[ActionCameraConfig]）。
 * - segments / windows / markers  动画时间线部件。
 * - slotId        该动作的槽位（可选）。
 * - tagRules      标签规则。
 * - skill         技能规则。
 * - duration      技能时长；有值时必须为大于 0 的有限数。
 */
data class ActionAsset(
    val schemaVersion: Int = CURRENT_SCHEMA_VERSION,
    val id: String,
    val displayName: String = id.substringAfterLast('/'),
    val model: ActionModelBinding,
    val blend: ActionBlendConfig = ActionBlendConfig(),
    val rootMotion: ActionRootMotionConfig = ActionRootMotionConfig(),
    val headLook: ActionHeadLookConfig = ActionHeadLookConfig(),
    /** 镜头配置，见 [ActionCameraConfig]。 */
    val camera: ActionCameraConfig = ActionCameraConfig(),
    val segments: List<ActionAnimationSegment> = emptyList(),
    val windows: List<ActionWindow> = emptyList(),
    val markers: List<ActionMarker> = emptyList(),
    val slotId: String? = null,
    val tagRules: ActionTagRuleAsset = ActionTagRuleAsset(),
    val skill: SkillRules = SkillRules(),
    /** 技能时长；null 表示未设置。 */
    val duration: Double? = null,
) {
    /**
     * Runs on every construction, including copy(), so no instance can hold an invalid duration.
     */
    init {
        // duration 有值时必须为有限的正数
        if (duration != null) {
            // isFinite rejects NaN and both infinities; NaN would otherwise fail "> 0" silently,
            // but infinity would pass it. Zero and negatives are rejected, so a non-null duration
            // is always a positive finite number.
            require(duration.isFinite() && duration > 0) { "技能时长必须大于 0" }
        }
    }

    companion object {
        /**
         * Lowest schemaVersion this code declares as supported; CURRENT_SCHEMA_VERSION is the
         * default for new assets.
         */
        const val MIN_SUPPORTED_SCHEMA_VERSION: Int = 2
        const val CURRENT_SCHEMA_VERSION: Int = 10
    }
}
