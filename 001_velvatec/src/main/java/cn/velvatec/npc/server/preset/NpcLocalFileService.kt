/*
 * Saves blank NPC entities into a local template store, and spawns, moves, copies and deletes them
 * in the world for players who pass the editor permission check. Saving writes the entity's NBT,
 * minus identity and placement tags, as compressed bytes. It adds JSON metadata, writes both as a
 * draft and then commits the draft. Loading reverses this: it reads and sanitizes the NBT, loads
 * it into a fresh entity, and places it. Entities made from or saved to a template carry the
 * template id and pack id in their persistent data, so later save and copy calls find their way
 * back to the same template.
 */
package cn.velvatec.npc.server.preset

import cn.velvatec.npc.ai.rotation.runtime.NpcRotationApi
import cn.velvatec.npc.entity.BlankNpcEntity
import cn.velvatec.npc.entity.spawn.BlankNpcSpawnService
import cn.velvatec.npc.server.editor.DbeEditorPermissions
import cn.velvatec.npc.server.entity.NpcDeleteService
import cn.velvatec.tools.storage.npc.NpcTemplateStorage
import cn.velvatec.tools.storage.pack.LocalPackRoots
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path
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
     * Reach in blocks, used both for the entity ray in findLookedAtNpc and for the block pick in
     * cursorSpawnPos.
     */
    private const val LOOK_RANGE = 32.0
    private const val ENTITY_FILE = "entity.nbt"
    /**
     * These keys in the entity's persistent data link a placed NPC to its template;
     * savePlacedEntity and copyPlacedEntity read them back.
     */
    private const val SOURCE_TEMPLATE_TAG = "dbe_npc_template_id"
    private const val SOURCE_TEMPLATE_PACK_TAG = "dbe_npc_template_pack_id"

    /**
     * Ids whose template no longer exists are dropped. The rest are sorted newest first by the
     * modification time of entity.nbt, and entries whose time cannot be read get 0, so they sort
     * last.
     */
    fun listTemplates(packId: String = DEFAULT_ID): List<TemplateEntry> =
        NpcTemplateStorage.listTemplateIds(packId)
            .mapNotNull { readTemplateEntry(it, packId) }
            .sortedByDescending { it.lastModified }

    fun saveLookedAt(player: ServerPlayer, rawId: String? = null): SaveResult {
        requireOp(player)
        val npc = findLookedAtNpc(player) ?: error("准星处没有可保存的空白 NPC")
        return saveNpc(player, npc, rawId)
    }

    fun saveEntity(player: ServerPlayer, entityId: Int, rawId: String): SaveResult {
        requireOp(player)
        val npc = player.level().getEntity(entityId) as? BlankNpcEntity ?: error("找不到可保存的空白 NPC")
        // When the entity has no source pack tag, the pack comes from whatever
        // sourceTemplatePackId derives.
        return saveNpc(player, npc, rawId, packId = sourceTemplatePackId(npc))
    }

    fun saveTemplateEntity(
        player: ServerPlayer,
        npc: BlankNpcEntity,
        rawId: String?,
        packId: String = DEFAULT_ID
    ): SaveResult {
        requireOp(player)
        return saveNpc(player, npc, rawId, packId = packId)
    }

    fun loadAtCursor(player: ServerPlayer, rawId: String, packId: String = DEFAULT_ID): LoadResult {
        // Passing a null position makes loadAt spawn at the block the player is looking at.
        return loadAt(player, rawId, null, packId)
    }

    fun loadAt(player: ServerPlayer, rawId: String, spawnPos: Vec3?, packId: String = DEFAULT_ID): LoadResult {
        // The permission check happens inside createTemplateEntity, since neither this method nor
        // placeTemplateEntity checks it.
        val loaded = createTemplateEntity(player, rawId, packId)
        val position = spawnPos ?: cursorSpawnPos(player)
        return placeTemplateEntity(player, loaded, position, player.yRot)
    }

    fun createTemplateEntity(player: ServerPlayer, rawId: String, packId: String = DEFAULT_ID): LoadResult {
        requireOp(player)
        val id = cleanFileId(rawId)
        // Both a missing template and a template without entity bytes raise the same error.
        if (!NpcTemplateStorage.exists(id, packId)) error("NPC 模板不存在：$id")
        val template = NpcTemplateStorage.read(id, packId)
        val entityNbt = template.entityNbt ?: error("NPC 模板不存在：$id")
        val nbt = ByteArrayInputStream(entityNbt).use { NbtIo.readCompressed(it, NbtAccounter.unlimitedHeap()) }
        sanitizeTemplateEntityNbt(nbt)
        val npc = BlankNpcSpawnService.createForTemplateLoad(player.level())
            ?: error("空白 NPC 尚未完成注册")
        // The sanitized tag has no UUID or Pos, so the entity keeps the identity it was created
        // with and stays unpositioned until placeTemplateEntity moves it.
        npc.load(nbt)
        // Tags are marked after load, so any source tags carried in the stored NBT cannot replace
        // this template's id and pack.
        markSourceTemplate(npc, id, packId)
        npc.setPersistenceRequired()
        return LoadResult(id, NpcTemplateStorage.officialDirectory(id, packId), npc)
    }

    fun createNewEntity(player: ServerPlayer): LoadResult {
        requireOp(player)
        val npc = BlankNpcSpawnService.create(player.level()) ?: error("空白 NPC 尚未完成注册")
        npc.customName = Component.translatable("entity.dbe_npc.default_name")
        npc.setPersistenceRequired()
        // The entity is neither marked with a source template nor placed, so a later
        // savePlacedEntity falls back to the NPC's name for the template id.
        return LoadResult("new_npc", NpcTemplateStorage.officialRoot(), npc)
    }

    fun placeTemplateEntity(player: ServerPlayer, loaded: LoadResult, position: Vec3, yaw: Float): LoadResult {
        loaded.npc.moveTo(position.x, position.y, position.z, yaw, 0.0f)
        NpcRotationApi.setImmediateYaw(loaded.npc, yaw)
        loaded.npc.setPersistenceRequired()
        // The collision check runs before the entity joins the level, so a blocked spot throws and
        // leaves nothing spawned.
        if (!player.level().noCollision(loaded.npc)) error("NPC 放置位置被占用：${loaded.id}")
        if (!player.level().addFreshEntity(loaded.npc)) error("NPC 生成失败：${loaded.id}")
        return loaded
    }

    fun savePlacedEntity(player: ServerPlayer, entityId: Int): SaveResult {
        requireOp(player)
        val npc = player.level().getEntity(entityId) as? BlankNpcEntity ?: error("找不到可保存的空白 NPC")
        // An unmarked NPC passes null, so templateIdForSave derives the id from its name.
        return saveNpc(player, npc, sourceTemplateId(npc), packId = sourceTemplatePackId(npc))
    }

    fun deletePlacedEntity(player: ServerPlayer, entityId: Int): Int {
        requireOp(player)
        val npc = player.level().getEntity(entityId) as? BlankNpcEntity ?: error("找不到可删除的空白 NPC")
        NpcDeleteService.delete(npc)
        return entityId
    }

    fun movePlacedEntity(player: ServerPlayer, entityId: Int, position: Vec3, yaw: Float? = null): Int {
        requireOp(player)
        val npc = player.level().getEntity(entityId) as? BlankNpcEntity ?: error("找不到可拖动的空白 NPC")
        val old = npc.position()
        val oldYaw = npc.yRot
        npc.moveTo(position.x, position.y, position.z, yaw ?: oldYaw, 0.0f)
        // If the target is blocked, the NPC goes back to its old position and yaw before the
        // error, though pitch stays reset to 0.
        if (!player.level().noCollision(npc)) {
            npc.moveTo(old.x, old.y, old.z, oldYaw, 0.0f)
            error("NPC 目标位置被占用")
        }
        return entityId
    }

    fun copyPlacedEntity(player: ServerPlayer, entityId: Int, position: Vec3, yaw: Float? = null): LoadResult {
        requireOp(player)
        val source = player.level().getEntity(entityId) as? BlankNpcEntity ?: error("找不到可复制的空白 NPC")
        // Without a source tag, the copy is named after the cleaned display name, e.g. "Shop
        // Keeper" becomes "Shop_Keeper".
        val sourceId = sourceTemplateId(source) ?: cleanFileId(source.customName?.string ?: source.name.string)
        val sourcePackId = sourceTemplatePackId(source)
        val nbt = CompoundTag()
        // When saveAsPassenger declines to write and returns false, save fills the tag directly;
        // saveNpc uses the same fallback.
        if (!source.saveAsPassenger(nbt)) {
            source.save(nbt)
        }
        // Removing UUID makes the copy keep its own new identity instead of clashing with the
        // source entity.
        sanitizeTemplateEntityNbt(nbt)
        val copy = BlankNpcSpawnService.createForTemplateLoad(player.level()) ?: error("空白 NPC 尚未完成注册")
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

    fun copyTemplate(player: ServerPlayer, rawId: String, packId: String = DEFAULT_ID): SaveResult {
        requireOp(player)
        val sourceId = cleanFileId(rawId)
        if (!NpcTemplateStorage.exists(sourceId, packId)) error("NPC 模板不存在：$sourceId")
        val source = NpcTemplateStorage.read(sourceId, packId)
        val entityNbt = source.entityNbt ?: error("NPC 模板不存在：$sourceId")
        val sourceMetadata = readMetadata(source.metadataJson)
        // The stored entity bytes are reused unchanged; only the metadata is rebuilt under the new
        // id.
        val nextId = nextCopyId(sourceId, packId)
        // For example, a display name of "Guard" gives "Guard_copy", and a blank or unreadable
        // name falls back to sourceId plus "_copy".
        val displayName = "${sourceMetadata?.displayName?.takeIf { it.isNotBlank() } ?: sourceId}_copy"
        val metadata = NpcTemplateMetadata(
            schemaVersion = SCHEMA_VERSION,
            id = nextId,
            displayName = displayName,
            createdBy = player.gameProfile.name,
            createdAt = System.currentTimeMillis()
        )
        NpcTemplateStorage.writeDraft(nextId, NpcTemplateMetadataCodec.encode(metadata), entityNbt, packId).let {
            if (!it.ok) error("NPC 模板复制草稿写入失败：$nextId")
        }
        NpcTemplateStorage.commit(nextId, packId).let {
            if (!it.ok) error("NPC 模板复制提交失败：$nextId")
        }
        // The overwritten flag is false because nextCopyId picked an id that did not exist when
        // checked.
        return SaveResult(nextId, NpcTemplateStorage.officialDirectory(nextId, packId), displayName, false)
    }

    fun copyTemplateEntity(
        player: ServerPlayer,
        rawId: String,
        npc: BlankNpcEntity,
        packId: String = DEFAULT_ID
    ): SaveResult {
        requireOp(player)
        val sourceId = cleanFileId(rawId)
        if (!NpcTemplateStorage.exists(sourceId, packId)) error("NPC 模板不存在：$sourceId")
        val sourceMetadata = readMetadata(NpcTemplateStorage.read(sourceId, packId).metadataJson)
        val displayName = "${sourceMetadata?.displayName?.takeIf { it.isNotBlank() } ?: sourceId}_copy"
        // The entity passed in is what gets saved; only the display name comes from the source
        // template's metadata.
        return saveNpc(player, npc, nextCopyId(sourceId, packId), displayName, packId)
    }

    internal fun deleteTemplateById(rawId: String, packId: String = DEFAULT_ID): DeleteResult {
        val id = cleanFileId(rawId)
        // The directory is resolved before deletion, so the result still reports where the
        // template lived.
        val directory = NpcTemplateStorage.officialDirectory(id, packId)
        if (!NpcTemplateStorage.exists(id, packId)) error("NPC 模板不存在：$id")
        NpcTemplateStorage.stageDelete(id, packId).let {
            if (!it.ok) error("NPC 模板删除草稿创建失败：$id")
        }
        NpcTemplateStorage.commit(id, packId).let {
            if (!it.ok) error("NPC 模板删除提交失败：$id")
        }
        // Recreating the pack root means later listing and saving still find the directory after
        // the commit.
        Files.createDirectories(root(packId))
        return DeleteResult(id, directory)
    }

    fun root(packId: String = DEFAULT_ID): Path = NpcTemplateStorage.officialRoot(packId)

    /**
     * Ids that clean down to nothing, such as "..." or "   ", all map to "default".
     */
    internal fun cleanFileId(raw: String): String =
        cleanFileIdOrNull(raw) ?: DEFAULT_ID

    /**
     * A rawId that is null or cleans to nothing falls back to the NPC name. For example, rawId "
     * " with name "Shop Keeper" gives "Shop_Keeper".
     */
    internal fun templateIdForSave(rawId: String?, npcName: String): String =
        rawId?.let(::cleanFileIdOrNull) ?: cleanFileId(npcName)

    // Drops identity and placement data so a template can be spawned anywhere as a fresh entity.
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
        // The id is cleaned and the pack id passed through safePackId before storing, so the tags
        // hold the same forms that the save and load paths use.
        npc.persistentData.putString(SOURCE_TEMPLATE_TAG, cleanFileId(rawId))
        npc.persistentData.putString(SOURCE_TEMPLATE_PACK_TAG, LocalPackRoots.safePackId(packId))
    }

    /**
     * Only the pack tag changes here; an existing template id tag stays as it was.
     */
    fun markSourceTemplatePack(npc: BlankNpcEntity, packId: String) {
        npc.persistentData.putString(SOURCE_TEMPLATE_PACK_TAG, LocalPackRoots.safePackId(packId))
    }

    fun sourceTemplateId(npc: BlankNpcEntity): String? =
        npc.persistentData.getString(SOURCE_TEMPLATE_TAG).takeIf { it.isNotBlank() }?.let(::cleanFileId)

    fun sourceTemplatePackId(npc: BlankNpcEntity): String =
        LocalPackRoots.safePackId(npc.persistentData.getString(SOURCE_TEMPLATE_PACK_TAG))

    private fun saveNpc(
        player: ServerPlayer,
        npc: BlankNpcEntity,
        rawId: String?,
        metadataDisplayName: String? = null,
        packId: String = DEFAULT_ID
    ): SaveResult {
        val npcName = npc.customName?.string ?: npc.name.string
        val id = templateIdForSave(rawId, npcName)
        val directory = NpcTemplateStorage.officialDirectory(id, packId)
        // Existence is checked before writing, so overwritten tells whether this save replaced an
        // existing template.
        val overwritten = NpcTemplateStorage.exists(id, packId)
        val nbt = CompoundTag()
        if (!npc.saveAsPassenger(nbt)) npc.save(nbt)
        sanitizeTemplateEntityNbt(nbt)
        // The metadata name prefers the explicit display name and falls back to the NPC name,
        // using the id when the chosen one is blank. The result's npcName below instead falls back
        // to the NPC name, not the id.
        val name = metadataDisplayName?.ifBlank { id } ?: npcName.ifBlank { id }
        val metadata = NpcTemplateMetadata(
            schemaVersion = SCHEMA_VERSION,
            id = id,
            displayName = name,
            createdBy = player.gameProfile.name,
            createdAt = System.currentTimeMillis()
        )
        val entityBytes = ByteArrayOutputStream().use { output ->
            NbtIo.writeCompressed(nbt, output)
            output.toByteArray()
        }
        // The draft is written first and only becomes the official template through commit, and
        // either step failing throws.
        NpcTemplateStorage.writeDraft(
            templateId = id,
            metadataJson = NpcTemplateMetadataCodec.encode(metadata),
            entityNbt = entityBytes,
            packId = packId
        ).let {
            if (!it.ok) error("NPC 模板草稿写入失败：$id")
        }
        NpcTemplateStorage.commit(id, packId).let {
            if (!it.ok) error("NPC 模板保存提交失败：$id")
        }
        // Marking after a successful commit points the NPC at the id just saved, so a later
        // savePlacedEntity overwrites this template.
        markSourceTemplate(npc, id, packId)
        return SaveResult(id, directory, metadataDisplayName?.takeIf { it.isNotBlank() } ?: npcName, overwritten)
    }

    // Replaces characters unsafe for file names and trims leading/trailing separators.
    private fun cleanFileIdOrNull(raw: String): String? =
        raw.trim()
            .replace(Regex("[^\\p{L}\\p{N}_.-]"), "_")
            .trim('.', '_', '-')
            .takeIf { it.isNotBlank() }

    /**
     * Templates listed by id but no longer existing return null and are filtered out by
     * listTemplates.
     */
    private fun readTemplateEntry(id: String, packId: String): TemplateEntry? {
        if (!NpcTemplateStorage.exists(id, packId)) return null
        val metadata = readMetadata(NpcTemplateStorage.read(id, packId).metadataJson)
        // Missing, blank or undecodable metadata shows the template id instead.
        val displayName = metadata?.displayName?.trim().orEmpty().ifBlank { id }
        val lastModified = runCatching {
            Files.getLastModifiedTime(NpcTemplateStorage.officialDirectory(id, packId).resolve(ENTITY_FILE)).toMillis()
        }.getOrDefault(0L)
        return TemplateEntry(id, displayName, lastModified)
    }

    private fun nextCopyId(sourceId: String, packId: String): String {
        // For example, "guard" yields "guard_copy", then "guard_copy_2", "guard_copy_3" and so on,
        // up to the first id not yet stored in this pack.
        val base = cleanFileId(sourceId) + "_copy"
        if (!NpcTemplateStorage.exists(base, packId)) return base
        var index = 2
        while (true) {
            val candidate = "${base}_$index"
            if (!NpcTemplateStorage.exists(candidate, packId)) return candidate
            index++
        }
    }

    private fun readMetadata(raw: String?): NpcTemplateMetadata? {
        if (raw.isNullOrBlank()) return null
        // Decode failures are swallowed, so corrupt metadata reads as absent rather than failing
        // the caller.
        return runCatching { NpcTemplateMetadataCodec.decode(raw) }.getOrNull()
    }

    private fun findLookedAtNpc(player: ServerPlayer): BlankNpcEntity? {
        val eye = player.eyePosition
        val look = player.lookAngle
        val end = eye.add(look.scale(LOOK_RANGE))
        // The box is the player's own box stretched 32 blocks along the view and grown by 1, so it
        // contains every NPC the ray could reach.
        val searchBox = player.boundingBox.expandTowards(look.scale(LOOK_RANGE)).inflate(1.0)
        return player.level()
            .getEntitiesOfClass(BlankNpcEntity::class.java, searchBox) { it.isAlive }
            .mapNotNull { npc ->
                val clip = npc.boundingBox.inflate(0.3).clip(eye, end).orElse(null) ?: return@mapNotNull null
                npc to eye.distanceToSqr(clip)
            }
            .minByOrNull { it.second }
            ?.first
    }

    private fun cursorSpawnPos(player: ServerPlayer): Vec3 {
        val hit = player.pick(LOOK_RANGE, 0.0f, false)
        return if (hit.type == HitResult.Type.BLOCK && hit is BlockHitResult) {
            // The spawn is the block next to the hit face, centered on x and z. For example, the
            // top face of block (10, 64, -3) gives (10.5, 65.0, -2.5).
            val pos = hit.blockPos.relative(hit.direction)
            Vec3(pos.x + 0.5, pos.y.toDouble(), pos.z + 0.5)
        } else {
            // With no block in reach, the spawn is three blocks ahead along the player's
            // horizontal facing.
            val pos = player.blockPosition().relative(player.direction, 3)
            Vec3(pos.x + 0.5, pos.y.toDouble(), pos.z + 0.5)
        }
    }

    private fun requireOp(player: ServerPlayer) {
        if (!DbeEditorPermissions.canEdit(player)) error("需要OP权限")
    }

    /**
     * The overwritten flag reports whether a template with this id existed before the save.
     */
    data class SaveResult(val id: String, val directory: Path, val npcName: String, val overwritten: Boolean)

    data class DeleteResult(val id: String, val directory: Path)

    data class LoadResult(val id: String, val directory: Path, val npc: BlankNpcEntity)

    data class TemplateEntry(val id: String, val displayName: String, val lastModified: Long)
}
