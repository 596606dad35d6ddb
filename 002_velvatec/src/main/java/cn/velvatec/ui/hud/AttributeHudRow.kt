/*
 * Holds one attribute's current and optional maximum value, and derives from them the bar fill
 * fraction and the compact text shown beside it.
 */
package cn.velvatec.ui.hud

import java.math.BigDecimal
import java.math.MathContext
import java.util.Locale
import kotlin.math.abs

data class AttributeHudRow(
    val name: String,
    val current: Double,
    val maximum: Double?,
    val id: String = "",
    val displayLocations: List<String>? = null
) {
    /** 上限缺失、非正或数值非有限时为 0，否则为 current/maximum 并限制在 0..1。 */
    val fraction: Double
        get() = maximum
            ?.takeIf { it > 0.0 && abs(it) <= Double.MAX_VALUE && abs(current) <= Double.MAX_VALUE }
            ?.let { (current / it).coerceIn(0.0, 1.0) }
            ?: 0.0

    val text: String
        get() = number(current) + maximum?.let { " / ${number(it)}" }.orEmpty()

    private fun number(value: Double): String {
        // The negated comparison also catches NaN, since every comparison with NaN is false, and
        // it catches infinities too.
        if (!(abs(value) <= Double.MAX_VALUE)) return "—"
        if (value == 0.0) return "0"
        if (abs(value) < 0.01) {
            // 0.01 以内保留三位有效数字。
            return BigDecimal.valueOf(value)
                .round(MathContext(3))
                .stripTrailingZeros()
                .toString()
        }
        if (abs(value) >= 1_000_000.0) return "%.2e".format(Locale.ROOT, value)
        // Two decimals are kept, then trailing zeros and the dot are trimmed, so 2.5 prints as
        // "2.5" and 3.0 as "3".
        return "%.2f".format(Locale.ROOT, value).trimEnd('0').trimEnd('.')
    }
}
