package cn.velvatec.action.runtime.playback

import cn.velvatec.action.asset.SkillRules
import cn.velvatec.action.tag.ActionTagRuleAsset

/** 动作派发请求，包含可选标签规则与技能规则资产。 */
data class ActionDispatchRequest(
    val operation: ActionDispatchOperation,
    val phase: ActionDispatchPhase = ActionDispatchPhase.EXECUTION,
    val owner: Any?,
    val sourcePackId: String = "",
    val sourceActionId: String = "",
    val sourcePlaybackInstanceId: PlaybackInstanceId? = null,
    val packId: String = "",
    val actionId: String,
    val slotId: String = "",
    val sourceSectionName: String = "",
    val targetSectionName: String = "",
    val targetTime: Double? = null,
    val requestId: String = "",
    val requestSequence: Long = 0L,
    val authoritative: Boolean = true,
    /** 标签规则资产。可为 null。 */
    val tagRules: ActionTagRuleAsset? = null,
    /** 技能规则资产。可为 null。 */
    val skillRules: SkillRules? = null,
)
