/*
 * Checks files dropped onto a loaded pack (.geo.json models, .png textures and animation files)
 * and writes each one to a path under the pack's official resource root. plan decodes every source
 * so malformed content is rejected, adds models declared by geo files in the same batch, and picks
 * a target for each file; it records the bytes already at each target and the pack's content
 * revision. commit must get the Plan that plan returned: inside mutateOfficial it checks the
 * revision and every target again, then writes. Both phases apply checkTarget and checkNoDraft.
 */
package cn.velvatec.tools.storage.resource

import cn.velvatec.animation.asset.AnimationAssetNaming
import cn.velvatec.animation.asset.AnimationClipSet
import cn.velvatec.model.ModelIndex
import cn.velvatec.pack.modules.PackModelModule
import cn.velvatec.tools.storage.core.base.LocalStorageBoard
import cn.velvatec.tools.storage.pack.LocalPackAccess
import cn.velvatec.tools.storage.pack.LocalPackAssetIdentity
import cn.velvatec.tools.storage.pack.LocalPackAssetRename
import cn.velvatec.tools.storage.pack.LocalPackLayout
import com.google.gson.JsonParser
import com.mojang.serialization.JsonOps
import java.io.ByteArrayInputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.Arrays
import javax.imageio.ImageIO
import kotlin.text.Charsets
import net.minecraft.resources.ResourceLocation

object LocalResourceImport {
    /**
     * previous holds the bytes found at target during planning, or null if nothing was there;
     * commit compares the file against it.
     */
    data class Write(val target: Path, val bytes: ByteArray, val previous: ByteArray?)

    data class Plan(val packId: String, val writes: List<Write>, val revision: Long) {
        /**
         * These targets already exist, so commit rejects them unless replace is true.
         */
        val replacements: List<Path> get() = writes.filter { it.previous != null }.map { it.target }
    }

    fun plan(packId: String, sources: List<Path>, targetModel: ModelIndex? = null, publicAnimations: Boolean = false): Plan {
        require(LocalPackAccess.isLoaded(packId)) { "请先加载目标资产包" }
        require(sources.isNotEmpty()) { "没有可导入的文件" }
        // The revision is stored in the Plan so that commit can detect any change to the pack
        // between planning and confirmation.
        val revision = LocalPackAccess.contentRevision(packId); val root = LocalPackLayout.officialRoot(packId, LocalStorageBoard.RESOURCE)
        // The set is mutable so that a geo file in this batch can register a model that textures
        // and animations in the same batch then match.
        val namespace = LocalPackAssetIdentity.namespace(packId, "dbe"); val models = LocalResourcePackRuntimeBridge.modelsInPack(packId).toMutableSet()
        if (targetModel != null) require(targetModel in models) { "目标模型不属于当前资产包" }
        // distinct drops repeated source paths; each decoded value is thrown away because decoding
        // only validates, and any failure is rethrown as IllegalArgumentException with the file
        // name.
        val files = sources.distinct().map { source ->
            require(Files.isRegularFile(source)) { "只支持文件：$source" }; val name = source.fileName.toString()
            require(name.endsWith(".geo.json") || name.endsWith(".png") || AnimationAssetNaming.isAnimationFile(name)) { "仅支持 .geo.json、.png 和 .animation.json：$name" }
            // The targetId result is unused; only what the call may throw on the stem affects the
            // import.
            LocalPackAssetRename.targetId(LocalPackAssetRename.Kind.NPC, "", stem(name)); val bytes = Files.readAllBytes(source)
            try {
                when {
                    name.endsWith(".geo.json") -> PackModelModule.decode(bytes)
                    // The first 8 bytes must equal the PNG signature; ImageIO.read returns null
                    // for data it cannot decode, which is turned into an error.
                    name.endsWith(".png") -> require(bytes.take(8) == listOf(137, 80, 78, 71, 13, 10, 26, 10).map { it.toByte() }) { "不是 PNG 图片" }.let { ImageIO.read(ByteArrayInputStream(bytes)) ?: throw IllegalArgumentException("无法读取贴图") }
                    else -> AnimationClipSet.CODEC.decode(JsonOps.INSTANCE, JsonParser.parseString(bytes.toString(Charsets.UTF_8))).orThrow
                }
            } catch (e: Throwable) { throw IllegalArgumentException("文件格式错误：$name：${e.message}", e) }
            name to bytes
        }
        // Public-animation mode allows no target model and only animation files.
        require(!publicAnimations || (targetModel == null && files.all { (name, _) -> AnimationAssetNaming.isAnimationFile(name) })) { "公共动画只能导入动画文件" }
        // With a target model, a geo file's stem must equal its path; otherwise an unknown stem
        // becomes a new "entity" model in the pack namespace.
        files.filter { (name, _) -> name.endsWith(".geo.json") }.forEach { (name, _) ->
            val nameId = stem(name); require(targetModel == null || targetModel.location.path == nameId) { "模型文件名称必须与目标模型一致：$nameId" }
            if (models.none { it.location.path == nameId }) models += ModelIndex("entity", ResourceLocation.fromNamespaceAndPath(namespace, nameId))
        }
        val writes = files.map { (name, bytes) ->
            val animation = AnimationAssetNaming.isAnimationFile(name)
            // Public animations go to <namespace>/animation/public/<name>; model animations go to
            // <ns>/animation/<type>.<path>/, e.g. entity.wolf for model entity with path wolf.
            val target = if (publicAnimations) root.resolve("$namespace/animation/public/$name") else {
                val model = matchingModel(stem(name), models, animation); require(targetModel == null || model == targetModel) { "文件名称与目标模型不匹配：$name" }
                if (animation) root.resolve("${model.location.namespace}/animation/${model.type}.${model.location.path}/$name") else {
                    val directory = LocalResourcePackRuntimeBridge.modelSourceDirectory(packId, model) ?: root.resolve("${model.location.namespace}/${model.type}/${model.location.path}")
                    // An existing file counts as the same kind when it has one of the conventional
                    // texture or model names, so an import overwrites it in place instead of
                    // adding a second file; more than one match is rejected.
                    val same = if (!Files.isDirectory(directory)) emptyList() else Files.list(directory).use { paths ->
                        paths.filter(Files::isRegularFile).filter { path -> val file = path.fileName.toString(); if (name.endsWith(".png")) file in setOf("texture.png", "default.png", "${model.location.path}.png", "${model.location.path}.texture", "${model.location.path}.texture.png") else file in setOf("model.json", "default.json", "${model.location.path}.json", "${model.location.path}.geo.json") }.toList()
                    }
                    require(same.size <= 1) { "目标目录有多个同类资源，请先整理：$directory" }; same.singleOrNull() ?: directory.resolve(name)
                }
            }
            // The path is normalized before checkTarget so that ".." segments cannot leave root.
            val absolute = target.toAbsolutePath().normalize(); checkTarget(root, absolute)
            require(!Files.exists(absolute) || Files.isRegularFile(absolute)) { "目标不是文件：$absolute" }
            checkNoDraft(packId, root, absolute)
            Write(absolute, bytes, if (Files.exists(absolute)) Files.readAllBytes(absolute) else null)
        }
        // Two sources with the same file name in different folders would resolve to one target,
        // and this rejects them.
        require(writes.map(Write::target).distinct().size == writes.size) { "本次拖入有多个文件指向同一个资源" }
        return Plan(packId, writes, revision)
    }

    fun commit(plan: Plan, replace: Boolean) {
        val root = LocalPackLayout.officialRoot(plan.packId, LocalStorageBoard.RESOURCE)
        LocalPackAccess.mutateOfficial(
            plan.packId, protectedPaths = {
                require(LocalPackAccess.contentRevision(plan.packId) == plan.revision) { "资产包在确认期间已改变，请重新拖入" }
                plan.writes.forEach { write -> checkTarget(root, write.target); checkNoDraft(plan.packId, root, write.target); val now = if (Files.isRegularFile(write.target)) Files.readAllBytes(write.target) else null; require(now == null && write.previous == null && !Files.exists(write.target) || now != null && write.previous != null && Arrays.equals(now, write.previous)) { "目标在确认期间已改变，请重新拖入：${write.target.fileName}" }; require(write.previous == null || replace) { "需要确认替换：${write.target.fileName}" } }
                // Topmost paths that the writes will newly create, without ones nested in another
                val paths = plan.writes.map { var current = it.target; while (current.parent != root && !Files.exists(current.parent)) current = current.parent; current }.distinct()
                paths.filter { path -> paths.none { it != path && path.startsWith(it) } }
            }, block = {
                plan.writes.forEach { Files.createDirectories(it.target.parent); Files.write(it.target, it.bytes) }
            }
        )
    }

    internal fun matchingModel(name: String, models: Set<ModelIndex>, animation: Boolean): ModelIndex {
        val exact = models.filter { it.location.path == name }
        // An exact path match wins; animations alone fall back to the stem cut at the first '.'
        // and then at the first '_', so "wolf_walk" matches model "wolf".
        val matches = if (exact.isEmpty() && animation) models.filter { it.location.path == name.substringBefore('.').substringBefore('_') } else exact
        require(matches.size == 1) { if (matches.isEmpty()) "找不到同名模型：$name，请先拖入模型" else "同名模型不唯一：$name" }
        return matches.single()
    }
    private fun checkNoDraft(pack: String, root: Path, target: Path) {
        // A draft lives at the same relative path under the draft root, with an optional ".meta"
        // sibling; either one blocks the import.
        val draft = LocalPackLayout.draftRoot(pack, LocalStorageBoard.RESOURCE).resolve(root.relativize(target))
        require(!Files.exists(draft) && !Files.exists(draft.resolveSibling(draft.fileName.toString() + ".meta"))) { "资源有未保存草稿，请先保存或放弃：${target.fileName}" }
    }
    private fun checkTarget(root: Path, target: Path) {
        require(target.startsWith(root) && target != root) { "导入路径超出资源目录" }
        // toRealPath needs an existing file, so the loop climbs to the nearest existing ancestor
        // and resolves symlinks from there.
        var check = target; while (!Files.exists(check)) check = check.parent
        require(check.toRealPath().startsWith(root.toRealPath())) { "目标目录包含指向包外的链接" }
    }
    /**
     * Removes the known extension; animation names are handled by AnimationAssetNaming.fileStem.
     */
    private fun stem(name: String): String = when {
        name.endsWith(".geo.json") -> name.removeSuffix(".geo.json")
        name.endsWith(".png") -> name.removeSuffix(".png")
        else -> AnimationAssetNaming.fileStem(name)
    }
}
