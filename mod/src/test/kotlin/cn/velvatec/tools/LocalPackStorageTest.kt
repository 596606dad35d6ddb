/*
 * Checks a local pack's draft and official copies of a resource. A draft is invisible to
 * `readOfficial` until it is committed, and committing an animation file also commits its ".meta"
 * sidecar. Rename and delete are staged the same way and act on the file and its sidecar at the
 * next commit.
 */
package cn.velvatec.tools

import cn.velvatec.tools.storage.core.base.LocalStorageBoard
import cn.velvatec.tools.storage.core.base.LocalStorageRef
import cn.velvatec.tools.storage.pack.LocalPackStorage
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class LocalPackStorageTest {
    @AfterEach
    fun clearRoot() {
        System.clearProperty("dbe_npc.configRoot")
    }

    @Test
    fun draftsCommitAndRenameCarryTheAnimationSidecar(@TempDir dir: Path) {
        System.setProperty("dbe_npc.configRoot", dir.toString())
        val storage = LocalPackStorage("my pack")
        // The pack name "my pack" yields the id "my_pack".
        assertEquals("my_pack", storage.ensurePack().id)
        val walk = LocalStorageRef(LocalStorageBoard.RESOURCE, "hero", "walk.animation.json")
        val walkMeta = walk.copy(slot = "walk.animation.json.meta")

        // The sidecar's slot is the clip's slot plus ".meta". It is drafted on its own, and only
        // the clip is committed below.
        assertTrue(storage.writeDraft(walk, "{\"clip\":1}").ok)
        assertTrue(storage.writeDraft(walkMeta, "{\"meta\":1}").ok)
        assertNull(storage.readOfficial(walk))
        assertEquals("{\"clip\":1}", storage.readDraft(walk))
        assertTrue(storage.commitDraft(walk).ok)
        assertEquals("{\"clip\":1}", storage.readOfficial(walk))
        assertEquals("{\"meta\":1}", storage.readOfficial(walkMeta))

        val run = walk.copy(id = "villain")
        val runMeta = walkMeta.copy(id = "villain")
        // `rename` only stages the move, so the old official copy stays readable until the new ref
        // is committed.
        assertTrue(storage.rename(walk, run).ok)
        assertEquals("{\"clip\":1}", storage.readOfficial(walk))
        assertTrue(storage.commitDraft(run).ok)
        assertEquals("{\"meta\":1}", storage.readOfficial(runMeta))
        assertNull(storage.readOfficial(walkMeta))
        // After that commit, this slot is listed only under "villain", not under "hero".
        assertEquals(listOf(run), storage.scan(LocalStorageBoard.RESOURCE).filter { it.slot == run.slot })

        // `delete` is staged too. Committing it removes both the clip and its sidecar.
        assertTrue(storage.delete(run).ok)
        assertTrue(storage.commitDraft(run).ok)
        assertNull(storage.readOfficial(run))
        assertNull(storage.readOfficial(runMeta))
    }
}
