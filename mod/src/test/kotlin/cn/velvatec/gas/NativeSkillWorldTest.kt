/*
 * Checks on the server that a pack skill, activated from the console on a player switched to the
 * native player model, runs through the native skill graph. Its clip must change the body pose,
 * and the skill must end on its own. A second test checks that a cooldown keeps its remaining
 * ticks when the player is removed for a change of dimension. Skills go through storage, a pack
 * reload, the runtime reload and a grant refresh, in that order, before activation.
 */
package cn.velvatec.gas

import cn.velvatec.Launched
import cn.velvatec.action.asset.ActionAnimationSegment
import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.asset.ActionModelBinding
import cn.velvatec.action.storage.ActionAssetStorage
import cn.velvatec.animation_graph.publish
import cn.velvatec.gas.runtime.SkillGrants
import cn.velvatec.gas.runtime.SkillRuntime
import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.npc.NpcTestWorld
import cn.velvatec.npc.network.editor.player.C2SSwitchPlayerModelPayload
import cn.velvatec.npc.server.editor.PlayerBasicEditorService
import cn.velvatec.tools.storage.core.base.LocalStorageBoard
import cn.velvatec.tools.storage.core.base.LocalStorageRef
import cn.velvatec.tools.storage.pack.LocalPackStorage
import net.minecraft.world.entity.Entity
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

/**
 * A skill of a local pack, started from the console on a player whose model is the native player model, plays through
 * the native skill graph: its clip poses the body and the skill ends with its segment.
 */
class NativeSkillWorldTest {
    /**
     * Runs after each test, so a failed test still leaves the config root unset.
     */
    @AfterEach
    fun clearRoot() {
        System.clearProperty("dbe_npc.configRoot")
    }

    @Test
    fun aPackSkillActivatesOnANativeModelFromTheConsole(@TempDir dir: Path) {
        Launched.commands
        System.setProperty("dbe_npc.configRoot", dir.toString())
        val pack = "world_skill"
        listOf("default", pack).forEach { LocalPackStorage(it).ensurePack() }
        // A half-second clip of the native player model that turns the body.
        LocalPackStorage(pack).publish(LocalStorageRef(LocalStorageBoard.RESOURCE, "dbe/entity/vanilla_player", "worldskill.animation.json"), """{"format_version":"1.8.0","animations":{"strike":{
            "animation_length":0.5,"bones":{"body":{"rotation":{"0.0":[0,0,0],"0.5":[0,90,0]}}}}}}""")
        // Reloading after the clip is published makes it available before the action asset refers
        // to it.
        assertEquals(1, Launched.console("/spark package reload").first)
        val model = ModelDefaultHumanoid.animatedPlayerIndex
        val actions = ActionAssetStorage(pack)
        val strike = ActionAsset(id = "strike", model = ActionModelBinding(model.location.toString(), model.type), slotId = "all",
            segments = listOf(ActionAnimationSegment(animationName = "worldskill.strike")))
        assertTrue(actions.writeDraft("strike", strike).getOrThrow().ok)
        assertTrue(actions.commit("strike").ok)

        // The player is added to the level so server ticks and console commands reach it; finally
        // discards it.
        val player = NpcTestWorld.player("world_skill", 2).also { NpcTestWorld.level.addNewPlayer(it) }
        try {
            // The service is called directly with the same payload the client would send, and must
            // report ok.
            assertTrue(PlayerBasicEditorService.switchPlayerModel(player, C2SSwitchPlayerModelPayload(player.id, model.toString(), "default")).ok)
            // Runs after the action commit, so the runtime loads the new skill type; the refresh
            // then grants it to the player.
            SkillRuntime.reload()
            SkillGrants.refresh(player)
            // The console targets the player by UUID, and typeId turns the pack path into the
            // ability type id.
            val (result, out) = Launched.console("/spark ability activate ${player.uuid} ${SkillRuntime.typeId("$pack/strike")}")
            assertEquals(1, result, out)
            assertEquals("dbe:internal/native_skill/vanilla_player", player.animController.graphAnimationController?.graphInstance?.definition?.id.toString())

            // The skill's clip poses the body as the server ticks, and the skill ends with its segment, well before its 100-tick deadline.
            val body = { player.modelController.model!!.pose.getBonePoseOrCreateEmpty("body").getLocalRotation() }
            val startPose = body()
            var posed = false
            // The loop breaks as soon as the skill is inactive; posed is checked after each tick,
            // so the pose from the latest tick counts.
            for (tick in 1..60) {
                if (!SkillRuntime.isActive(player, "$pack/strike")) break
                NpcTestWorld.level.server.tickServer()
                posed = posed || body() != startPose
                Thread.sleep(20)
            }
            assertTrue(posed, "the skill's clip never posed the body")
            // On failure the message is the console's ability list for this player.
            assertFalse(SkillRuntime.isActive(player, "$pack/strike"), Launched.console("/spark ability list ${player.uuid}").second)
        } finally {
            player.discard()
        }
    }

    @Test
    fun aSkillCooldownOutlastsAChangeOfDimension() {
        Launched.commands
        val player = NpcTestWorld.player("w20_cool", 2).also { NpcTestWorld.level.addNewPlayer(it) }
        // The cooldown ends 200 game ticks from now.
        SkillRuntime.cooldown(player, "w20_skill/strike", player.level().gameTime + 200)
        // Removal with CHANGED_DIMENSION, then the leave event passed straight to the runtime, as
        // a dimension change would do.
        player.remove(Entity.RemovalReason.CHANGED_DIMENSION)
        SkillRuntime.leave(EntityLeaveLevelEvent(player, player.level()))
        // No tick runs in between, so all 200 ticks remain; a cooldown dropped on leave would fail
        // this.
        assertEquals(200L, SkillRuntime.remaining(player, "w20_skill/strike"))
    }
}
