/*
 * Lets a server-side editor turn blank NPC entities into stored templates and back: it saves
 * entities from the world, loads and places templates, copies, moves and deletes. Every write goes
 * through NpcTemplateStorage as a draft, and committing saves also commit that draft. Reads made
 * for editing prefer a draft that holds entity data over the committed template. Each spawned or
 * saved NPC gets its template id and pack id in persistentData, and later saves and copies read
 * them back to choose a target. Entity NBT loses its UUID, position, motion and rotation before it
 * is stored or reused, so a loaded copy keeps the identity and placement of the fresh instance it
 * is loaded into.
 */
package cn.velvatec.npc.server.preset

import cn.velvatec.npc.ai.rotation.runtime.NpcRotationApi
import cn.velvatec.npc.entity.BlankNpcEntity
import cn.velvatec.npc.entity.data.getNpcModelConfig
import cn.velvatec.npc.entity.spawn.BlankNpcSpawnService
import cn.velvatec.npc.server.editor.DbeEditorPermissions
import cn.velvatec.npc.server.entity.NpcDeleteService
import cn.velvatec.pack.EntityAssetPack
import cn.velvatec.tools.storage.npc.NpcTemplateStorage
import cn.velvatec.tools.storage.pack.LocalPackRoots
import cn.velvatec.tools.storage.resource.LocalResourcePackRuntimeBridge
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale
import kotlinx.serialization.json.Json
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.NbtAccounter
import net.minecraft.nbt.NbtIo
import net.minecraft.network.chat.Component
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.phys.BlockHitResult
import net.minecraft.world.phys.HitResult
import net.minecraft.world.phys.Vec3

object NpcLocalFileService {
    private const val SCHEMA_VERSION = 1
    private const val DEFAULT_ID = "default"
    /**
     * Reach in blocks for both the ray that finds a looked-at NPC and the block pick that chooses
     * a spawn point under the cursor.
     */
    private const val LOOK_RANGE = 32.0
    /**
     * Used only to read a modification time for listing; if the file cannot be read, the entry
     * gets 0.
     */
    private const val ENTITY_FILE = "entity.nbt"
    /**
     * Key in the entity's persistentData, written by markSourceTemplate and read by
     * sourceTemplateId.
     */
    private const val SOURCE_TEMPLATE_TAG = "dbe_npc_template_id"
    /**
     * Key in persistentData for the pack id, written by markSourceTemplate and
     * markSourceTemplatePack and read by sourceTemplatePackId.
     */
    private const val SOURCE_TEMPLATE_PACK_TAG = "dbe_npc_template_pack_id"

    /**
     * overwritten is true only if a committed template with the same id existed before the write;
     * a draft alone does not count.
     */
    data class SaveResult(
        val id: String,
        val directory: Path,
        val npcName: String,
        val overwritten: Boolean
    )

    data class LoadResult(
        val id: String,
        val directory: Path,
        val npc: BlankNpcEntity
    )

    data class DeleteResult(
        val id: String,
        val directory: Path
    )

    data class TemplateEntry(
        val id: String,
        val displayName: String,
        val lastModified: Long
    )

    /**
     * Ids with neither a committed template nor a draft are dropped. Entries are sorted newest
     * first by entity file time, so entries whose time could not be read (0) come last.
     */
    fun listTemplates(packId: String = DEFAULT_ID): List<TemplateEntry> {
        return NpcTemplateStorage.listTemplateIds(packId)
            .mapNotNull { id -> readTemplateEntry(id, packId) }
            .sortedByDescending { it.lastModified }
    }

    /**
     * Always targets the default pack, whatever pack the NPC was tagged with. A null rawId lets
     * the id come from the NPC's name.
     */
    fun saveLookedAt(
        player: ServerPlayer,
        rawId: String? = null
    ): SaveResult {
        requireOp(player)
        val npc = findLookedAtNpc(player)
            ?: throw IllegalStateException("准星处没有可保存的空白 NPC")
        return saveNpc(player, npc, rawId = rawId, metadataDisplayName = null, packId = DEFAULT_ID, commit = true)
    }

    /**
     * The pack comes from the NPC's own tag. If rawId cleans to nothing, templateIdForSave falls
     * back to the NPC's name.
     */
    fun saveEntity(
        player: ServerPlayer,
        entityId: Int,
        rawId: String
    ): SaveResult {
        requireOp(player)
        val npc = player.level().getEntity(entityId) as? BlankNpcEntity
            ?: throw IllegalStateException("找不到可保存的空白 NPC")
        return saveNpc(player, npc, rawId = rawId, metadataDisplayName = null, packId = sourceTemplatePackId(npc), commit = true)
    }

    fun saveTemplateEntity(
        player: ServerPlayer,
        npc: BlankNpcEntity,
        rawId: String?,
        packId: String = DEFAULT_ID
    ): SaveResult {
        requireOp(player)
        return saveNpc(player, npc, rawId = rawId, metadataDisplayName = null, packId = packId, commit = true)
    }

    /**
     * With commit false, only the draft is written and the pack model check is skipped. The NPC is
     * still tagged with the saved id.
     */
    fun saveTemplateEntityDraft(
        player: ServerPlayer,
        npc: BlankNpcEntity,
        rawId: String?,
        packId: String = DEFAULT_ID
    ): SaveResult {
        requireOp(player)
        return saveNpc(player, npc, rawId = rawId, metadataDisplayName = null, packId = packId, commit = false)
    }

    fun loadAtCursor(
        player: ServerPlayer,
        rawId: String,
        packId: String = DEFAULT_ID
    ): LoadResult {
        return loadAt(player, rawId, spawnPos = null, packId = packId)
    }

    /**
     * A null spawnPos means the cursor position is used, and the NPC always faces the player's
     * current yaw.
     */
    fun loadAt(
        player: ServerPlayer,
        rawId: String,
        spawnPos: Vec3?,
        packId: String = DEFAULT_ID
    ): LoadResult {
        val loaded = createTemplateEntity(player, rawId, packId)
        return placeTemplateEntity(
            player = player,
            loaded = loaded,
            position = spawnPos ?: cursorSpawnPos(player),
            yaw = player.yRot
        )
    }

    fun createTemplateEntity(
        player: ServerPlayer,
        rawId: String,
        packId: String = DEFAULT_ID
    ): LoadResult {
        return createTemplateEntity(player, rawId, packId, includeDraft = false)
    }

    fun createTemplateEntityForEditing(
        player: ServerPlayer,
        rawId: String,
        packId: String = DEFAULT_ID
    ): LoadResult {
        return createTemplateEntity(player, rawId, packId, includeDraft = true)
    }

    /**
     * The result is not yet in the level; callers such as loadAt pass it to placeTemplateEntity.
     */
    private fun createTemplateEntity(
        player: ServerPlayer,
        rawId: String,
        packId: String,
        includeDraft: Boolean
    ): LoadResult {
        requireOp(player)
        val id = cleanFileId(rawId)
        if (includeDraft) {
            if (!NpcTemplateStorage.existsOrDraft(id, packId)) {
                throw IllegalStateException("NPC 模板不存在：$id")
            }
        } else if (!NpcTemplateStorage.exists(id, packId)) {
            throw IllegalStateException("NPC 模板不存在：$id")
        }
        // For editing, a draft with entity data takes precedence over the committed template
        val template = if (includeDraft) {
            NpcTemplateStorage.readDraft(id, packId).takeIf { it.entityNbt != null }
                ?: NpcTemplateStorage.read(id, packId)
        } else {
            NpcTemplateStorage.read(id, packId)
        }
        val bytes = template.entityNbt
            ?: throw IllegalStateException("NPC 模板不存在：$id")
        // Templates are stored as compressed NBT, the same format saveNpc writes, and the
        // unlimited accounter puts no size cap on the read.
        val nbt = ByteArrayInputStream(bytes).use { NbtIo.readCompressed(it, NbtAccounter.unlimitedHeap()) }
        // Stripping happens before load, so the new entity keeps its own UUID and does not take
        // the stored position.
        sanitizeTemplateEntityNbt(nbt)
        val npc = BlankNpcSpawnService.createForTemplateLoad(player.level())
            ?: throw IllegalStateException("空白 NPC 尚未完成注册")
        npc.load(nbt)
        // A draft may point at a model the pack does not yet contain, so the model is required
        // only when loading committed templates.
        if (!includeDraft) {
            LocalResourcePackRuntimeBridge.requireModel(
                packId,
                npc.getNpcModelConfig().resolveModelIndex()
            )
        }
        EntityAssetPack.bind(npc, packId)
        markSourceTemplate(npc, id, packId)
        npc.setPersistenceRequired()
        // The directory reported is the official one, even when the data came from a draft.
        return LoadResult(id, NpcTemplateStorage.officialDirectory(id, packId), npc)
    }

    /**
     * Builds an untemplated NPC that has not been added to the level, under the fixed id "new_npc"
     * with the pack root as its directory.
     */
    fun createNewEntity(player: ServerPlayer): LoadResult {
        requireOp(player)
        val npc = BlankNpcSpawnService.create(player.level())
            ?: throw IllegalStateException("空白 NPC 尚未完成注册")
        npc.setCustomName(Component.translatable("entity.dbe_npc.default_name"))
        npc.setPersistenceRequired()
        return LoadResult("new_npc", NpcTemplateStorage.officialRoot(), npc)
    }

    /**
     * Does not check permission itself. Pitch is forced to 0, and the collision test runs before
     * the entity is added, so a blocked spot throws without spawning anything.
     */
    fun placeTemplateEntity(
        player: ServerPlayer,
        loaded: LoadResult,
        position: Vec3,
        yaw: Float
    ): LoadResult {
        loaded.npc.moveTo(position.x, position.y, position.z, yaw, 0.0f)
        NpcRotationApi.setImmediateYaw(loaded.npc, yaw)
        loaded.npc.setPersistenceRequired()
        if (!player.level().noCollision(loaded.npc)) {
            throw IllegalStateException("NPC 放置位置被占用：${loaded.id}")
        }
        if (!player.level().addFreshEntity(loaded.npc)) {
            throw IllegalStateException("NPC 生成失败：${loaded.id}")
        }
        return loaded
    }

    fun savePlacedEntity(player: ServerPlayer, entityId: Int): SaveResult {
        requireOp(player)
        val npc = player.level().getEntity(entityId) as? BlankNpcEntity
            ?: throw IllegalStateException("找不到可保存的空白 NPC")
        return saveNpc(player, npc, rawId = sourceTemplateId(npc), metadataDisplayName = null, packId = sourceTemplatePackId(npc), commit = true)
    }

    /**
     * Returns the same id it was given, so the caller can echo it back.
     */
    fun deletePlacedEntity(player: ServerPlayer, entityId: Int): Int {
        requireOp(player)
        val npc = player.level().getEntity(entityId) as? BlankNpcEntity
            ?: throw IllegalStateException("找不到可删除的空白 NPC")
        NpcDeleteService.delete(npc)
        return entityId
    }

    /**
     * Moves first and then tests for collision. If the spot is blocked, it restores the old
     * position and yaw and then throws. Pitch is set to 0 in both cases.
     */
    fun movePlacedEntity(
        player: ServerPlayer,
        entityId: Int,
        position: Vec3,
        yaw: Float? = null
    ): Int {
        requireOp(player)
        val npc = player.level().getEntity(entityId) as? BlankNpcEntity
            ?: throw IllegalStateException("找不到可拖动的空白 NPC")
        val old = npc.position()
        val oldYaw = npc.yRot
        npc.moveTo(position.x, position.y, position.z, yaw ?: oldYaw, 0.0f)
        if (!player.level().noCollision(npc)) {
            npc.moveTo(old.x, old.y, old.z, oldYaw, 0.0f)
            throw IllegalStateException("NPC 目标位置被占用")
        }
        return entityId
    }

    /**
     * The copy is spawned in the world but not written to storage. It carries the source's
     * template id, or the cleaned name if there is none, so a later savePlacedEntity writes over
     * that template.
     */
    fun copyPlacedEntity(
        player: ServerPlayer,
        entityId: Int,
        position: Vec3,
        yaw: Float? = null
    ): LoadResult {
        requireOp(player)
        val source = player.level().getEntity(entityId) as? BlankNpcEntity
            ?: throw IllegalStateException("找不到可复制的空白 NPC")
        val sourceId = sourceTemplateId(source)
            ?: cleanFileId(source.customName?.string ?: source.name.string)
        val sourcePackId = sourceTemplatePackId(source)
        val nbt = CompoundTag()
        // If saveAsPassenger returns false, save() still fills the tag, so the copy gets entity
        // data either way.
        if (!source.saveAsPassenger(nbt)) {
            source.save(nbt)
        }
        sanitizeTemplateEntityNbt(nbt)
        val copy = BlankNpcSpawnService.createForTemplateLoad(player.level())
            ?: throw IllegalStateException("空白 NPC 尚未完成注册")
        copy.load(nbt)
        markSourceTemplate(copy, sourceId, sourcePackId)
        copy.setPersistenceRequired()
        val loaded = LoadResult(sourceId, NpcTemplateStorage.officialDirectory(sourceId, sourcePackId), copy)
        return placeTemplateEntity(player, loaded, position, yaw ?: source.yRot)
    }

    fun deleteTemplate(player: ServerPlayer, rawId: String, packId: String = DEFAULT_ID): DeleteResult {
        requireOp(player)
        return deleteTemplateById(rawId, packId)
    }

    /**
     * The copy is written as a draft and then committed. A failed commit throws after the draft
     * has already been written.
     */
    fun copyTemplate(player: ServerPlayer, rawId: String, packId: String = DEFAULT_ID): SaveResult {
        requireOp(player)
        val result = copyTemplateDraft(player.gameProfile.name, rawId, packId)
        if (!NpcTemplateStorage.commit(result.id, packId).ok) {
            throw IllegalStateException("NPC 模板复制提交失败：${result.id}")
        }
        return result
    }

    /**
     * Does not check permission; savedBy is stored as given. For example, source "guard" becomes
     * "guard_copy", or "guard_copy_2" when that id is taken as a template or a draft. The new
     * display name is also written into the entity NBT's CustomName.
     */
    fun copyTemplateDraft(savedBy: String, rawId: String, packId: String = DEFAULT_ID): SaveResult {
        val sourceId = cleanFileId(rawId)
        if (!NpcTemplateStorage.existsOrDraft(sourceId, packId)) {
            throw IllegalStateException("NPC 模板不存在：$sourceId")
        }
        val source = NpcTemplateStorage.readDraft(sourceId, packId).takeIf { it.entityNbt != null }
            ?: NpcTemplateStorage.read(sourceId, packId)
        val entityNbt = source.entityNbt
            ?: throw IllegalStateException("NPC 模板不存在：$sourceId")
        val sourceMetadata = readMetadata(source.metadataJson)
        val nextId = nextCopyId(sourceId, packId)
        // The display name falls back to the source id when the metadata is missing, unreadable or
        // blank.
        val nextName = nextCopyName(sourceMetadata?.displayName?.ifBlank { null } ?: sourceId, packId)
        val metadata = NpcTemplateMetadata(
            schemaVersion = SCHEMA_VERSION,
            id = nextId,
            displayName = nextName,
            savedBy = savedBy,
            savedAtMillis = System.currentTimeMillis()
        )
        val write = NpcTemplateStorage.writeDraft(
            id = nextId,
            metadataJson = NpcTemplateMetadataCodec.encode(metadata),
            entityNbt = withTemplateName(entityNbt, nextName),
            packId = packId
        )
        if (!write.ok) throw IllegalStateException("NPC 模板复制草稿写入失败：$nextId")
        return SaveResult(nextId, NpcTemplateStorage.officialDirectory(nextId, packId), nextName, false)
    }

    /**
     * The passed npc is changed: it gets the copy name as its custom name, and saveNpc retags it
     * with the new id. The source must exist as a committed template; a draft-only source throws.
     */
    fun copyTemplateEntity(
        player: ServerPlayer,
        rawId: String,
        npc: BlankNpcEntity,
        packId: String = DEFAULT_ID
    ): SaveResult {
        requireOp(player)
        val sourceId = cleanFileId(rawId)
        if (!NpcTemplateStorage.exists(sourceId, packId)) {
            throw IllegalStateException("NPC 模板不存在：$sourceId")
        }
        val sourceMetadata = readMetadata(NpcTemplateStorage.read(sourceId, packId).metadataJson)
        val nextName = nextCopyName(sourceMetadata?.displayName?.ifBlank { null } ?: sourceId, packId)
        npc.setCustomName(Component.literal(nextName))
        return saveNpc(
            player = player,
            npc = npc,
            rawId = nextCopyId(sourceId, packId),
            metadataDisplayName = nextName,
            packId = packId,
            commit = true
        )
    }

    /**
     * Deletion is a staged delete followed by a commit; a failure at either step throws with its
     * own message.
     */
    internal fun deleteTemplateById(rawId: String, packId: String = DEFAULT_ID): DeleteResult {
        val id = cleanFileId(rawId)
        val directory = NpcTemplateStorage.officialDirectory(id, packId)
        if (!NpcTemplateStorage.exists(id, packId)) {
            throw IllegalStateException("NPC 模板不存在：$id")
        }
        if (!NpcTemplateStorage.stageDelete(id, packId).ok) {
            throw IllegalStateException("NPC 模板删除草稿创建失败：$id")
        }
        if (!NpcTemplateStorage.commit(id, packId).ok) {
            throw IllegalStateException("NPC 模板删除提交失败：$id")
        }
        // Makes sure the pack root exists after the commit; createDirectories does nothing if it
        // already exists.
        Files.createDirectories(root(packId))
        return DeleteResult(id, directory)
    }

    fun root(packId: String = DEFAULT_ID): Path = NpcTemplateStorage.officialRoot(packId)

    /**
     * Maps input that cleans to nothing, such as "!!!", onto the shared id "default".
     */
    internal fun cleanFileId(raw: String): String {
        return cleanFileIdOrNull(raw) ?: DEFAULT_ID
    }

    /**
     * A rawId that cleans to nothing is ignored in favour of the name rather than turned into
     * "default". For example, rawId "!!!" with name "Guard" gives "Guard"; only if both clean to
     * nothing is the result "default".
     */
    internal fun templateIdForSave(rawId: String?, npcName: String): String {
        return rawId?.let(::cleanFileIdOrNull) ?: cleanFileId(npcName)
    }

    /**
     * Removes both the int-array UUID key and the UUIDMost/UUIDLeast pair. It changes the tag in
     * place and returns that same tag.
     */
    internal fun sanitizeTemplateEntityNbt(nbt: CompoundTag): CompoundTag {
        nbt.remove("UUID")
        nbt.remove("UUIDMost")
        nbt.remove("UUIDLeast")
        nbt.remove("Pos")
        nbt.remove("Motion")
        nbt.remove("Rotation")
        return nbt
    }

    fun markSourceTemplate(npc: BlankNpcEntity, rawId: String, packId: String = DEFAULT_ID) {
        npc.persistentData.putString(SOURCE_TEMPLATE_TAG, cleanFileId(rawId))
        npc.persistentData.putString(SOURCE_TEMPLATE_PACK_TAG, LocalPackRoots.safePackId(packId))
    }

    fun markSourceTemplatePack(npc: BlankNpcEntity, packId: String) {
        npc.persistentData.putString(SOURCE_TEMPLATE_PACK_TAG, LocalPackRoots.safePackId(packId))
    }

    /**
     * A missing or blank tag yields null; any other value is passed through cleanFileId again.
     */
    fun sourceTemplateId(npc: BlankNpcEntity): String? {
        return npc.persistentData.getString(SOURCE_TEMPLATE_TAG).takeIf { it.isNotBlank() }?.let(::cleanFileId)
    }

    /**
     * Never returns null. A missing tag is passed to safePackId as well, so that function decides
     * the fallback pack.
     */
    fun sourceTemplatePackId(npc: BlankNpcEntity): String {
        return LocalPackRoots.safePackId(npc.persistentData.getString(SOURCE_TEMPLATE_PACK_TAG))
    }

    private fun saveNpc(
        player: ServerPlayer,
        npc: BlankNpcEntity,
        rawId: String?,
        metadataDisplayName: String?,
        packId: String,
        commit: Boolean
    ): SaveResult {
        // The custom name is used if set; otherwise the entity's default name.
        val npcName = npc.customName?.string ?: npc.name.string
        if (commit) {
            LocalResourcePackRuntimeBridge.requireModel(
                packId,
                npc.getNpcModelConfig().resolveModelIndex()
            )
        }
        val id = templateIdForSave(rawId, npcName)
        // Display names are compared case-insensitively, and entries with the same id are skipped.
        // This lets a template be re-saved under its own id but stops a second id from reusing its
        // name.
        val duplicateName = listTemplates(packId).any { entry ->
            entry.id != id && entry.displayName.equals(npcName.trim(), ignoreCase = true)
        }
        if (duplicateName) {
            throw IllegalArgumentException("NPC 名称已存在：$npcName")
        }
        val directory = NpcTemplateStorage.officialDirectory(id, packId)
        // Checked before writing and against committed templates only, so a first save, or a save
        // over a draft-only id, reports false.
        val overwritten = NpcTemplateStorage.exists(id, packId)
        val nbt = CompoundTag()
        if (!npc.saveAsPassenger(nbt)) {
            npc.save(nbt)
        }
        sanitizeTemplateEntityNbt(nbt)
        // An explicit metadata name is used unless it is blank; after that the NPC name, and if
        // that is blank too, the id.
        val displayName = metadataDisplayName?.ifBlank { id } ?: npcName.ifBlank { id }
        val metadata = NpcTemplateMetadata(
            schemaVersion = SCHEMA_VERSION,
            id = id,
            displayName = displayName,
            savedBy = player.gameProfile.name,
            savedAtMillis = System.currentTimeMillis()
        )
        val entityBytes = ByteArrayOutputStream().use { out ->
            NbtIo.writeCompressed(nbt, out)
            out.toByteArray()
        }
        val write = NpcTemplateStorage.writeDraft(
            id = id,
            metadataJson = NpcTemplateMetadataCodec.encode(metadata),
            entityNbt = entityBytes,
            packId = packId
        )
        if (!write.ok) throw IllegalStateException("NPC 模板草稿写入失败：$id")
        // Only committing saves promote the draft; a draft save stops after writing.
        if (commit && !NpcTemplateStorage.commit(id, packId).ok) {
            throw IllegalStateException("NPC 模板保存提交失败：$id")
        }
        // Tagging after a successful write means later savePlacedEntity and copy calls target this
        // id and pack.
        markSourceTemplate(npc, id, packId)
        return SaveResult(id, directory, metadataDisplayName?.ifBlank { npcName } ?: npcName, overwritten)
    }

    /**
     * Trims the input, replaces every char that is not a letter, digit, '_', '.' or '-' with '_',
     * then strips those marks from both ends. For example, "  My NPC! " becomes "My NPC!", then
     * "My_NPC_", then "My_NPC".
     */
    private fun cleanFileIdOrNull(raw: String): String? {
        return raw.trim()
            .replace(Regex("[^\\p{L}\\p{N}_.-]"), "_")
            .trim('.', '_', '-')
            .ifBlank { null }
    }

    /**
     * The name comes from a draft with entity data if there is one, but the time always comes from
     * the official directory's entity file. Any failure to read that time gives 0.
     */
    private fun readTemplateEntry(id: String, packId: String): TemplateEntry? {
        if (!NpcTemplateStorage.existsOrDraft(id, packId)) return null
        val template = NpcTemplateStorage.readDraft(id, packId).takeIf { it.entityNbt != null }
            ?: NpcTemplateStorage.read(id, packId)
        val metadata = readMetadata(template.metadataJson)
        val displayName = metadata?.displayName?.trim()?.ifBlank { null } ?: id
        val lastModified = runCatching {
            Files.getLastModifiedTime(NpcTemplateStorage.officialDirectory(id, packId).resolve(ENTITY_FILE)).toMillis()
        }.getOrDefault(0L)
        return TemplateEntry(id = id, displayName = displayName, lastModified = lastModified)
    }

    /**
     * Drafts count as taken, so an uncommitted copy's id is not handed out again. Numbering starts
     * at 2: "x_copy", then "x_copy_2", then "x_copy_3".
     */
    private fun nextCopyId(sourceId: String, packId: String): String {
        val base = "${cleanFileId(sourceId)}_copy"
        if (!NpcTemplateStorage.existsOrDraft(base, packId)) return base
        var index = 2
        while (true) {
            val candidate = "${base}_$index"
            if (!NpcTemplateStorage.existsOrDraft(candidate, packId)) return candidate
            index++
        }
    }

    /**
     * The id defaults to the cleaned name. Both the id (including drafts) and the case-insensitive
     * display name must be unused.
     */
    internal fun requireNewTemplateName(name: String, packId: String, id: String = cleanFileId(name)) {
        if (NpcTemplateStorage.existsOrDraft(id, packId)) {
            throw IllegalArgumentException("NPC ID 已存在：$id")
        }
        val duplicateName = listTemplates(packId).any { entry ->
            entry.displayName.equals(name.trim(), ignoreCase = true)
        }
        if (duplicateName) throw IllegalArgumentException("NPC 名称已存在：$name")
    }

    /**
     * Only names returned by listTemplates count, compared in lowercase. For example, "Guard" with
     * "guard_copy" already present gives "Guard_copy_2".
     */
    private fun nextCopyName(sourceName: String, packId: String): String {
        val existingNames = listTemplates(packId).map { it.displayName.lowercase(Locale.ROOT) }.toSet()
        val base = "${sourceName}_copy"
        var candidate = base
        var index = 2
        while (candidate.lowercase(Locale.ROOT) in existingNames) {
            candidate = "${base}_${index++}"
        }
        return candidate
    }

    /**
     * If the bytes cannot be read as compressed NBT, they are returned unchanged. Otherwise
     * CustomName is set to the name encoded as a JSON string; for example, Bob becomes "\"Bob\"",
     * the JSON string form of a text component.
     */
    fun withTemplateName(bytes: ByteArray, name: String): ByteArray {
        val nbt = runCatching {
            ByteArrayInputStream(bytes).use { NbtIo.readCompressed(it, NbtAccounter.unlimitedHeap()) }
        }.getOrNull() ?: return bytes
        nbt.putString("CustomName", Json.encodeToString(kotlinx.serialization.serializer<String>(), name))
        return ByteArrayOutputStream().use { out ->
            NbtIo.writeCompressed(nbt, out)
            out.toByteArray()
        }
    }

    /**
     * Null, blank or undecodable metadata all yield null, and callers then fall back to the
     * template id.
     */
    private fun readMetadata(raw: String?): NpcTemplateMetadata? {
        val text = raw
        if (text.isNullOrBlank()) return null
        return runCatching { NpcTemplateMetadataCodec.decode(text) }.getOrNull()
    }

    /**
     * The search box covers the whole view ray plus one block. Each live NPC's box is widened by
     * 0.3 to make near misses count, and among the NPCs the ray hits, the one nearest the eye by
     * squared distance wins.
     */
    private fun findLookedAtNpc(player: ServerPlayer): BlankNpcEntity? {
        val eye = player.eyePosition
        val view = player.lookAngle
        val end = eye.add(view.scale(LOOK_RANGE))
        val searchBox = player.boundingBox.expandTowards(view.scale(LOOK_RANGE)).inflate(1.0)
        return player.level().getEntitiesOfClass(BlankNpcEntity::class.java, searchBox) {
            it.isAlive
        }.mapNotNull { npc ->
            val box = npc.boundingBox.inflate(0.3)
            val hit = box.clip(eye, end).orElse(null) ?: return@mapNotNull null
            npc to eye.distanceToSqr(hit)
        }.minByOrNull { it.second }?.first
    }

    /**
     * On a block hit, the NPC goes in the block next to the hit face, centred on x and z at the
     * block's bottom. Otherwise it goes three blocks ahead in the player's facing direction.
     * Fluids are not picked.
     */
    private fun cursorSpawnPos(player: ServerPlayer): Vec3 {
        val hit = player.pick(LOOK_RANGE, 0.0f, false)
        if (hit.type == HitResult.Type.BLOCK && hit is BlockHitResult) {
            val pos = hit.blockPos.relative(hit.direction)
            return Vec3(pos.x + 0.5, pos.y.toDouble(), pos.z + 0.5)
        }
        val fallback = player.blockPosition().relative(player.direction, 3)
        return Vec3(fallback.x + 0.5, fallback.y.toDouble(), fallback.z + 0.5)
    }

    /**
     * Every permission failure throws IllegalStateException, the same type the other failures here
     * use.
     */
    private fun requireOp(player: ServerPlayer) {
        if (!DbeEditorPermissions.canEdit(player)) {
            throw IllegalStateException("需要OP权限")
        }
    }
}
