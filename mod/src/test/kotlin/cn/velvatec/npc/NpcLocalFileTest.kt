/*
 * Tests NPC template files against the running world. It places an NPC with the creator item,
 * saves and loads it through the /dbe_npc commands, and deletes placed entities and templates
 * through NpcLocalFileService. The second test covers how the service derives ids and copy names
 * and how it refuses duplicate names and players without operator level. The first test works near
 * x and z 8000 and searches a fixed box, so entities placed elsewhere by other tests do not match.
 * The second test uses its own pack, deleted before and after, so earlier runs do not change its
 * results.
 */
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
        val player = player("sample_npc_op")
        LocalPackAccess.ensure()
        // Removes a template left over from an earlier run; runCatching absorbs the failure when
        // none exists.
        runCatching { NpcLocalFileService.deleteTemplate(player, "sample_hero") }
        val creator = NpcItems.NPC_CREATOR.get()
        // The creator is used on the top face of block (8000, 63, 8000). The test expects the NPC
        // centred on that block at y 64, within 0.02.
        creator.useOn(UseOnContext(level, player, InteractionHand.MAIN_HAND, ItemStack(creator),
            BlockHitResult(Vec3(8000.5, 64.0, 8000.5), Direction.UP, BlockPos(8000, 63, 8000), false)))
        val area = AABB(7990.0, 50.0, 7990.0, 8010.0, 80.0, 8010.0)
        val created = level.getEntitiesOfClass(BlankNpcEntity::class.java, area).single()
        assertEquals(8000.5 to 8000.5, created.x to created.z)
        assertEquals(64.0, created.y, 0.02)
        created.customName = Component.literal("sample Hero")
        // The model the basic editor picks (the stand-in host cannot give the NPC the animatable mixin's default).
        created.getNpcModelConfig().modelIndex = ModelDefaultHumanoid.index.toString()

        // The player stands at z 7996 with yaw 0, which faces +Z. The load below is expected to
        // put the copy at z 7999.5, which is 3.5 blocks ahead.
        player.moveTo(8000.5, 64.0, 7996.0, 0.0F, 0.0F)
        val (saved, saveOut) = command(player, "/dbe_npc save sample_hero")
        // A command result of 1 means success; the printed output serves as the failure message.
        assertEquals(1, saved, saveOut)
        // The save output names the display name and the template id it was written to.
        assertTrue(saveOut.contains("sample Hero -> sample_hero"), saveOut)
        assertTrue(NpcTemplateStorage.exists("sample_hero"))
        assertEquals("sample Hero", NpcLocalFileService.listTemplates().single { it.id == "sample_hero" }.displayName)

        val (loadedResult, loadOut) = command(player, "/dbe_npc load sample_hero")
        assertEquals(1, loadedResult, loadOut)
        // load spawns a new entity with its own UUID, so the filter excludes the original by
        // identity.
        val loaded = level.getEntitiesOfClass(BlankNpcEntity::class.java, area).single { it !== created }
        assertNotEquals(created.uuid, loaded.uuid)
        assertEquals("sample Hero", loaded.customName?.string)
        // The loaded NPC remembers the id of the template it came from.
        assertEquals("sample_hero", NpcLocalFileService.sourceTemplateId(loaded))
        assertEquals(8000.5 to 7999.5, loaded.x to loaded.z)

        // deletePlacedEntity returns the id it removed. Only that entity goes, and the original
        // stays in the level.
        assertEquals(loaded.id, NpcLocalFileService.deletePlacedEntity(player, loaded.id))
        assertTrue(loaded.isRemoved)
        assertNull(level.getEntity(loaded.id))
        assertSame(created, level.getEntity(created.id))

        NpcLocalFileService.deleteTemplate(player, "sample_hero")
        assertFalse(NpcTemplateStorage.exists("sample_hero"))
        val (missing, missingOut) = command(player, "/dbe_npc load sample_hero")
        // Loading a missing template returns 0 and prints a message with the template id.
        assertEquals(0, missing)
        assertTrue(missingOut.contains("NPC 模板不存在：sample_hero"), missingOut)
        created.discard()
    }

    @Test
    fun copiesTakeTheNextFreeIdAndNameWhileDuplicateNamesAndNonOperatorsAreRefused() {
        val pack = "sample_npc_templates"
        // The pack is deleted first, so the overwrite flag and the copy suffixes start from an
        // empty pack.
        LocalPackAccess.deletePack(pack)
        LocalPackAccess.ensure(pack)
        val player = player("sample_npc_copier")
        val npc = BlankNpcSpawnService.create(level)!!
        npc.customName = Component.literal("sample Guard")
        npc.getNpcModelConfig().modelIndex = ModelDefaultHumanoid.index.toString()
        // The test expects the requested id "sample guard!" to become "sample_guard", while the
        // NPC's display name is kept for the template.
        val first = NpcLocalFileService.saveTemplateEntity(player, npc, "sample guard!", pack)
        assertEquals("sample_guard", first.id)
        assertFalse(first.overwritten)
        // Saving again under an existing id succeeds and reports overwritten instead of failing.
        assertTrue(NpcLocalFileService.saveTemplateEntity(player, npc, "sample_guard", pack).overwritten)

        // Each copy takes the next free suffix, "_copy" and then "_copy_2". The same suffix goes
        // on both the id and the display name.
        val copy = NpcLocalFileService.copyTemplate(player, "sample_guard", pack)
        val second = NpcLocalFileService.copyTemplate(player, "sample_guard", pack)
        assertEquals("sample_guard_copy" to "sample Guard_copy", copy.id to copy.npcName)
        assertEquals("sample_guard_copy_2" to "sample Guard_copy_2", second.id to second.npcName)
        // Creating an entity from the second copy shows that the suffixed display name was stored
        // in the file.
        val reloaded = NpcLocalFileService.createTemplateEntity(player, "sample_guard_copy_2", pack).npc
        assertEquals("sample Guard_copy_2", reloaded.customName?.string)

        val other = BlankNpcSpawnService.create(level)!!
        other.customName = Component.literal("SAMPLE GUARD")
        other.getNpcModelConfig().modelIndex = ModelDefaultHumanoid.index.toString()
        // "SAMPLE GUARD" differs from the saved "sample Guard" only by case. The save is refused
        // with IllegalArgumentException and no file is written.
        assertThrows<IllegalArgumentException> { NpcLocalFileService.saveTemplateEntity(player, other, "sample_other", pack) }
        assertFalse(NpcTemplateStorage.exists("sample_other", pack))

        val visitor = player("sample_npc_visitor", permission = 0)
        // A level-0 player's delete throws IllegalStateException with a fixed message, and the
        // template stays.
        val refused = assertThrows<IllegalStateException> { NpcLocalFileService.deleteTemplate(visitor, "sample_guard", pack) }
        assertEquals("需要OP权限", refused.message)
        assertTrue(NpcTemplateStorage.exists("sample_guard", pack))
        LocalPackAccess.deletePack(pack)
    }
}
