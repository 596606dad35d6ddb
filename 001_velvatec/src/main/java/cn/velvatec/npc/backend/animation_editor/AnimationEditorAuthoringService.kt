package cn.velvatec.npc.backend.animation_editor

import cn.velvatec.animation.asset.AnimationAssetNaming
import cn.velvatec.animation.asset.AnimationAssetReference
import cn.velvatec.animation.asset.AnimationClip
import cn.velvatec.animation.asset.AnimationClipSet
import cn.velvatec.model.ModelIndex
import cn.velvatec.npc.DbeNpc
import cn.velvatec.npc.network.editor.animation.C2SSaveAnimationEditorDocumentPayload
import cn.velvatec.npc.server.editor.DbeEditorPermissions
import cn.velvatec.tools.storage.core.base.LocalStorageRef
import cn.velvatec.tools.storage.pack.LocalPackStorageRegistry
import cn.velvatec.tools.storage.resource.LocalResourcePackRuntimeBridge
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.mojang.serialization.JsonOps
import java.util.UUID
import net.minecraft.server.level.ServerPlayer

/**
 * Saves what the animation editor changed on one clip (loop mode, events, ...) as the clip's
 * metadata: the ".meta" sidecar next to the animation file, in the pack that owns the file, which
 * may differ from the pack the editor was opened for. A save writes a draft and remembers it for
 * the player; commitPending makes the player's drafts official.
 */
object AnimationEditorAuthoringService {
    private val logger = DbeNpc.logger("AnimationEditor")
    private val gson = GsonBuilder().setPrettyPrinting().create()

    data class SaveResult(
        val modelIndex: ModelIndex,
        val animationName: String,
        val ok: Boolean,
        val messageKey: String,
        val messageArgs: List<String> = emptyList(),
        val savedPath: String = "",
    )

    private data class PendingMetadata(val packId: String, val ref: LocalStorageRef)

    /**
     * Keyed by player UUID; the set keeps one entry per pack and sidecar however often it is
     * saved. Read and write it only under its own lock.
     */
    private val pendingByPlayer = LinkedHashMap<UUID, LinkedHashSet<PendingMetadata>>()

    fun save(player: ServerPlayer, payload: C2SSaveAnimationEditorDocumentPayload): SaveResult {
        fun failed(key: String, vararg args: String) =
            SaveResult(payload.modelIndex, payload.animationName, false, key, args.toList())

        // Checked before the payload is parsed, so a player without permission never reaches the
        // storage.
        if (!DbeEditorPermissions.canEdit(player)) {
            return failed("screen.dbe_npc.animation_editor.save.no_permission")
        }
        // The clip arrives as JSON text; a parse or decode failure ends the save with the error
        // message as argument.
        val clip = runCatching {
            AnimationClip.CODEC.decode(JsonOps.INSTANCE, JsonParser.parseString(payload.notificationJson)).getOrThrow().first
        }.getOrElse { error ->
            return failed("screen.dbe_npc.animation_editor.save.invalid", error.message ?: error.javaClass.simpleName)
        }
        // A reference "<collection>::<name>" names its own source and owner pack; a plain name is
        // a clip of the edited model in the requested pack.
        val reference = AnimationAssetReference.parse(payload.animationName)
        // A reference's source, name and pack override the payload's; only a missing pack part
        // falls back to payload.packId.
        val source = reference?.first ?: payload.modelIndex
        val qualifiedName = reference?.second ?: payload.animationName
        val packId = if (reference != null) AnimationAssetReference.pack(payload.animationName) ?: payload.packId else payload.packId
        // "walk.idle" gives stem "walk" and inner "idle", and "a.b.c" gives "a" and "b.c". A name
        // without a dot leaves both empty.
        val stem = qualifiedName.substringBefore('.', "")
        val innerName = qualifiedName.substringAfter('.', "")
        if (stem.isBlank() || innerName.isBlank()) {
            return failed("screen.dbe_npc.animation_editor.save.unknown_source", qualifiedName)
        }
        val sourceFileName = stem + AnimationAssetNaming.FILE_SUFFIX
        return runCatching {
            val sourceRef = LocalResourcePackRuntimeBridge.animationRef(packId, source, sourceFileName)
            // The sidecar sits in the same slot as the animation file, with ".meta" appended.
            val metadataRef = sourceRef.copy(slot = sourceRef.slot + ".meta")
            val storage = LocalPackStorageRegistry.storage(packId)
            // An earlier draft is built on, so several saves before a commit all survive.
            val existing = storage.readDraft(metadataRef) ?: storage.readOfficial(metadataRef)
            // No sidecar yet, or a blank one, starts an empty set. The copy keeps the existing
            // clip order.
            val animations = if (existing.isNullOrBlank()) {
                LinkedHashMap<String, AnimationClip>()
            } else {
                LinkedHashMap(
                    AnimationClipSet.CODEC.decode(JsonOps.INSTANCE, JsonParser.parseString(existing)).getOrThrow().first.animations
                )
            }
            // Only the clip under this inner name is replaced; the other clips in the sidecar are
            // kept.
            animations[innerName] = clip
            val serialized = gson.toJson(AnimationClipSet.CODEC.encodeStart(JsonOps.INSTANCE, AnimationClipSet(animations)).getOrThrow())
            // A failed write throws into the handler below, so the sidecar is never recorded as
            // pending.
            check(storage.writeDraft(metadataRef, serialized).ok) { "draft write failed" }
            synchronized(pendingByPlayer) {
                pendingByPlayer.getOrPut(player.uuid) { LinkedHashSet() }.add(PendingMetadata(packId, metadataRef))
            }
            SaveResult(
                payload.modelIndex,
                payload.animationName,
                true,
                "screen.dbe_npc.animation_editor.save.ok",
                listOf(qualifiedName),
                "$packId/${metadataRef.slot}",
            )
        }.getOrElse { error ->
            logger.warn("Animation metadata save failed for {}: {}", payload.animationName, error.message)
            // Also reached when an existing sidecar does not decode; that save fails and the
            // sidecar is left as it was.
            failed("screen.dbe_npc.animation_editor.save.failed", error.message ?: error.javaClass.simpleName)
        }
    }

    /**
     * Commits the metadata drafts this player saved. Returns false when any commit failed; those
     * stay pending for the next commit.
     */
    fun commitPending(player: ServerPlayer): Boolean {
        // A copy is taken so the commits run outside the lock while entries are removed from the
        // live set.
        val pending = synchronized(pendingByPlayer) { pendingByPlayer[player.uuid]?.toList() }.orEmpty()
        var allCommitted = true
        pending.forEach { entry ->
            val committed = runCatching { LocalPackStorageRegistry.storage(entry.packId).commitDraft(entry.ref).ok }
                .onFailure { logger.warn("Animation metadata commit failed for {}: {}", entry.ref, it.message) }
                .getOrDefault(false)
            if (committed) {
                // Only committed entries leave the set; an emptied set stays in the map.
                synchronized(pendingByPlayer) { pendingByPlayer[player.uuid]?.remove(entry) }
            } else {
                allCommitted = false
            }
        }
        return allCommitted
    }
}
