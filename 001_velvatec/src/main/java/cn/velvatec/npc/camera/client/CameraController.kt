package cn.velvatec.npc.camera.client

import net.minecraft.util.Mth

internal fun interpolateShoulderPresetProgress(
    previous: Float,
    current: Float,
    partialTick: Float
): Float {
    // Both the blend factor and the result are clamped, so out-of-range inputs still yield
    // progress in 0..1.
    return Mth.lerp(partialTick.coerceIn(0f, 1f), previous, current).coerceIn(0f, 1f)
}
