/*
 * Collects SCXML state-tree definitions from pack files on the server side, keeps only those that
 * parse, and indexes them either as generic trees or as trees bound to the entity UUID in the
 * second path segment. onStart empties all three maps, read is called once per pack file to fill
 * the indexes, and onFinish starts bound trees for entities already present in any server level
 * while parking the rest in pendingEntityDefs. When an entity appears later, tryStartFor starts
 * its bound trees plus any pending ones. The lifecycle and read hooks return at once on the client
 * side, so the indexes only ever hold server data.
 */
package cn.velvatec.state_tree.pack

import cn.velvatec.npc.DbeNpc
import cn.velvatec.pack.graph.PackDefinition
import cn.velvatec.pack.modules.PackModule
import cn.velvatec.state_tree.core.StateTreeBridgeService
import cn.velvatec.state_tree.core.StateTreeDefinitionRepository
import cn.velvatec.tools.storage.state_tree.StateTreeStorageService
import java.nio.file.Path
import java.util.UUID
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.MinecraftServer
import net.minecraft.world.entity.Entity
import net.neoforged.neoforge.server.ServerLifecycleHooks
import org.slf4j.Logger

/**
 * Pack 子系统的 SCXML PackModule。
 *
 * 文件级处理：
 * - 扫描类别 3 目录（`state_trees/`）与类别 4 目录（`entities/<uuid>/`）。
 * - 解析 SCXML 文件，仅保留解析成功的状态树。
 *
 * Pack level 处理：
 * - [onFinish] 阶段遍历 [entityIndex]，对当前已加载的实体启动对应 bridge，其余实体暂存至 [pendingEntityDefs]。
 */
internal object StateTreePackModule : PackModule {
    override val id: String = "state_tree"

    private val logger = DbeNpc.logger("StateTreePackModule")

    /**
     * 类别 4 索引：entityUuid -> 对应 entity-bound 状态树 id 列表。
     */
    private val entityIndex = mutableMapOf<UUID, MutableList<ResourceLocation>>()

    /** 类别 3 索引：通用状态树 id。 */
    private val genericIndex = mutableListOf<ResourceLocation>()

    /** 类别 4：查询某实体的 bound state-tree id 列表。 */
    fun getEntityDefs(entityId: UUID): List<ResourceLocation> = entityIndex[entityId]?.toList().orEmpty()

    /** 类别 3：查询全部通用 state-tree id。 */
    fun getGenericDefs(): List<ResourceLocation> = genericIndex.toList()

    /** 类别 3：只返回仍可从当前定义仓读取到的通用状态树，并清理陈旧索引。 */
    fun getExistingGenericDefs(): List<ResourceLocation> {
        // Drops ids that StateTreeIdRules.isLegacyDefaultTree accepts and ids the definition
        // repository no longer contains, then removes duplicates.
        val existing = genericIndex
            .filterNot(StateTreeIdRules::isLegacyDefaultTree)
            .filter(StateTreeDefinitionRepository::contains)
            .distinct()
        // The comparison is against the distinct size, so duplicates alone never trigger a
        // rewrite. For example, with an index of [a, a, b] where b has left the repository,
        // existing is [a], 1 differs from 2, and the index becomes [a]. An index of [a, a] with a
        // still present keeps both entries.
        if (existing.size != genericIndex.distinct().size) {
            genericIndex.clear()
            genericIndex.addAll(existing)
        }
        return existing
    }

    override fun onStart(isClientSide: Boolean) {
        if (isClientSide) return
        // Pending lists are cleared as well, so trees left from a previous load are never started
        // after a reload.
        pendingEntityDefs.clear()
        entityIndex.clear()
        genericIndex.clear()
    }

    override fun collectOverlayEntries(context: PackModule.OverlayCollectContext): Map<String, ByteArray> {
        if (context.isClientSide) return emptyMap()

        // Up to three roots are used: the module-id folder under the overlay root, the overlay
        // root's own scxml folder, and the world's dbe_npc/scxml folder when levelRoot is not
        // null. Normalising the absolute paths drops roots that resolve to the same directory.
        val roots = buildList {
            add(context.overlayRoot.resolve(id).resolve("scxml"))
            add(context.overlayRoot.resolve("scxml"))
            context.levelRoot?.let { add(it.resolve("dbe_npc").resolve("scxml")) }
        }.distinctBy { it.toAbsolutePath().normalize() }

        return StateTreeStorageService.collectScxmlEntries(roots)
    }

    /* ************************************************************
     * 包文件读取
     * ************************************************************/

    override fun read(
        pathSegments: List<String>,
        fileName: String,
        content: ByteArray,
        pack: PackDefinition,
        isClientSide: Boolean,
    ) {
        if (isClientSide) return
        if (!fileName.endsWith(".scxml", ignoreCase = true)) return
        if (pathSegments.isEmpty()) return

        // Files under any other first segment are ignored, even when they end in .scxml.
        when (pathSegments.first()) {
            "state_trees" -> readGeneric(pathSegments, fileName, content)
            "entities" -> readEntityBound(pathSegments, fileName, content)
        }
    }

    private fun readGeneric(pathSegments: List<String>, fileName: String, content: ByteArray) {
        val id = genericId(pathSegments, fileName)
        if (StateTreeIdRules.isLegacyDefaultTree(id)) {
            return
        }
        if (parseAndRegister(id, content)) {
            genericIndex += id
        }
    }

    private fun readEntityBound(pathSegments: List<String>, fileName: String, content: ByteArray) {
        if (pathSegments.size < 2) return
        // A second segment that is not a valid UUID skips the file without any log.
        val entityId = runCatching { UUID.fromString(pathSegments[1]) }.getOrNull() ?: return
        val id = entityId(pathSegments, fileName)
        if (StateTreeIdRules.isLegacyDefaultTree(id)) {
            return
        }

        if (parseAndRegister(id, content)) {
            entityIndex.getOrPut(entityId) { mutableListOf() } += id
        }
    }

    /**
     * For example, state_trees/guard/idle.scxml becomes dbe_npc:state_trees/guard/idle. Every
     * segment and the file name must therefore use characters that ResourceLocation accepts.
     */
    private fun genericId(pathSegments: List<String>, fileName: String): ResourceLocation =
        ResourceLocation.fromNamespaceAndPath(
            "dbe_npc",
            (pathSegments + fileName).joinToString("/").removeSuffix(".scxml"),
        )

    private fun entityId(pathSegments: List<String>, fileName: String): ResourceLocation =
        ResourceLocation.fromNamespaceAndPath(
            "dbe_npc",
            (pathSegments + fileName).joinToString("/").removeSuffix(".scxml"),
        )

    /**
     * The parsed value is discarded. Only whether parsing threw decides if the caller indexes the
     * id, and failures are logged with just the exception message.
     */
    private fun parseAndRegister(id: ResourceLocation, content: ByteArray): Boolean {
        val result = runCatching { StateTreeDefinitionLoader.parseStateTreeBytes(id, content) }
        result.exceptionOrNull()?.let {
            logger.warn("skip invalid state-tree {}: {}", id, it.message)
        }
        return result.isSuccess
    }

    /* ************************************************************
     * Pack level 处理
     * ************************************************************/

    override fun onFinish(isClientSide: Boolean) {
        if (isClientSide) return
        // Without a running server nothing is started and pendingEntityDefs stays empty, although
        // both indexes are kept.
        val server = ServerLifecycleHooks.getCurrentServer() ?: return

        startEntityBoundTrees(server)

        // The counts use distinct ids because the same file can be read more than once and
        // appended again.
        if (genericIndex.isNotEmpty() || entityIndex.isNotEmpty()) {
            logger.info(
                "loaded state-tree definitions generic={} entityBound={}",
                genericIndex.distinct().size,
                entityIndex.values.sumOf { it.distinct().size },
            )
        }
    }

    private fun startEntityBoundTrees(server: MinecraftServer) {
        entityIndex.forEach { (uuid, ids) ->
            val entity = server.allLevels.firstNotNullOfOrNull { it.getEntity(uuid) }
            if (entity == null) {
                // A copy replaces any earlier pending list for this UUID, so later changes to
                // entityIndex do not alter it.
                pendingEntityDefs[uuid] = ids.toMutableList()
            } else {
                // The start result is ignored here, unlike in tryStartFor.
                ids.distinct().forEach { id ->
                    StateTreeBridgeService.start(entity, id, "overlay:$id")
                }
            }
        }
    }

    /** 待实体出现时再启动的 entity-bound 状态树（key=entityUuid）。 */
    private val pendingEntityDefs = mutableMapOf<UUID, MutableList<ResourceLocation>>()

    /** 排空并返回某实体的待启动 state-tree id 列表。 */
    fun drainPendingFor(entityId: UUID): List<ResourceLocation> {
        // Removing the entry means each pending list is handed out at most once.
        val list = pendingEntityDefs.remove(entityId) ?: return emptyList()
        return list.toList()
    }

    /**
     * 实体挂载时调用：启动该实体的 entity-bound（类别 4）状态树及其待启动状态树，返回成功启动的数量。
     */
    fun tryStartFor(entity: Entity): Int {
        // 类别 4：实体专属
        val ids = getEntityDefs(entity.uuid) + drainPendingFor(entity.uuid)
        var started = 0
        // Bound ids remain in entityIndex, so each call starts them again, while pending ids
        // arrive only once. For example, bound [a] plus pending [a, b] starts a and b once each,
        // and only the starts that return true are counted.
        ids.distinct().forEach { id ->
            if (StateTreeBridgeService.start(entity, id, "overlay:$id")) started++
        }
        return started
    }
}
