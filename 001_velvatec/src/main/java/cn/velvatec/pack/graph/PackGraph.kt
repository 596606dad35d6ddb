package cn.velvatec.pack.graph

import net.minecraft.resources.ResourceLocation

/**
 * The packs of one load pass by node id, in the order they are read: every pack comes after the
 * packs it depends on or overrides.
 */
class PackGraph(val originNodes: Map<ResourceLocation, PackDefinition>) {
    companion object {
        @JvmField
        val EMPTY = PackGraph(emptyMap())

        /**
         * Orders the packs by their dependencies. A pack whose hard dependency is missing, or that
         * conflicts with a pack already placed, is left out and reported through skipped. Among
         * packs with no ordering between them, the input order is kept.
         */
        fun build(packs: List<PackDefinition>, skipped: (PackDefinition, String) -> Unit = { _, _ -> }): PackGraph {
            val byId = LinkedHashMap<ResourceLocation, PackDefinition>()
            packs.forEach { byId[it.meta.id] = it }
            // Packs missing a hard dependency drop out, which may in turn drop their dependants.
            var changed = true
            while (changed) {
                changed = false
                byId.values.toList().forEach { pack ->
                    val missing = pack.meta.dependencies.firstOrNull { it.type == DependencyType.HARD && it.id !in byId }
                    if (missing != null) {
                        byId.remove(pack.meta.id)
                        skipped(pack, "missing dependency ${missing.id}")
                        changed = true
                    }
                }
            }
            val ordered = LinkedHashMap<ResourceLocation, PackDefinition>()
            val visiting = HashSet<ResourceLocation>()
            fun visit(pack: PackDefinition) {
                val id = pack.meta.id
                if (id in ordered || !visiting.add(id)) return
                pack.meta.dependencies
                    .filter { it.type != DependencyType.CONFLICT }
                    .mapNotNull { byId[it.id] }
                    .forEach(::visit)
                visiting.remove(id)
                val conflict = pack.meta.dependencies.firstOrNull { it.type == DependencyType.CONFLICT && it.id in ordered }
                    ?: ordered.values.flatMap { placed -> placed.meta.dependencies.filter { it.type == DependencyType.CONFLICT && it.id == id } }.firstOrNull()
                if (conflict != null) {
                    skipped(pack, "conflicts with ${if (conflict.id == id) "a loaded pack" else conflict.id.toString()}")
                    return
                }
                ordered[id] = pack
            }
            byId.values.forEach(::visit)
            return PackGraph(ordered)
        }
    }
}
