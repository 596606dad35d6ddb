/*
 * Pairs a decoded category asset with whether decoding migrated it.
 */
package cn.velvatec.action.authoring

data class ActionCategoryDecodeResult(
    val asset: ActionCategoryAsset,
    val migrated: Boolean
)
