/*
 * Checks gameplay tag definitions before use, throwing IllegalArgumentException on the first
 * failure. A first pass validates each rule, allows rules only on CONDITION or EQUIPMENT tags, and
 * requires every resolved reference to name a defined tag. A depth-first walk from every name then
 * rejects reference cycles.
 */
package cn.velvatec.tags.rule

import cn.velvatec.tags.asset.GameplayTagDefinition

object ManagedTagRules {
    fun validate(
        definitions: Collection<GameplayTagDefinition>,
        resolve: (String) -> String = { it },
    ) {
        // With duplicate names, the later definition wins.
        val definitionsByName = definitions.associateBy { it.name }
        definitions.forEach { definition ->
            definition.rule?.validate()
            require(definition.rule == null ||
                definition.category in setOf(
                    GameplayTagCategory.CONDITION,
                    GameplayTagCategory.EQUIPMENT,
                )
            ) {
                "此分类不接受自动触发规则：${definition.name}"
            }
            // References go through resolve before lookup, so each must map onto an existing name.
            definition.rule?.references()?.forEach { reference ->
                require(definitionsByName.containsKey(resolve(reference))) {
                    "引用标签不存在：$reference"
                }
            }
        }
        // Shared across roots, so each tag is expanded once overall.
        val completed = mutableSetOf<String>()
        val active = mutableSetOf<String>()
        definitionsByName.keys.forEach { name ->
            visit(
                completed = completed,
                active = active,
                definitionsByName = definitionsByName,
                resolve = resolve,
                name = name,
            )
        }
    }

    // Depth-first walk over rule references; a name met again while still active means a cycle.
    private fun visit(
        completed: MutableSet<String>,
        active: MutableSet<String>,
        definitionsByName: Map<String, GameplayTagDefinition>,
        resolve: (String) -> String,
        name: String,
    ) {
        if (name in completed) return
        // The add fails only when the name is already on the current path.
        require(active.add(name)) {
            "标签规则存在循环引用：$name"
        }
        definitionsByName[name]?.rule?.references()?.forEach { reference ->
            visit(
                completed = completed,
                active = active,
                definitionsByName = definitionsByName,
                resolve = resolve,
                name = resolve(reference),
            )
        }
        // Leaving the path before marking completed lets later paths reach this tag again without
        // a false cycle.
        active.remove(name)
        completed += name
    }
}
