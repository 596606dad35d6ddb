/*
 * Describes one owner's rotation request as per-axis writes, either one-shot with no expiry or
 * continuous with an optional expiry tick.
 */
package cn.velvatec.npc.ai.rotation

sealed interface RotationRequestSpec {
    val owner: String
    val axes: Map<RotationAxis, RotationAxisRequest>
    val type: RotationRequestType
    val expiresTick: Long?

    data class OneShot(
        override val owner: String,
        val writes: Map<RotationAxis, RotationAxisRequest.OneShot>,
    ) : RotationRequestSpec {
        // Exposes the typed writes map as axes, so callers reading through the interface see the
        // same entries.
        override val axes: Map<RotationAxis, RotationAxisRequest> = writes
        override val type: RotationRequestType = RotationRequestType.ONE_SHOT
        // Stays null, because the setter is private and this class never assigns it.
        override var expiresTick: Long? = null
            private set
    }

    data class Continuous(
        override val owner: String,
        val writes: Map<RotationAxis, RotationAxisRequest.Continuous>,
        override val expiresTick: Long? = null,
    ) : RotationRequestSpec {
        override val axes: Map<RotationAxis, RotationAxisRequest> = writes
        override val type: RotationRequestType = RotationRequestType.CONTINUOUS
    }
}
