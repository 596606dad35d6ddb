/*
 * Exercises storage at the level of whole packs. It covers refresh requests sent on commit,
 * conversion of a folder pack to a zip container, and renames that keep committed files and
 * drafts. It also covers the refusal of self-moves, importing model and texture files onto the
 * RESOURCE board, and a one-time migration of legacy player model folders. Each test points the
 * storage root at its own temporary folder. The @AfterEach hook clears the root afterwards.
 */
package cn.velvatec.tools.storage

import cn.velvatec.tools.storage.core.base.LocalStorageBoard
import cn.velvatec.tools.storage.core.base.LocalStorageRef
import cn.velvatec.tools.storage.core.refresh.LocalStorageRefreshCenter
import cn.velvatec.tools.storage.core.sync.LocalStorageAction
import cn.velvatec.tools.storage.pack.LocalPackAccess
import cn.velvatec.tools.storage.pack.LocalPackAssetIdentity
import cn.velvatec.tools.storage.pack.LocalPackIndex
import cn.velvatec.tools.storage.pack.LocalPackLayout
import cn.velvatec.tools.storage.pack.LocalPackNativePlayerMigration
import cn.velvatec.tools.storage.pack.LocalPackRoots
import cn.velvatec.tools.storage.pack.LocalPackStorage
import cn.velvatec.tools.storage.resource.LocalResourceImport
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.ImageIO

class PackStorageTest {
    @AfterEach
    fun clearRoot() = clearStorageRoot()

    @Test
    fun boardCommitsNotifyOnceAndPackedOrRenamedPacksReadBackTheSameFiles(@TempDir dir: Path) {
        useStorageRoot(dir, "stor_zip")
        val tree = LocalStorageRef(LocalStorageBoard.STATE_TREE, "guard", "tree.json")
        val requests = mutableListOf<LocalStorageRefreshCenter.Request>()
        // register returns a closeable, so use unregisters the listener when the block ends. The
        // filter on id "guard" ignores requests for other assets.
        LocalStorageRefreshCenter.register { if (it.id == "guard") requests += it }.use {
            assertTrue(LocalPackStorage("stor_zip").writeDraft(tree, "{}").ok)
            // Writing a draft sends no request. Only the commit does, producing exactly one
            // request tagged COMMIT_DRAFT with source "local_board_commit".
            assertEquals(emptyList<Any>(), requests)
            assertTrue(LocalPackStorage("stor_zip").commitDraft(tree).ok)
        }
        assertEquals(
            listOf(LocalStorageRefreshCenter.Request(LocalStorageBoard.STATE_TREE, "guard", LocalStorageAction.COMMIT_DRAFT, "local_board_commit")),
            requests,
        )

        // After this call the pack's container reports "zip" and its physical path is a single
        // regular file rather than a folder.
        LocalPackAccess.pack("stor_zip").getOrThrow()
        assertEquals("zip", LocalPackRoots.container("stor_zip"))
        assertTrue(Files.isRegularFile(LocalPackRoots.physicalPackPath("stor_zip")))
        // A fresh storage object still reads the committed file and can write and commit inside
        // the archive.
        val zipped = LocalPackStorage("stor_zip")
        assertEquals("{}", zipped.readOfficial(tree))
        assertTrue(zipped.writeDraft(tree, "{\"v\":2}").ok)
        assertTrue(zipped.commitDraft(tree).ok)

        LocalPackAccess.renamePack("stor_zip", "stor_renamed").getOrThrow()
        // Renaming leaves only the new id in the index, and the pack's record carries the new id.
        assertEquals(listOf("stor_renamed"), LocalPackIndex.listPackIds())
        assertEquals("{\"v\":2}", LocalPackStorage("stor_renamed").readOfficial(tree))
        assertEquals("stor_renamed", LocalPackIndex.readPack("stor_renamed")?.id)
        // Renaming a pack that does not exist returns a failure instead of throwing.
        assertTrue(LocalPackAccess.renamePack("stor_missing", "stor_other").isFailure)
    }

    @Test
    fun aRenamedPackKeepsItsDrafts(@TempDir dir: Path) {
        useStorageRoot(dir, "stor_drafted")
        val tree = LocalStorageRef(LocalStorageBoard.STATE_TREE, "guard", "tree.json")
        // The draft is never committed, so the read after the rename proves that drafts move with
        // the pack.
        assertTrue(LocalPackStorage("stor_drafted").writeDraft(tree, "{\"v\":3}").ok)
        LocalPackAccess.renamePack("stor_drafted", "stor_moved").getOrThrow()
        assertEquals("{\"v\":3}", LocalPackStorage("stor_moved").readDraft(tree))
    }

    @Test
    fun movingAnAssetOntoItselfIsRefusedAndKeepsItsOfficialFile(@TempDir dir: Path) {
        useStorageRoot(dir, "stor_self")
        val storage = LocalPackStorage("stor_self")
        val tree = LocalStorageRef(LocalStorageBoard.STATE_TREE, "guard", "tree.json")
        assertTrue(storage.writeDraft(tree, "{}").ok)
        assertTrue(storage.commitDraft(tree).ok)
        // Moving an asset onto itself throws IllegalArgumentException, even with
        // replaceExistingOfficial set. The official file is untouched afterwards.
        assertThrows<IllegalArgumentException> { storage.move(tree, tree, replaceExistingOfficial = true) }
        assertEquals("{}", storage.readOfficial(tree))
    }

    @Test
    fun importedModelsAndTexturesLandUnderTheModelAndReplacingNeedsConsent(@TempDir dir: Path) {
        // Nesting the root one level down keeps the source files, written straight into dir,
        // outside storage.
        useStorageRoot(dir.resolve("root"), "stor_import")
        val geo = dir.resolve("stor_golem.geo.json")
        Files.write(geo, javaClass.getResourceAsStream("/assets/default.geo.json")!!.readAllBytes())
        val png = dir.resolve("stor_golem.png")
        // A blank ARGB image encoded by ImageIO gives a valid 4 by 4 PNG texture.
        Files.write(png, ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB), "png", it) }.toByteArray())

        // A plan lists every target that already exists. A first import has none.
        val plan = LocalResourceImport.plan("stor_import", listOf(geo, png))
        assertEquals(emptyList<Path>(), plan.replacements)
        LocalResourceImport.commit(plan, replace = false)
        val namespace = LocalPackAssetIdentity.namespace("stor_import", "dbe")
        // Both files land in one folder named after their shared stem, under the pack's namespace
        // on the official RESOURCE board.
        val modelDir = LocalPackLayout.officialRoot("stor_import", LocalStorageBoard.RESOURCE).resolve("$namespace/entity/stor_golem")
        assertTrue(Files.isRegularFile(modelDir.resolve("stor_golem.geo.json")))
        assertTrue(Files.isRegularFile(modelDir.resolve("stor_golem.png")))

        val again = LocalResourceImport.plan("stor_import", listOf(png))
        // Re-importing the texture reports its existing target. Committing then throws unless
        // replace is true.
        assertEquals(listOf(modelDir.resolve("stor_golem.png")), again.replacements)
        assertThrows<IllegalArgumentException> { LocalResourceImport.commit(again, replace = false) }
        LocalResourceImport.commit(again, replace = true)
        val notes = dir.resolve("stor_golem.txt").also { Files.writeString(it, "x") }
        // A file of an unrecognised type makes planning itself throw.
        assertThrows<IllegalArgumentException> { LocalResourceImport.plan("stor_import", listOf(notes)) }
    }

    @Test
    fun legacyPlayerModelFoldersMigrateToTheVanillaPlayerOnce(@TempDir dir: Path) {
        useStorageRoot(dir, "stor_migrate")
        // The legacy layout is built by writing files directly under the pack's files folder.
        val files = LocalPackRoots.packRoot("stor_migrate").resolve("files")
        val legacy = files.resolve("resources/dbe/entity/default")
        Files.createDirectories(legacy)
        Files.writeString(legacy.resolve("walk.animation.json"), "{}")
        Files.writeString(legacy.resolve("model.json"), "{}")
        val action = LocalPackLayout.officialRoot("stor_migrate", LocalStorageBoard.ACTION).resolve("wave/action.json")
        Files.createDirectories(action.parent)
        // Only the exact id "dbe:default" is expected to change; "dbe:default_slim2" shows that
        // ids which merely start with it are left alone.
        Files.writeString(action, """{"model":{"id":"dbe:default","type":"entity"},"other":"dbe:default_slim2"}""")

        // migrate returns true when it changed something. The animation file moves to the
        // vanilla_player folder, model.json is not carried over, and the old folder is removed.
        assertTrue(LocalPackNativePlayerMigration.migrate("stor_migrate"))
        val player = files.resolve("resources/dbe/entity/vanilla_player")
        assertTrue(Files.isRegularFile(player.resolve("walk.animation.json")))
        assertFalse(Files.exists(player.resolve("model.json")))
        assertFalse(Files.exists(legacy))
        assertEquals("""{"model":{"id":"dbe:vanilla_player","type":"entity"},"other":"dbe:default_slim2"}""", Files.readString(action))
        // A copy of the pre-migration tree, model.json included, is kept under
        // .editor/before-native-player.
        assertTrue(Files.isRegularFile(LocalPackRoots.packRoot("stor_migrate").resolve(".editor/before-native-player/files/resources/dbe/entity/default/model.json")))
        // A second run finds nothing to migrate and returns false.
        assertFalse(LocalPackNativePlayerMigration.migrate("stor_migrate"))
    }
}
