package cn.velvatec.gas

import cn.velvatec.Launched
import cn.velvatec.action.asset.ActionAnimationSegment
import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.asset.ActionModelBinding
import cn.velvatec.action.storage.ActionAssetStorage
import cn.velvatec.gas.runtime.SkillGrants
import cn.velvatec.gas.runtime.SkillRuntime
import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.npc.NpcTestWorld
import cn.velvatec.npc.network.editor.player.C2SSwitchPlayerModelPayload
import cn.velvatec.npc.server.editor.PlayerBasicEditorService
import cn.velvatec.tools.storage.pack.LocalPackStorage
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

/** A skill of a local pack, started from the console on a player whose model is the native player model. */
class NativeSkillWorldTest {
    @AfterEach
    fun clearRoot() {
        System.clearProperty("dbe_npc.configRoot")
    }

    @Test
    fun aPackSkillActivatesOnANativeModelFromTheConsole(@TempDir dir: Path) {
        Launched.commands
        System.setProperty("dbe_npc.configRoot", dir.toString())
        val pack = "w20_skill"
        listOf("default", pack).forEach { LocalPackStorage(it).ensurePack() }
        val model = ModelDefaultHumanoid.animatedPlayerIndex
        val actions = ActionAssetStorage(pack)
        val strike = ActionAsset(id = "strike", model = ActionModelBinding(model.location.toString(), model.type), slotId = "all",
            segments = listOf(ActionAnimationSegment(animationName = "strike")))
        assertTrue(actions.writeDraft("strike", strike).getOrThrow().ok)
        assertTrue(actions.commit("strike").ok)

        val player = NpcTestWorld.player("w20_skill", 2).also { NpcTestWorld.level.addNewPlayer(it) }
        try {
            assertTrue(PlayerBasicEditorService.switchPlayerModel(player, C2SSwitchPlayerModelPayload(player.id, model.toString(), "default")).ok)
            SkillRuntime.reload()
            SkillGrants.refresh(player)
            val (result, out) = Launched.console("/spark ability activate ${player.uuid} ${SkillRuntime.typeId("$pack/strike")}")
            assertEquals(1, result, out)
            assertEquals("dbe:internal/native_skill/vanilla_player", player.animController.graphAnimationController?.graphInstance?.definition?.id.toString())
        } finally {
            player.discard()
        }
    }
}
