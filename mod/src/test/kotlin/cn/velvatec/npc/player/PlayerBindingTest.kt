/*
 * Checks how a player's state tree bindings are saved when the editor sends them, and how pack
 * presets restore them. Each test works in a freshly recreated pack holding one tree. Client
 * payloads are delivered through NpcTestWorld as if sent by a given player, and
 * PlayerStateTreeBindingService is then read for the saved trees and pack id. The pack is deleted
 * again after each test.
 */
package cn.velvatec.npc.player

import cn.velvatec.npc.NpcTestWorld.deliver
import cn.velvatec.npc.NpcTestWorld.level
import cn.velvatec.npc.NpcTestWorld.player
import cn.velvatec.npc.network.editor.player.C2SUpdatePlayerStateTreeBindingsPayload
import cn.velvatec.pack.LoadPlayerPresetPayload
import cn.velvatec.state_tree.authoring.StateTreeAuthoringService
import cn.velvatec.tools.storage.pack.LocalPackAccess
import cn.velvatec.tools.storage.pack.LocalPackAssetIdentity
import net.minecraft.resources.ResourceLocation
import cn.velvatec.tools.storage.state_tree.StateTreeStorageService
import net.minecraft.server.level.ServerPlayer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class PlayerBindingTest {
    private val pack = "sample_player_pack"
    /**
     * A full graph id for dbe_npc:sample_hero/main inside this pack, which is what the binding
     * payloads name.
     */
    private val tree = LocalPackAssetIdentity.graphId(pack, ResourceLocation.parse("dbe_npc:sample_hero/main")).toString()

    @BeforeEach
    fun freshPackWithOneTree() {
        LocalPackAccess.deletePack(pack)
        LocalPackAccess.ensure(pack)
        // withPack scopes the create call so the tree is stored in the test pack.
        StateTreeStorageService.withPack(pack) { StateTreeAuthoringService.create(tree) }
    }

    @AfterEach
    fun dropPack() {
        LocalPackAccess.deletePack(pack)
    }

    /**
     * Sends the binding update as if from player, aimed at entityId. An empty tree list clears the
     * bindings.
     */
    private fun bind(player: ServerPlayer, entityId: Int, vararg trees: String) =
        deliver(player, C2SUpdatePlayerStateTreeBindingsPayload(entityId, trees.toList(), pack))

    @Test
    fun theEditorBindsOnlyExistingTreesAndOnlyForThePlayerItself() {
        val player = player("sample_binder").also { level.addFreshEntity(it) }
        // The existing tree twice plus one that does not exist yields a single saved entry. The
        // missing tree is dropped and the duplicate collapsed.
        bind(player, player.id, tree, "sample_nothing/main", tree)
        val bound = PlayerStateTreeBindingService.savedStateTrees(player)
        assertEquals(1, bound.size, bound.toString())
        assertTrue(bound.single().contains("sample_hero"), bound.toString())
        assertEquals(pack, PlayerStateTreeBindingService.savedPackId(player))

        // A target other than the sender, and a sender with permission 0, may not change bindings,
        // so the saved list stays as it was.
        bind(player, player.id + 1)
        bind(player("sample_guest", permission = 0).also { level.addFreshEntity(it) }, player.id)
        assertEquals(bound, PlayerStateTreeBindingService.savedStateTrees(player))

        // Clearing the list also resets the saved pack id to default.
        bind(player, player.id)
        assertEquals(emptyList<String>(), PlayerStateTreeBindingService.savedStateTrees(player))
        assertEquals("default", PlayerStateTreeBindingService.savedPackId(player))
        player.discard()
    }

    @Test
    fun anExportedPresetBringsTheBindingsBackAndAMissingOneChangesNothing() {
        val player = player("sample_presenter").also { level.addFreshEntity(it) }
        bind(player, player.id, tree)
        val bound = PlayerStateTreeBindingService.savedStateTrees(player)
        assertEquals(1, bound.size)
        // Exports the current single binding into the pack as a preset.
        deliver(player, LoadPlayerPresetPayload(pack, export = true))

        bind(player, player.id)
        // Loading the preset after clearing brings the binding back and records the pack id under
        // the dbe_player_preset key.
        deliver(player, LoadPlayerPresetPayload(pack))
        assertEquals(bound, PlayerStateTreeBindingService.savedStateTrees(player))
        assertEquals(pack, player.persistentData.getString("dbe_player_preset"))

        player.persistentData.remove("dbe_player_preset")
        // A preset from a pack that does not exist writes no key and leaves the restored bindings
        // untouched.
        deliver(player, LoadPlayerPresetPayload("sample_no_such_pack"))
        assertFalse(player.persistentData.contains("dbe_player_preset"))
        assertEquals(bound, PlayerStateTreeBindingService.savedStateTrees(player))
        player.discard()
    }
}
