/*
 * Tests how pack skills are kept across a pack reload and how grants decide ownership, using a pig
 * in the overworld. Each test points storage at a temporary root after the program has started,
 * commits an action asset and reloads packs. The finally block discards the pig, clears the root
 * and reloads again, so later tests don't see these skills.
 */
package cn.velvatec.gas

import cn.velvatec.Launched
import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.asset.ActionModelBinding
import cn.velvatec.action.asset.SkillRules
import cn.velvatec.action.storage.ActionAssetStorage
import cn.velvatec.gas.ability.AbilityTypeManager
import cn.velvatec.gas.runtime.SkillGrants
import cn.velvatec.gas.runtime.SkillRuntime
import cn.velvatec.tools.storage.clearStorageRoot
import cn.velvatec.tools.storage.useStorageRoot
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.animal.Pig
import net.neoforged.neoforge.server.ServerLifecycleHooks
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class SkillPackReloadTest {
    @Test
    fun aPackReloadPutsTheSkillTypesBackAndTheNextTickGivesTheGrantedSkill(@TempDir dir: Path) {
        val pack = "reload_skills"
        // Started first, so the program's start never sees this test's config root.
        val level = Launched.commands.let { ServerLifecycleHooks.getCurrentServer() }.overworld()
        // Storage for the named pack now resolves under the temporary directory until
        // clearStorageRoot.
        useStorageRoot(dir, pack)
        val pig = Pig(EntityType.PIG, level).also { assertTrue(level.addFreshEntity(it)) }
        try {
            val actions = ActionAssetStorage(pack)
            // A minimal asset bound to the player model is enough to become a skill type.
            assertTrue(actions.createDraft("strike", ActionAsset(id = "strike", model = ActionModelBinding("minecraft:player", "player"))).getOrThrow().ok)
            assertTrue(actions.commit("strike").ok)
            // The grant is recorded before the reload, and the reload must not lose it.
            SkillGrants.change(pig, listOf("$pack/strike"), "test", true)
            val type = SkillRuntime.typeId("$pack/strike")

            assertEquals(1, Launched.console("/spark package reload").first)
            // The reload registers the skill's ability type again.
            assertNotNull(AbilityTypeManager.getAbilityType(type))
            // The spec appears only after a level tick, not at the reload itself.
            level.tick()
            assertNotNull(pig.abilitySystemComponent.findSpecFromLocation(type))
        } finally {
            pig.discard()
            clearStorageRoot()
            // Reloading after clearing the root leaves the program's skills as they were before
            // this test.
            Launched.console("/spark package reload")
        }
    }

    @Test
    fun aSkillWithoutGrantRulesIsOwnedOnlyOnceItIsGranted(@TempDir dir: Path) {
        val pack = "ungranted_skills"
        val level = Launched.commands.let { ServerLifecycleHooks.getCurrentServer() }.overworld()
        useStorageRoot(dir, pack)
        val pig = Pig(EntityType.PIG, level).also { assertTrue(level.addFreshEntity(it)) }
        try {
            val actions = ActionAssetStorage(pack)
            // SkillRules with an empty grant list gives the skill no rule that would grant it
            // automatically.
            val kick = ActionAsset(id = "kick", model = ActionModelBinding("minecraft:player", "player"), skill = SkillRules(grants = emptyList()))
            assertTrue(actions.createDraft("kick", kick).getOrThrow().ok)
            assertTrue(actions.commit("kick").ok)
            assertEquals(1, Launched.console("/spark package reload").first)

            // A refresh alone must not grant it, so owns is false until change grants it
            // explicitly.
            SkillGrants.refresh(pig)
            assertFalse(SkillGrants.owns(pig, "$pack/kick"))
            SkillGrants.change(pig, listOf("$pack/kick"), "test", true)
            assertTrue(SkillGrants.owns(pig, "$pack/kick"))
        } finally {
            pig.discard()
            clearStorageRoot()
            Launched.console("/spark package reload")
        }
    }
}
