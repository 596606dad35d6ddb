package cn.velvatec.action.notifications.runtime

import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.asset.ActionWindow
import java.util.UUID

/**
 * A window pass prepared ahead of its ENTER frame, under the execution id its frames will carry;
 * discarded when the pass never starts.
 */
data class ActionNotifyGraphPreparation(
    val action: ActionAsset,
    val window: ActionWindow,
    val windowExecutionId: UUID,
)
