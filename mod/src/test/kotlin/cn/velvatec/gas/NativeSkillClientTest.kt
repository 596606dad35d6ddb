/*
 * Checks, on the client distribution, that activating a pack skill for the local player plays it
 * on the client too. The test publishes a half-second clip and an action asset in a temporary pack
 * and reloads packs. It then asks the server, by payload, to switch the player to the native
 * player model. After activating the skill by command, it ticks server and client together and
 * records whether the action played, whether the body pose changed and whether playback ended.
 * Finally it checks that the bound graph is the native skill graph.
 */
package cn.velvatec.gas

import cn.velvatec.Launched
import cn.velvatec.action.asset.ActionAnimationSegment
import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.asset.ActionModelBinding
import cn.velvatec.action.runtime.playback.ActionPlaybackManager
import cn.velvatec.action.storage.ActionAssetStorage
import cn.velvatec.animation.AnimationEntityAnimatable
import cn.velvatec.animation_graph.publish
import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.npc.network.editor.player.C2SSwitchPlayerModelPayload
import cn.velvatec.tools.storage.core.base.LocalStorageBoard
import cn.velvatec.tools.storage.core.base.LocalStorageRef
import cn.velvatec.tools.storage.pack.LocalPackStorage
import net.minecraft.client.Minecraft
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.server.ServerLifecycleHooks
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.condition.EnabledIfSystemProperty
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

/** A pack skill activated on the local player's native model plays on its client too: the client binds the native skill graph, poses the body and ends. */
@EnabledIfSystemProperty(named = "dbe.test.dist", matches = "client")
class NativeSkillClientTest {
    @Test
    fun aSkillOnTheLocalPlayersNativeModelPlaysOnItsClient(@TempDir dir: Path) {
        Launched.commands
        // Packs go under the temporary directory; the finally block clears the property.
        System.setProperty("dbe_npc.configRoot", dir.toString())
        val pack = "client_skill"
        // Both packs must exist: "default" is named as the model's pack in the switch payload
        // below.
        listOf("default", pack).forEach { LocalPackStorage(it).ensurePack() }
        // Half a second, non-looping, turning the body from 0 to 90 degrees about y, so the pose
        // differs from the start while it plays.
        LocalPackStorage(pack).publish(LocalStorageRef(LocalStorageBoard.RESOURCE, "dbe/entity/vanilla_player", "clientskill.animation.json"), """{"format_version":"1.8.0","animations":{"strike":{
            "animation_length":0.5,"bones":{"body":{"rotation":{"0.0":[0,0,0],"0.5":[0,90,0]}}}}}}""")
        val model = ModelDefaultHumanoid.animatedPlayerIndex
        // The action binds to the animated player model by location and type, takes slot "all" and
        // plays that clip as its one segment.
        val strike = ActionAsset(id = "strike", model = ActionModelBinding(model.location.toString(), model.type), slotId = "all",
            segments = listOf(ActionAnimationSegment(animationName = "clientskill.strike")))
        // The draft must be written and committed before the reload, or the reload finds no skill.
        ActionAssetStorage(pack).run { assertTrue(writeDraft("strike", strike).getOrThrow().ok); assertTrue(commit("strike").ok) }
        // Server first, then client, so the client can take what the server sent in the same step.
        val tick = { ServerLifecycleHooks.getCurrentServer().tickServer(); Minecraft.getInstance().tick() }
        try {
            assertEquals(1, Launched.type("/spark package reload").first)
            val client = Minecraft.getInstance().player!!
            PacketDistributor.sendToServer(C2SSwitchPlayerModelPayload(client.id, model.toString(), "default"))
            // The client needs the native model before its body pose can be read below.
            tick() // the server switches the model and grants the skill; the client takes the model
            // The command output is passed as the failure message.
            val (result, out) = Launched.type("/spark ability activate @s dbe_npc:skill/$pack/strike")
            assertEquals(1, result, out)

            val animatable = client as AnimationEntityAnimatable<*>
            // A lambda that reads the body's current local rotation each time it is called.
            val body = { animatable.modelController.model!!.pose.getBonePoseOrCreateEmpty("body").getLocalRotation() }
            val startPose = body()
            val active = { ActionPlaybackManager.isActionActive(client, pack, "strike") }
            var posed = false
            var played = false
            // At most 60 steps of about 20 ms plus tick time; the flags latch once true, and the
            // loop stops early once the action has played and is no longer active.
            for (step in 1..60) {
                played = played || active()
                posed = posed || body() != startPose
                // Breaking here leaves played true and active false, which the last assertion
                // relies on.
                if (played && !active()) break
                tick()
                Thread.sleep(20)
            }
            // A null anywhere in the chain yields the text "null", so a missing graph fails this
            // compare instead of throwing.
            assertEquals("dbe:internal/native_skill/vanilla_player", animatable.animController.graphAnimationController?.graphInstance?.definition?.id.toString())
            assertTrue(played, "the client never played the skill's action")
            assertTrue(posed, "the skill's clip never posed the client's body")
            assertFalse(active(), "the client's playback did not end")
        } finally {
            System.clearProperty("dbe_npc.configRoot")
        }
    }
}
