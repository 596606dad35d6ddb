/*
 * Holds a named list of attribute definitions. Its validate method rejects malformed ids, blank
 * names, duplicate ids and lists of more than 256 entries.
 */
package cn.velvatec.attributes

data class AttributeProfile(
    val id: String,
    val name: String = id,
    val attributes: List<AttributeDefinition> = emptyList(),
) {
    fun validate() {
        // A segment equal to . or .. is rejected, so "a/../b" fails even though every character
        // matches the pattern.
        require(id.matches(Regex("[a-z0-9_./-]+")) && id.split('/').none { it == "." || it == ".." }) { "属性方案 ID 不合法" }
        require(name.isNotBlank()) { "方案名称不能为空" }
        require(attributes.size <= 256 && attributes.map { it.id }.distinct().size == attributes.size) { "属性重复或超过 256 项" }
        attributes.forEach(AttributeDefinition::validate)
        // The health resource already manages max health, so both ids count as the same attribute
        require(attributes.map { if (it.id == "minecraft:health") "minecraft:generic.max_health" else it.id }.distinct().size == attributes.size) { "生命值资源已管理最大生命值，不能在同一方案中重复配置 minecraft:generic.max_health" }
    }
}
