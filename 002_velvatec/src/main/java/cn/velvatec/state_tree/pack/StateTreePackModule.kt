/*
 * Builds its indexes while pack files are read and uses them to start trees on entities. onStart
 * clears all three maps. read sends each .scxml file to the generic or entity-bound branch by its
 * first path segment and records the id only when parsing succeeds. onFinish starts entity-bound
 * trees on entities it can find and parks the rest in pendingEntityDefs. tryStartFor later starts
 * an entity's indexed ids plus any pending ones. Client-side calls do nothing.
 */
package cn.velvatec.state_tree.pack

import cn.velvatec.npc.DbeNpc
import cn.velvatec.pack.graph.PackDefinition
import cn.velvatec.pack.modules.PackModule
import cn.velvatec.state_tree.core.StateTreeBridgeService
import cn.velvatec.state_tree.core.StateTreeDefinitionRepository
import cn.velvatec.tools.storage.state_tree.StateTreeFileStore
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.MinecraftServer
import net.minecraft.world.entity.Entity
import net.neoforged.neoforge.server.ServerLifecycleHooks
import org.slf4j.Logger
import java.util.UUID

/**
 * State-tree pack handler.
 *
 * Two path conventions are supported:
 *  - entity-bound: `entities/<entityUuid>/<name>.scxml`
 *  - generic:      `state_trees/...`
 *
 * Each file is parsed and registered as it is read.
 * On finish, entity-bound trees start immediately when the entity is loaded, or are queued
 * for later spawn via `drainPendingFor`.
 */
object StateTreePackModule : PackModule {
    override val id: String = "state_tree"

    private val logger: Logger = DbeNpc.logger("StateTreePackModule")

    /**
     * Entity UUID mapped to the tree ids read for it; lists are not deduplicated on insert, so
     * readers call distinct.
     */
    private val entityIndex: MutableMap<UUID, MutableList<ResourceLocation>> = mutableMapOf()
    private val genericIndex: MutableList<ResourceLocation> = mutableListOf()
    /**
     * Ids for entities not found in any level at finish; drainPendingFor removes an entity's list
     * the first time it is asked.
     */
    private val pendingEntityDefs: MutableMap<UUID, MutableList<ResourceLocation>> = mutableMapOf()

    fun getEntityDefs(entityId: UUID): List<ResourceLocation> = entityIndex[entityId]?.toList() ?: emptyList()

    fun getGenericDefs(): List<ResourceLocation> = genericIndex.toList()

    fun getExistingGenericDefs(): List<ResourceLocation> {
        val existing = genericIndex
            .filterNot { StateTreeIdRules.isLegacyDefaultTree(it) }
            .filter { StateTreeDefinitionRepository.contains(it) }
            .distinct()
        // The index is rewritten only when filtering changed its distinct count. For example, [a,
        // a, b] with b unregistered gives existing [a], size 1 against 2, so the index becomes
        // [a]. [a, a] is left as is because both counts are 1.
        if (existing.size != genericIndex.distinct().size) {
            genericIndex.clear()
            genericIndex.addAll(existing)
        }
        return existing
    }

    fun drainPendingFor(entityId: UUID): List<ResourceLocation> {
        val list = pendingEntityDefs.remove(entityId)?.toList().orEmpty()
        return list
    }

    fun tryStartFor(entity: Entity): Int {
        val uuid = entity.uuid
        // Pending ids are consumed here while entityIndex keeps its ids, so later calls retry the
        // indexed ids; the count includes only starts that report success.
        val ids = (getEntityDefs(uuid) + drainPendingFor(uuid)).distinct()
        var started = 0
        for (id in ids) {
            if (StateTreeBridgeService.start(entity, id, "pack:$id")) started++
        }
        return started
    }

    override fun onStart(isClientSide: Boolean) {
        if (isClientSide) return
        pendingEntityDefs.clear()
        entityIndex.clear()
        genericIndex.clear()
    }

    override fun read(pathSegments: List<String>, fileName: String, content: ByteArray, pack: PackDefinition, isClientSide: Boolean) {
        if (isClientSide) return
        if (!fileName.endsWith(".scxml", ignoreCase = true)) return
        if (pathSegments.isEmpty()) return
        // Files outside the "state_trees" and "entities" top folders are ignored.
        when (pathSegments.first()) {
            "state_trees" -> readGeneric(pathSegments, fileName, content)
            "entities" -> readEntityBound(pathSegments, fileName, content)
        }
    }

    private fun readGeneric(pathSegments: List<String>, fileName: String, content: ByteArray) {
        val id = genericId(pathSegments, fileName)
        if (StateTreeIdRules.isLegacyDefaultTree(id)) return
        if (parseAndRegister(id, content)) {
            genericIndex.add(id)
        }
    }

    private fun readEntityBound(pathSegments: List<String>, fileName: String, content: ByteArray) {
        if (pathSegments.size < 2) return
        // The second segment must parse as a UUID, e.g. entities/<uuid>/patrol.scxml; otherwise
        // the file is skipped.
        val entityId = runCatching { UUID.fromString(pathSegments[1]) }.getOrNull() ?: return
        val id = entityId(pathSegments, fileName)
        if (StateTreeIdRules.isLegacyDefaultTree(id)) return
        if (parseAndRegister(id, content)) {
            entityIndex.getOrPut(entityId) { mutableListOf() }.add(id)
        }
    }

    private fun genericId(pathSegments: List<String>, fileName: String): ResourceLocation {
        // A path that StateTreeFileStore.modernTreeId rejects throws IllegalArgumentException,
        // which readGeneric does not catch.
        val relative = (pathSegments + fileName).joinToString("/").removeSuffix(".scxml")
        return ResourceLocation.parse(
            StateTreeFileStore.modernTreeId(relative.removePrefix("state_trees/"))
                ?: throw IllegalArgumentException("Invalid state-tree package path: $relative")
        )
    }

    private fun entityId(pathSegments: List<String>, fileName: String): ResourceLocation {
        val relative = (pathSegments + fileName).joinToString("/").removeSuffix(".scxml")
        // Entity-bound ids keep the full path under the dbe_npc namespace, e.g.
        // entities/<uuid>/patrol.scxml becomes dbe_npc:entities/<uuid>/patrol.
        return ResourceLocation.fromNamespaceAndPath("dbe_npc", relative)
    }

    private fun parseAndRegister(id: ResourceLocation, content: ByteArray): Boolean {
        // Any parse exception is logged and turned into false, so one bad file does not stop the
        // rest of the pack from loading.
        return runCatching {
            StateTreeDefinitionLoader.parseStateTreeBytes(id, content)
        }.onFailure { error ->
            logger.warn("skip invalid state-tree {}: {}", id, error.message)
        }.isSuccess
    }

    override fun onFinish(isClientSide: Boolean) {
        if (isClientSide) return
        // Without a running server nothing is started and pendingEntityDefs stays empty.
        val server = ServerLifecycleHooks.getCurrentServer() ?: return
        startEntityBoundTrees(server)
        if (genericIndex.isNotEmpty() || entityIndex.isNotEmpty()) {
            logger.info(
                "loaded state-tree definitions generic={} entityBound={}",
                genericIndex.distinct().size,
                entityIndex.values.sumOf { it.distinct().size },
            )
        }
    }

    private fun startEntityBoundTrees(server: MinecraftServer) {
        for ((entityId, ids) in entityIndex) {
            // Searches all levels and takes the first one that holds an entity with this UUID.
            val entity = server.allLevels.asSequence().mapNotNull { it.getEntity(entityId) }.firstOrNull()
            if (entity == null) {
                // Replaces any earlier pending list for this entity with a copy of its indexed
                // ids.
                pendingEntityDefs[entityId] = ids.toMutableList()
            } else {
                for (id in ids.distinct()) {
                    StateTreeBridgeService.start(entity, id, "pack:$id")
                }
            }
        }
    }
}
