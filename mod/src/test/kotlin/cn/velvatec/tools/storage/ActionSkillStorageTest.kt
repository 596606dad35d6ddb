/*
 * Checks that committing an action asset through `ActionAssetStorage` registers it in
 * `SkillRuntime.assets` under "<pack>/<id>". It also checks that `renameAndCommit` moves both the
 * official asset and its runtime entry. A draft appears in `listIds` but is not readable as
 * official until committed.
 */
package cn.velvatec.tools.storage

import cn.velvatec.Launched
import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.asset.ActionModelBinding
import cn.velvatec.action.storage.ActionAssetStorage
import cn.velvatec.gas.runtime.SkillRuntime
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class ActionSkillStorageTest {
    @AfterEach
    fun clearRoot() = clearStorageRoot()

    @Test
    fun committedActionsBecomeSkillsAndARenameMovesThem(@TempDir dir: Path) {
        val pack = "stor_actions"
        // The storage root is set before `Launched.commands` is touched.
        useStorageRoot(dir, pack)
        Launched.commands
        val actions = ActionAssetStorage(pack)
        // No display name is given here. After commit it reads "slash", the last segment of the
        // id.
        val slash = ActionAsset(id = "combat/slash", model = ActionModelBinding("minecraft:player", "player"))

        assertTrue(actions.createDraft("combat/slash", slash).getOrThrow().ok)
        assertNull(actions.readOfficial("combat/slash").getOrThrow())
        assertEquals(listOf("combat/slash"), actions.listIds())
        assertTrue(actions.commit("combat/slash").ok)
        assertEquals("slash", actions.readOfficial("combat/slash").getOrThrow()!!.displayName)
        assertTrue("$pack/combat/slash" in SkillRuntime.assets.keys, SkillRuntime.assets.keys.toString())

        // The rename commits at once. Only combat/cleave is official, its display name follows the
        // new id, and the pack's only runtime key is the new one.
        assertTrue(actions.renameAndCommit("combat/slash", "combat/cleave").getOrThrow().ok)
        assertEquals(listOf("combat/cleave"), actions.listOfficialIds())
        assertEquals("cleave", actions.readOfficial("combat/cleave").getOrThrow()!!.displayName)
        assertEquals(listOf("$pack/combat/cleave"), SkillRuntime.assets.keys.filter { it.startsWith("$pack/") })
    }
}
