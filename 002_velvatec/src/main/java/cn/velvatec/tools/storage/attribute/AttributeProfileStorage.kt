/*
 * Stores attribute profiles for one pack, each kept on the ATTRIBUTE board under its profile id in
 * a file named attributes.json, with separate draft and official copies. Reads fall back from
 * draft to official, and writes go to the draft. save, deleteAndCommit, commit and copy run inside
 * withOfficialTransaction, where any failed require throws out of the block.
 */
package cn.velvatec.tools.storage.attribute

import cn.velvatec.attributes.AttributeProfile
import cn.velvatec.attributes.AttributeProfileCodec
import cn.velvatec.tools.storage.core.base.LocalStorageBoard
import cn.velvatec.tools.storage.core.base.LocalStorageRef
import cn.velvatec.tools.storage.core.sync.LocalStorageResult
import cn.velvatec.tools.storage.pack.LocalPackIndex
import cn.velvatec.tools.storage.pack.LocalPackStorage
import cn.velvatec.tools.storage.pack.LocalPackStorageRegistry

class AttributeProfileStorage(val packId: String = "default") {
    private val storage = LocalPackStorageRegistry.storage(packId)

    /**
     * Merges official and, optionally, draft refs, keeps only the attributes.json slot, and
     * removes duplicates so that a profile with both copies is listed once.
     */
    fun ids(drafts: Boolean = true): List<String> = (
        LocalPackIndex.scanBoard(packId, LocalStorageBoard.ATTRIBUTE) +
            if (drafts) LocalPackIndex.scanDraftBoard(packId, LocalStorageBoard.ATTRIBUTE) else emptyList()
        ).filter { it.slot == FILE_NAME }.map(LocalStorageRef::id).distinct().sorted()

    fun read(id: String, draft: Boolean = false): AttributeProfile? {
        // With draft set, the draft copy wins and the official copy is the fallback; the result is
        // null when neither exists.
        val text = (if (draft) storage.readDraft(ref(id)) else null) ?: storage.readOfficial(ref(id)) ?: return null
        // A decoded profile whose id differs from the requested id throws
        // IllegalArgumentException.
        return AttributeProfileCodec.decode(text).also { require(it.id == id) { "方案 ID 与文件不一致" } }
    }

    fun writeDraft(profile: AttributeProfile): LocalStorageResult = storage.writeDraft(ref(profile.id), AttributeProfileCodec.encode(profile))
    fun save(profile: AttributeProfile): LocalStorageResult = storage.withOfficialTransaction {
        // The draft is written first and then committed, so a failed write stops the commit.
        val draftResult = writeDraft(profile)
        require(draftResult.ok) { draftResult.toString() }
        storage.commitDraft(ref(profile.id)).also { require(it.ok) { it.toString() } }
    }
    fun discard(id: String): LocalStorageResult = storage.discardDraft(ref(id))
    fun delete(id: String): LocalStorageResult = storage.delete(ref(id))
    fun deleteAndCommit(id: String): LocalStorageResult =
        storage.withOfficialTransaction {
            delete(id).also { require(it.ok) { it.toString() } }
            // The deletion is committed right away inside the same transaction.
            storage.commitDraft(ref(id)).also { require(it.ok) { it.toString() } }
        }
    fun commit(id: String): LocalStorageResult = storage.withOfficialTransaction {
        // An unreadable profile yields null and skips validation before the commit.
        read(id, true)?.validate()
        storage.commitDraft(ref(id)).also { require(it.ok) { it.toString() } }
    }

    fun copy(source: String, destination: String): LocalStorageResult = storage.withOfficialTransaction {
        // The check covers draft ids as well, so an uncommitted draft also blocks the destination;
        // a missing source throws, and the copy is left as a draft only.
        require(destination !in ids()) { "目标方案已存在" }
        writeDraft(requireNotNull(read(source, true)).copy(destination))
    }

    private fun ref(id: String): LocalStorageRef = LocalStorageRef(LocalStorageBoard.ATTRIBUTE, id, FILE_NAME)

    companion object {
        const val FILE_NAME = "attributes.json"
    }
}
