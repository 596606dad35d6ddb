package cn.velvatec.input_mapping.runtime

import cn.velvatec.input_mapping.asset.InputDeviceType

/**
 * A physical input: a key, a mouse button, or a wheel direction (keyCode -1 down, 1 up).
 */
data class PhysicalInput(
    val device: InputDeviceType,
    val keyCode: Int,
)
