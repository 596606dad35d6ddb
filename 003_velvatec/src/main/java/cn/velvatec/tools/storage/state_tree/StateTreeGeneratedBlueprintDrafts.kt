package cn.velvatec.tools.storage.state_tree

import net.minecraft.resources.ResourceLocation
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Generated blueprint changes a player has confirmed in the state tree editor but not yet saved
 * with the tree. They are kept as drafts (per player and tree) until the tree's save commits them
 * or the editor rolls them back.
 */
object StateTreeGeneratedBlueprintDrafts {
    /**
     * Drafts are kept per player and tree, so two players editing one tree stage separately.
     */
    private data class Key(val player: UUID, val treeId: ResourceLocation)

    private class Pending {
        /**
         * Starting at Long.MIN_VALUE lets the first request through, whatever its id.
         */
        var lastRequestId = Long.MIN_VALUE
        val writes = LinkedHashMap<String, String>()
        val renames = LinkedHashMap<String, StateTreeGeneratedBlueprintRename>()
    }

    private val pending = ConcurrentHashMap<Key, Pending>()

    /** Stages writes and renames as drafts; a request older than one already applied is ignored. */
    fun apply(
        player: UUID,
        treeId: ResourceLocation,
        writes: List<StateTreeGeneratedBlueprintWrite>,
        renames: List<StateTreeGeneratedBlueprintRename>,
        requestId: Long,
    ) {
        // All callers for one key share this Pending, and the lock below runs their applies one at
        // a time.
        val drafts = pending.computeIfAbsent(Key(player, treeId)) { Pending() }
        synchronized(drafts) {
            // Only a strictly older id is dropped, so a repeated id is applied again.
            if (requestId < drafts.lastRequestId) return
            drafts.lastRequestId = requestId
            writes.forEach { write ->
                check(StateTreeStorageService.writeGeneratedDraft(write.ref, write.json)) { "状态树蓝图草稿写入失败：${write.ref}" }
                drafts.writes[write.ref] = write.json
            }
            renames.forEach { rename ->
                check(StateTreeStorageService.writeGeneratedDraft(rename.newRef, rename.json)) { "状态树蓝图草稿写入失败：${rename.newRef}" }
                // A plain write staged for the old ref is dropped because the rename carries its
                // own JSON.
                drafts.writes.remove(rename.oldRef)
                drafts.renames[rename.newRef] = rename
            }
        }
    }

    /** Writes the staged drafts to the tree's generated blueprints and drops them. */
    fun commit(player: UUID, treeId: ResourceLocation) {
        // The entry leaves the map before anything is written, so a later apply for this key
        // starts a fresh Pending.
        val drafts = pending.remove(Key(player, treeId)) ?: return
        synchronized(drafts) {
            // Renames run before plain writes. The draft file on disk wins over the JSON sent with
            // the rename.
            drafts.renames.values.forEach { rename ->
                val json = StateTreeStorageService.readGeneratedDraft(rename.newRef) ?: rename.json
                check(StateTreeStorageService.renameGenerated(rename.oldRef, rename.newRef, json)) { "状态树蓝图改名失败：${rename.oldRef}" }
                StateTreeStorageService.discardGeneratedDraft(rename.newRef)
            }
            // A write whose ref is also a rename target was already written by that rename and is
            // skipped.
            drafts.writes.forEach { (ref, json) ->
                if (ref in drafts.renames) return@forEach
                val content = StateTreeStorageService.readGeneratedDraft(ref) ?: json
                check(StateTreeStorageService.writeGenerated(ref, content)) { "状态树蓝图写入失败：$ref" }
                StateTreeStorageService.discardGeneratedDraft(ref)
            }
        }
    }

    /** Drops the staged drafts; the stored blueprints stay as they were. */
    fun rollback(player: UUID, treeId: ResourceLocation) {
        // Only draft files are removed. Official blueprints are not touched.
        val drafts = pending.remove(Key(player, treeId)) ?: return
        synchronized(drafts) {
            (drafts.writes.keys + drafts.renames.keys).forEach { StateTreeStorageService.discardGeneratedDraft(it) }
        }
    }
}
