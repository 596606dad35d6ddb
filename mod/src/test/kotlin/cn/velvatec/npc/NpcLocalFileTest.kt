package cn.velvatec.npc

import cn.velvatec.item.npc.NpcItems
import cn.velvatec.npc.NpcTestWorld.command
import cn.velvatec.npc.NpcTestWorld.level
import cn.velvatec.npc.NpcTestWorld.player
import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.npc.entity.BlankNpcEntity
import cn.velvatec.npc.entity.data.getNpcModelConfig
import cn.velvatec.npc.entity.spawn.BlankNpcSpawnService
import cn.velvatec.npc.server.preset.NpcLocalFileService
import cn.velvatec.tools.storage.npc.NpcTemplateStorage
import cn.velvatec.tools.storage.pack.LocalPackAccess
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.network.chat.Component
import net.minecraft.world.InteractionHand
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.context.UseOnContext
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.BlockHitResult
import net.minecraft.world.phys.Vec3
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class NpcLocalFileTest {
    @Test
    fun creatorPlacesAnNpcThatTheCommandsSaveAndLoadAndTheServiceDeletes() {
        val player = player("p8_npc_op")
        LocalPackAccess.ensure()
        runCatching { NpcLocalFileService.deleteTemplate(player, "p8_hero") }
        val creator = NpcItems.NPC_CREATOR.get()
        creator.useOn(UseOnContext(level, player, InteractionHand.MAIN_HAND, ItemStack(creator),
            BlockHitResult(Vec3(8000.5, 64.0, 8000.5), Direction.UP, BlockPos(8000, 63, 8000), false)))
        val area = AABB(7990.0, 50.0, 7990.0, 8010.0, 80.0, 8010.0)
        val created = level.getEntitiesOfClass(BlankNpcEntity::class.java, area).single()
        assertEquals(8000.5 to 8000.5, created.x to created.z)
        assertEquals(64.0, created.y, 0.02)
        created.customName = Component.literal("p8 Hero")
        // The model the basic editor picks (the stand-in host cannot give the NPC the animatable mixin's default).
        created.getNpcModelConfig().modelIndex = ModelDefaultHumanoid.index.toString()

        player.moveTo(8000.5, 64.0, 7996.0, 0.0F, 0.0F)
        val (saved, saveOut) = command(player, "/dbe_npc save p8_hero")
        assertEquals(1, saved, saveOut)
        assertTrue(saveOut.contains("p8 Hero -> p8_hero"), saveOut)
        assertTrue(NpcTemplateStorage.exists("p8_hero"))
        assertEquals("p8 Hero", NpcLocalFileService.listTemplates().single { it.id == "p8_hero" }.displayName)

        val (loadedResult, loadOut) = command(player, "/dbe_npc load p8_hero")
        assertEquals(1, loadedResult, loadOut)
        val loaded = level.getEntitiesOfClass(BlankNpcEntity::class.java, area).single { it !== created }
        assertNotEquals(created.uuid, loaded.uuid)
        assertEquals("p8 Hero", loaded.customName?.string)
        assertEquals("p8_hero", NpcLocalFileService.sourceTemplateId(loaded))
        assertEquals(8000.5 to 7999.5, loaded.x to loaded.z)

        assertEquals(loaded.id, NpcLocalFileService.deletePlacedEntity(player, loaded.id))
        assertTrue(loaded.isRemoved)
        assertNull(level.getEntity(loaded.id))
        assertSame(created, level.getEntity(created.id))

        NpcLocalFileService.deleteTemplate(player, "p8_hero")
        assertFalse(NpcTemplateStorage.exists("p8_hero"))
        val (missing, missingOut) = command(player, "/dbe_npc load p8_hero")
        assertEquals(0, missing)
        assertTrue(missingOut.contains("NPC 模板不存在：p8_hero"), missingOut)
        created.discard()
    }

    @Test
    fun copiesTakeTheNextFreeIdAndNameWhileDuplicateNamesAndNonOperatorsAreRefused() {
        val pack = "p8_npc_templates"
        LocalPackAccess.deletePack(pack)
        LocalPackAccess.ensure(pack)
        val player = player("p8_npc_copier")
        val npc = BlankNpcSpawnService.create(level)!!
        npc.customName = Component.literal("p8 Guard")
        npc.getNpcModelConfig().modelIndex = ModelDefaultHumanoid.index.toString()
        val first = NpcLocalFileService.saveTemplateEntity(player, npc, "p8 guard!", pack)
        assertEquals("p8_guard", first.id)
        assertFalse(first.overwritten)
        assertTrue(NpcLocalFileService.saveTemplateEntity(player, npc, "p8_guard", pack).overwritten)

        val copy = NpcLocalFileService.copyTemplate(player, "p8_guard", pack)
        val second = NpcLocalFileService.copyTemplate(player, "p8_guard", pack)
        assertEquals("p8_guard_copy" to "p8 Guard_copy", copy.id to copy.npcName)
        assertEquals("p8_guard_copy_2" to "p8 Guard_copy_2", second.id to second.npcName)
        val reloaded = NpcLocalFileService.createTemplateEntity(player, "p8_guard_copy_2", pack).npc
        assertEquals("p8 Guard_copy_2", reloaded.customName?.string)

        val other = BlankNpcSpawnService.create(level)!!
        other.customName = Component.literal("P8 GUARD")
        other.getNpcModelConfig().modelIndex = ModelDefaultHumanoid.index.toString()
        assertThrows<IllegalArgumentException> { NpcLocalFileService.saveTemplateEntity(player, other, "p8_other", pack) }
        assertFalse(NpcTemplateStorage.exists("p8_other", pack))

        val visitor = player("p8_npc_visitor", permission = 0)
        val refused = assertThrows<IllegalStateException> { NpcLocalFileService.deleteTemplate(visitor, "p8_guard", pack) }
        assertEquals("需要OP权限", refused.message)
        assertTrue(NpcTemplateStorage.exists("p8_guard", pack))
        LocalPackAccess.deletePack(pack)
    }
}
