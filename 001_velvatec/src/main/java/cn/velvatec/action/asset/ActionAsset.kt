/*
 * Bundles one action definition: model binding, blend, root-motion, head-look and camera settings,
 * timed segments, windows, markers, an optional slot and tag rules. Every other field has a
 * default, so only id and model must be given.
 */
package cn.velvatec.action.asset

import cn.velvatec.action.tag.ActionTagRuleAsset

data class ActionAsset(
    val schemaVersion: Int = CURRENT_SCHEMA_VERSION,
    val id: String,
    val model: ActionModelBinding,
    val blend: ActionBlendConfig = ActionBlendConfig(),
    val rootMotion: ActionRootMotionConfig = ActionRootMotionConfig(),
    val headLook: ActionHeadLookConfig = ActionHeadLookConfig(),
    val camera: ActionCameraConfig = ActionCameraConfig(),
    val segments: List<ActionAnimationSegment> = emptyList(),
    val windows: List<ActionWindow> = emptyList(),
    val markers: List<ActionMarker> = emptyList(),
    val slotId: String? = null,
    val tagRules: ActionTagRuleAsset = ActionTagRuleAsset()
) {
    companion object {
        /**
         * An asset built without an explicit schemaVersion records CURRENT_SCHEMA_VERSION (9); the
         * supported range runs from 2 up to 9.
         */
        const val MIN_SUPPORTED_SCHEMA_VERSION = 2
        const val CURRENT_SCHEMA_VERSION = 9
    }
}
