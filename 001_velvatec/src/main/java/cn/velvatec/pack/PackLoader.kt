package cn.velvatec.pack

import cn.velvatec.DbeCore
import cn.velvatec.pack.graph.PackDefinition
import cn.velvatec.pack.graph.PackGraph
import cn.velvatec.pack.modules.PackModule
import cn.velvatec.pack.modules.PackReadMode
import cn.velvatec.pack.registry.PackModuleRegistry
import cn.velvatec.tools.storage.resource.LocalResourcePackRuntimeBridge
import java.nio.file.Path
import net.minecraft.resources.ResourceLocation
import net.neoforged.fml.loading.FMLPaths

/**
 * Loads the extension packs. A pass runs initialize (modules collected), readPackageGraph (the
 * packs read from the local pack folders plus the modules' overlay pack, ordered by their
 * dependencies) and readPackageContent (every module reads its files, then the reload hooks run).
 *
 * The server sends the entries of SERVER_TO_CLIENT modules to the clients ([collectRemote]); a
 * client replaces its own entries of those modules with what the server sent ([applyRemote]).
 */
object PackLoader {
    private val logger = DbeCore.logger("拓展包加载器")
    /**
     * One lock guards the module map, the graph and the reads. The methods below call each other
     * while holding it, which works because synchronized is reentrant.
     */
    private val lock = Any()

    /**
     * The modules by id. Set by initialize, so reading it before throws; callers use that to tell
     * whether the loader is ready.
     */
    lateinit var modules: Map<String, PackModule>
        private set

    @Volatile
    var graph: PackGraph = PackGraph.EMPTY
        private set

    /** The packs last received from the server, or null when none were received. */
    @Volatile
    private var remotePacks: List<PackDefinition>? = null

    /**
     * The outcome of a reload: the ids of the packs read and what the server sends its clients.
     */
    data class LocalReloadResult(
        val loadedPackIds: List<ResourceLocation>,
        val remoteSnapshot: List<PackDefinition>,
    )

    fun getModule(id: String): PackModule? = modules[id]

    fun initialize(isClientSide: Boolean) {
        synchronized(lock) {
            // The map is replaced before any onInitialize runs. A module whose onInitialize fails
            // stays in the map and still reads its files.
            val collected = PackModuleRegistry.collect()
            modules = collected
            collected.values.forEach { module ->
                runCatching { module.onInitialize(isClientSide) }
                    .onFailure { logger.error("Pack module {} failed to initialize", module.id, it) }
            }
        }
    }

    /**
     * Reads the local packs and the overlay pack and orders them. On the client the entries of
     * SERVER_TO_CLIENT modules come from the server once it has sent them.
     */
    fun readPackageGraph(isClientSide: Boolean) {
        synchronized(lock) {
            val loaded = modulesOrEmpty()
            val packs = ArrayList<PackDefinition>()
            packs += LocalResourcePackRuntimeBridge.readPackages()
            PackModuleOverlayCollector.buildOverlayPackage(loaded.values, overlayContext(isClientSide))?.let(packs::add)
            // Packs the graph rejects are logged and left out; a bad pack never stops the load.
            val local = PackGraph.build(packs) { pack, reason ->
                logger.warn("Pack {} skipped: {}", pack.meta.id, reason)
            }
            val remote = remotePacks
            // Only the client uses the server's packs. Until they arrive, the client reads its
            // local packs in full. Once received, they are kept for every later client reload,
            // local ones included.
            graph = if (isClientSide && remote != null) {
                // These are the modules whose entries are taken from the server's packs.
                val serverOwned = loaded.values.filter { it.mode == PackReadMode.SERVER_TO_CLIENT }.map { it.id }.toSet()
                PackGraph(PackRemoteSnapshot.replace(local.originNodes, remote, serverOwned))
            } else {
                local
            }
            logger.info("Pack graph read ({} side): {} packs", if (isClientSide) "client" else "server", graph.originNodes.size)
        }
    }

    /**
     * Lets every module read its files from the packs of the graph, module by module in
     * registration order and pack by pack in graph order. A file that fails to read is logged and
     * skipped.
     */
    fun readPackageContent(isClientSide: Boolean) {
        synchronized(lock) {
            val loaded = modulesOrEmpty()
            // The graph is copied once, so every module reads the same pack list.
            val packs = graph.originNodes.values.toList()
            loaded.values.forEach { module ->
                runCatching { module.onStart(isClientSide) }
                    .onFailure { logger.error("Pack module {} failed to start", module.id, it) }
                // A module whose onStart failed still reads its files and still gets onFinish.
                packs.forEach { pack ->
                    pack.entries[module.id]?.forEach { (path, content) ->
                        val segments = path.split('/').filter { it.isNotEmpty() }
                        if (segments.isEmpty()) return@forEach
                        runCatching {
                            module.read(segments.dropLast(1), segments.last(), content, pack, isClientSide)
                        }.onFailure {
                            logger.error("Pack {} entry {}/{} failed to read: {}", pack.meta.id, module.id, path, it.message)
                        }
                    }
                }
                runCatching { module.onFinish(isClientSide) }
                    .onFailure { logger.error("Pack module {} failed to finish", module.id, it) }
            }
        }
        // Called after the lock is released, once every module has finished. It runs even when
        // some files failed to read.
        PackReloadHooks.notifyReloadFinished(isClientSide)
    }

    /**
     * The packs as the clients receive them: only the entries of SERVER_TO_CLIENT modules, and
     * only packs that still have any.
     */
    fun collectRemote(): List<PackDefinition> {
        // Only modules that exist at this moment count. Before initialize this is empty, and so is
        // the result.
        val serverOwned = modulesOrEmpty().values.filter { it.mode == PackReadMode.SERVER_TO_CLIENT }.map { it.id }.toSet()
        return graph.originNodes.values.mapNotNull { pack ->
            val entries = pack.entries.filterKeys { it in serverOwned }
            if (entries.isEmpty()) null else PackDefinition(pack.meta, entries)
        }
    }

    /**
     * Client side: takes the packs the server sent and reads them in.
     */
    fun applyRemote(packs: List<PackDefinition>) {
        // Stored before reading, so readPackageGraph below picks it up.
        remotePacks = packs
        // A client that gets packs before the loader is set up collects the modules first.
        if (!::modules.isInitialized) initialize(isClientSide = true)
        readPackageGraph(isClientSide = true)
        readPackageContent(isClientSide = true)
    }

    /**
     * Re-reads the local packs on one side after the local pack folders changed; the result tells
     * which packs were read and carries the snapshot to send to the clients.
     */
    fun reloadLocalPackages(isClientSide: Boolean, reason: String): LocalReloadResult {
        synchronized(lock) {
            logger.info("Reloading local packs ({} side), reason: {}", if (isClientSide) "client" else "server", reason)
            if (!::modules.isInitialized) initialize(isClientSide)
            readPackageGraph(isClientSide)
            readPackageContent(isClientSide)
            // Both values come from the graph just built, taken while still holding the lock.
            return LocalReloadResult(graph.originNodes.keys.toList(), collectRemote())
        }
    }

    private fun modulesOrEmpty(): Map<String, PackModule> = if (::modules.isInitialized) modules else emptyMap()

    private fun overlayContext(isClientSide: Boolean): PackModule.OverlayCollectContext {
        // Falls back to the working directory when the game directory is not available.
        val gameDirectory = runCatching { FMLPaths.GAMEDIR.get() }.getOrNull() ?: Path.of(".")
        // spark.overlay.root wins. Otherwise the root is spark_engine under spark.level.root, or,
        // failing that, spark_engine under the game directory.
        val levelRoot = System.getProperty("spark.level.root")?.let { Path.of(it) }
        val overlayRoot = System.getProperty("spark.overlay.root")?.let { Path.of(it) }
            ?: (levelRoot ?: gameDirectory).resolve("spark_engine")
        return PackModule.OverlayCollectContext(overlayRoot, gameDirectory, levelRoot, isClientSide)
    }
}
