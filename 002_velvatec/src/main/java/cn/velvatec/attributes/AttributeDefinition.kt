/*
 * Holds one attribute's id, value range and recovery settings. validate() checks the fields
 * against each other and throws IllegalArgumentException at the first broken rule.
 */
package cn.velvatec.attributes

data class AttributeDefinition(
    val id: String,
    val name: String = id,
    val kind: AttributeKind = AttributeKind.RESOURCE,

    /** 默认值；普通资源默认为满值。 */
    val defaultValue: Double = 100.0,
    /** 取值范围的最小值。 */
    val minimum: Double = 0.0,
    /** 取值范围的最大值。 */
    val maximum: Double = 100.0,

    val recovery: Double = 1.0,
    val recoveryTicks: Int = 20,
    val displayLocations: List<String>? = null,
) {
    fun validate() {
        // The id needs one colon between a lowercase namespace and a name, so "mod:mana" passes
        // and "Mana" fails.
        require(id.matches(Regex("[a-z0-9_.-]+:[a-z0-9_./-]+"))) { "属性 ID 必须为 namespace:name：$id" }
        require(name.isNotBlank()) { "属性名称不能为空" }
        require(id != "minecraft:health" || kind == AttributeKind.RESOURCE) {
            "当前生命值必须使用资源类型；普通属性请使用 minecraft:generic.max_health"
        }
        // This check runs before the range checks so that NaN values are rejected outright rather
        // than slipping through comparisons.
        require(listOf(defaultValue, minimum, maximum, recovery).all(Double::isFinite)) { "属性数值必须有限" }
        require(minimum <= maximum && defaultValue in minimum..maximum) { "默认值必须在最小值和最大值之间" }
        if (kind == AttributeKind.RESOURCE) {
            // Resources start at 0, so the defaults (100 within 0..100) pass.
            require(minimum == 0.0 && maximum > 0.0) { "资源最小值为 0，最大值必须大于 0" }
        }
        require(recovery >= 0.0 && recoveryTicks > 0) { "恢复量不能为负，恢复间隔必须大于 0 tick" }
        displayLocations?.let { locations ->
            val screenLocations = setOf("STATUS", "HEALTH", "HUNGER", "TOP_LEFT", "TOP_RIGHT", "BOTTOM_LEFT", "BOTTOM_RIGHT")
            // A null list skips this check. At most one screen location may be chosen, while HEAD
            // and PAGE combine freely: [HEAD, STATUS] passes, but [STATUS, HEALTH] fails.
            require(locations.distinct().size == locations.size
                && locations.all { it in screenLocations || it == "HEAD" || it == "PAGE" }
                && locations.count { it in screenLocations } <= 1) { "显示位置无效或选择了多个屏幕位置" }
        }
    }
}
