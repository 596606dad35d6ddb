/*
 * Tests how ActionBlendConfig turns enter and exit ramps or authored keys into a sorted weight
 * curve over an action's length, and how sample reads weights from it.
 */
package cn.velvatec.action

import cn.velvatec.action.asset.ActionBlendConfig
import cn.velvatec.action.asset.ActionBlendCurveKey
import cn.velvatec.action.asset.ActionBlendInterpolation
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ActionBlendConfigTest {
    private fun keys(vararg pairs: Pair<Double, Double>) = pairs.map { ActionBlendCurveKey(it.first, it.second) }

    @Test
    fun rampsBlendInAndOutAndMeetWhenTheyOverlap() {
        val ramps = ActionBlendConfig()
        // Default ramps over 1 s: weight rises to 1 by 0.08 and falls from 0.92.
        assertEquals(keys(0.0 to 0.0, 0.08 to 1.0, 0.92 to 1.0, 1.0 to 0.0), ramps.resolvedKeys(1.0))
        // Halfway up the 0.08 ramp the weight is 0.5.
        assertEquals(0.5, ramps.sample(0.04, 1.0), 1e-9)
        assertEquals(1.0, ramps.sample(0.5, 1.0))
        assertEquals(0.0, ramps.sample(5.0, 1.0))

        // Here 0.8 + 0.6 exceeds 1 s, so the ramps cross: t/0.8 = (1 - t)/0.6 gives t = 0.8/1.4 ≈
        // 0.571, with weight 1/1.4 ≈ 0.714.
        val overlap = ActionBlendConfig(enterTime = 0.8, exitTime = 0.6, interpolation = ActionBlendInterpolation.LINEAR)
        val crossing = overlap.resolvedKeys(1.0)[1]
        assertEquals(0.8 / 1.4, crossing.time, 1e-9)
        assertEquals(1.0 / 1.4, crossing.weight, 1e-9)

        // Disabled blending gives a flat weight of 1 over the whole length.
        assertEquals(keys(0.0 to 1.0, 2.0 to 1.0), ActionBlendConfig(enabled = false).resolvedKeys(2.0))
        // Scaling the timeline from 1 s to 2 s doubles the enter time from 0.08 to 0.16.
        assertEquals(0.16, ramps.withScaledTimeline(1.0, 2.0).enterTime, 1e-9)
    }

    @Test
    fun authoredKeysAreCleanedAndEndAtZero() {
        val authored = ActionBlendConfig(
            interpolation = ActionBlendInterpolation.STEP,
            keys = keys(0.2 to 0.5, 0.2 to 0.7, 1.0 to 1.0, Double.NaN to 1.0, -1.0 to 3.0),
        )
        // The NaN key leaves nothing, only the later weight remains at 0.2, the key at 1.0 moves
        // just below 1, and a closing key drops to 0 at 1.
        assertEquals(
            keys(0.0 to 1.0, 0.2 to 0.7, Math.nextDown(1.0) to 1.0, 1.0 to 0.0),
            authored.resolvedKeys(1.0),
        )
        assertEquals(0.7, authored.sample(0.5, 1.0))
        // A zero length leaves a single zero key.
        assertEquals(keys(0.0 to 0.0), authored.resolvedKeys(0.0))
    }
}
