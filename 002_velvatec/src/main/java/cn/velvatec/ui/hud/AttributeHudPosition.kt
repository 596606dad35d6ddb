/*
 * Lists the spots where attribute rows can be drawn, with localized labels, and folds the legacy
 * STATUS entry into HEALTH wherever a value is normalized or parsed.
 */
package cn.velvatec.ui.hud

import cn.velvatec.ui.skill_editor.skillText

enum class AttributeHudPosition(private val fallback: String) {
    HEALTH("生命值上方"),
    HUNGER("饥饿值上方"),
    TOP_LEFT("屏幕左上角"),
    TOP_RIGHT("屏幕右上角"),
    BOTTOM_LEFT("屏幕左下角"),
    BOTTOM_RIGHT("屏幕右下角"),
    HIDDEN("不显示"),
    STATUS("生命值上方"); // 旧版名称，仅用于读取之前保存的配置

    fun normalized(): AttributeHudPosition =
        if (this == STATUS) HEALTH else this

    val label: String
        get() = skillText("hud.position.${normalized().name.lowercase()}", fallback).string

    /**
     * Spots tied to the health or hunger bars show only while those bars are drawn, and corner
     * spots always show.
     */
    internal fun visibleWithSurvivalBars(survivalBars: Boolean): Boolean =
        when (normalized()) {
            HEALTH, HUNGER -> survivalBars
            HIDDEN -> false
            else -> true
        }

    companion object {
        val choices = entries.filter { it != STATUS }

        fun fromName(name: String): AttributeHudPosition? =
            entries.firstOrNull { it.name == name }?.normalized()
    }
}
