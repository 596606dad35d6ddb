/*
 * Runs three library storage front ends through their draft and commit cycle, each in a pack
 * created under a temporary storage root. The notification test first writes a file with raw pack
 * storage onto the NOTIFICATION board. It then checks that layout setup moves that file into a
 * custom-window location beside the installed default templates, and that a second run changes
 * nothing. The reaction-table test covers round trips, refused writes and deletion. The NPC
 * template test checks that metadata JSON and entity bytes survive draft, commit and staged
 * delete. The @AfterEach hook clears the root property, so no test inherits another's folder.
 */
package cn.velvatec.tools.storage

import cn.velvatec.action.notifications.asset.NotificationLibraryAsset
import cn.velvatec.action.notifications.asset.NotificationLibraryAssetCodec
import cn.velvatec.action.notifications.asset.NotificationLibraryLocation
import cn.velvatec.action.notifications.window.ActionWindowTypeRegistry
import cn.velvatec.sheet.reaction.CombatReactionColumn
import cn.velvatec.sheet.reaction.CombatReactionCondition
import cn.velvatec.sheet.reaction.CombatReactionOutput
import cn.velvatec.sheet.reaction.CombatReactionRule
import cn.velvatec.sheet.reaction.CombatReactionTableAsset
import cn.velvatec.tools.storage.core.base.LocalStorageBoard
import cn.velvatec.tools.storage.core.base.LocalStorageRef
import cn.velvatec.tools.storage.notification.NotificationLibraryStorage
import cn.velvatec.tools.storage.npc.NpcTemplateStorage
import cn.velvatec.tools.storage.pack.LocalPackStorage
import cn.velvatec.tools.storage.sheet.CombatReactionTableStorage
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class LibraryStorageTest {
    @AfterEach
    fun clearRoot() = clearStorageRoot()

    @Test
    fun legacyNotificationsMoveIntoTheCustomLibraryAndDefaultsAreInstalledOnce(@TempDir dir: Path) {
        val pack = "stor_notify"
        useStorageRoot(dir, pack)
        val template = ActionWindowTypeRegistry.standard().defaultTemplates().first()
        val legacy = NotificationLibraryAsset(displayName = "Old hit", typeId = template.id, defaultDuration = 0.5)
        val raw = LocalPackStorage(pack)
        val legacyRef = LocalStorageRef(LocalStorageBoard.NOTIFICATION, "old_hit", "notification.json")
        // Going through LocalPackStorage rather than the library leaves an official file under id
        // old_hit on the NOTIFICATION board. ensureLayoutAndMigrate must then find and relocate
        // that file.
        assertTrue(raw.writeDraft(legacyRef, NotificationLibraryAssetCodec.encode(legacy)).ok)
        assertTrue(raw.commitDraft(legacyRef).ok)

        val library = NotificationLibraryStorage(pack)
        library.ensureLayoutAndMigrate().getOrThrow()
        val custom = NotificationLibraryLocation.legacyCustomWindow("old_hit").storageId
        // After migration the asset no longer reads under its bare id, only under the storage id
        // built by legacyCustomWindow("old_hit").
        assertNull(library.readOfficial("old_hit").getOrThrow())
        assertEquals(legacy, library.readOfficial(custom).getOrThrow()!!.asset)
        val locations = library.listLocations().getOrThrow().map { it.storageId }
        assertTrue(custom in locations, locations.toString())
        // Migration adds exactly one location to the installed defaults. For example, with three
        // default templates the list holds four ids.
        assertEquals(ActionWindowTypeRegistry.standard().defaultTemplates().size + 1, locations.size, locations.toString())
        // A second setup run must be idempotent; list equality also checks that the order of
        // locations is unchanged.
        library.ensureLayoutAndMigrate().getOrThrow()
        assertEquals(locations, library.listLocations().getOrThrow().map { it.storageId })

        val renamed = NotificationLibraryLocation.legacyCustomWindow("heavy_hit").storageId
        // writeDraft wraps its status in a Result, so getOrThrow surfaces an exception before ok
        // is checked. The graph JSON is stored next to the asset.
        assertTrue(library.writeDraft(custom, legacy, """{"execution":[]}""").getOrThrow().ok)
        assertTrue(library.commit(custom).ok)
        // The rename is committed under the new id. The graph JSON must travel with it, and the
        // old id must read as null afterwards.
        assertTrue(library.rename(custom, renamed).ok)
        assertTrue(library.commit(renamed).ok)
        assertEquals("""{"execution":[]}""", library.readOfficial(renamed).getOrThrow()!!.graphJson)
        assertNull(library.readOfficial(custom).getOrThrow())
    }

    @Test
    fun reactionTablesAreSavedReadBackAndDeletedAndMismatchedIdsRefused(@TempDir dir: Path) {
        val pack = "stor_sheets"
        useStorageRoot(dir, pack)
        val tables = CombatReactionTableStorage(pack)
        val table = CombatReactionTableAsset(
            id = "knockback", displayName = "Knockback",
            columns = listOf(CombatReactionColumn("direction")),
            rules = listOf(CombatReactionRule("front", conditions = listOf(CombatReactionCondition("direction", value = "front")), output = CombatReactionOutput("hit_front"))),
        )
        tables.writeAndCommit("knockback", table).getOrThrow()
        assertEquals(table, tables.readOfficial("knockback").getOrThrow())
        // A committed write leaves no draft behind.
        assertNull(tables.readDraft("knockback").getOrThrow())
        assertEquals(listOf("knockback"), tables.listOfficialIds())

        // The id passed here differs from the table's own id "knockback", so the write is refused.
        assertTrue(tables.writeAndCommit("stagger", table).isFailure)
        // A rule that carries only an id, with no conditions or output, is refused as well.
        assertTrue(tables.writeAndCommit("knockback", table.copy(rules = listOf(CombatReactionRule("x")))).isFailure)
        // Neither refusal disturbs the committed table, and the refused id never appears in the
        // list.
        assertEquals(table, tables.readCurrent("knockback").getOrThrow())
        assertEquals(listOf("knockback"), tables.listIds())

        tables.deleteAndCommit("knockback").getOrThrow()
        assertNull(tables.readOfficial("knockback").getOrThrow())
        // Deleting a table that no longer exists fails rather than passing silently.
        assertTrue(tables.deleteAndCommit("knockback").isFailure)
    }

    @Test
    fun npcTemplatesKeepTheirMetadataAndEntityBytesThroughDraftCommitAndDelete(@TempDir dir: Path) {
        val pack = "stor_npcs"
        useStorageRoot(dir, pack)
        // The bytes are compared with assertArrayEquals, because arrays compare by identity under
        // equals.
        val nbt = byteArrayOf(10, 0, 0, 1, 2, 3, 0)
        assertTrue(NpcTemplateStorage.writeDraft("captain", """{"name":"Captain"}""", nbt, pack).ok)
        // A draft on its own does not count for exists; existsOrDraft also counts drafts.
        assertFalse(NpcTemplateStorage.exists("captain", pack))
        assertTrue(NpcTemplateStorage.existsOrDraft("captain", pack))
        assertEquals("""{"name":"Captain"}""", NpcTemplateStorage.readDraft("captain", pack).metadataJson)

        assertTrue(NpcTemplateStorage.commit("captain", pack).ok)
        val saved = NpcTemplateStorage.read("captain", pack)
        assertEquals("""{"name":"Captain"}""", saved.metadataJson)
        assertArrayEquals(nbt, saved.entityNbt)
        assertEquals(listOf("captain"), NpcTemplateStorage.listTemplateIds(pack))

        // stageDelete only records the removal: the official template stays until the following
        // commit applies the delete.
        assertTrue(NpcTemplateStorage.stageDelete("captain", pack).ok)
        assertTrue(NpcTemplateStorage.exists("captain", pack))
        assertTrue(NpcTemplateStorage.commit("captain", pack).ok)
        assertFalse(NpcTemplateStorage.exists("captain", pack))
        assertEquals(emptyList<String>(), NpcTemplateStorage.listTemplateIds(pack))
    }
}
