/*
 * Runs one dev-only UI scenario against a live world. It backs up the player's equipment and
 * attribute binding, and it stops if the stamina profile or the equipment tag library already
 * exists. It then clicks through the skill editor to create and save both. Server steps then add
 * composed rules to the library, equip the player and a spawned NPC, and check how managed tag
 * refresh counts its sources. Later steps bind the profile, drive stamina through the resource
 * command and profile edits, and check clamping, recovery, NBT round-trip and modifier survival on
 * detach. Local vars captured by the step lambdas carry state between steps; teardown reads the
 * prepared and passed flags to decide whether to delete the created assets.
 */
package cn.velvatec.ui.skill_editor

import cn.velvatec.attributes.AttributeRuntime
import cn.velvatec.model.ModelIndex
import cn.velvatec.npc.DbeNpc
import cn.velvatec.npc.entity.BlankNpcEntity
import cn.velvatec.npc.registry.NpcEntities
import cn.velvatec.tags.asset.GameplayTagDefinition
import cn.velvatec.tags.asset.GameplayTagLibraryAsset
import cn.velvatec.tags.registry.GameplayTagRegistry
import cn.velvatec.tags.rule.GameplayTagCategory
import cn.velvatec.tags.rule.ManagedTagOperation
import cn.velvatec.tags.rule.ManagedTagRule
import cn.velvatec.tags.runtime.GameplayTagRuntimeRegistry
import cn.velvatec.tags.runtime.ManagedTagRuntime
import cn.velvatec.tools.storage.attribute.AttributeProfileStorage
import cn.velvatec.tools.storage.tag.GameplayTagAssetStorage
import cn.velvatec.ui.animation_editor.AnimationEditorScreen
import cn.velvatec.ui.animation_editor.AnimationEditorShellScreen

import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.UIScenario

import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.ai.attributes.AttributeModifier
import net.minecraft.world.item.ItemStack

/**
 * 覆盖属性模板保存、官方 Tag CRUD、ghost 样例和装备运行时完整闭环。
 */
@LDLRegisterClient(
    name = "skill_foundation",
    registry = "ldlib2:ui_scenario",
    group = "spark",
    environment = RegistrationEnvironment.DEV_ONLY
)
class SkillFoundationScenario : UIScenario {
    /**
     * The world is required because steps read the server player and spawn an NPC; the 180_000 ms
     * timeout bounds the whole run, including the waitUntilServer polls.
     */
    override fun configure(options: ScenarioOptions) {
        options.tags("spark", "attributes", "tags", "epic-knights")
            .requiresWorld(true)
            .scenarioTimeoutMs(180_000)
    }

    override fun define(s: ScenarioBuilder) {
        // Bare id used for storage reads and writes; the binding and selector key is this id
        // prefixed with "default/".
        val profileId = "player_stamina"
        val libraryId = "equipment"
        val sword = "magistuarmory:iron_bastardsword"
        val shield = "magistuarmory:iron_heatershield"
        val helmet = "magistuarmory:chainmail_helmet"
        // Source key for a tag added from outside the managed system, so checks can tell it apart
        // from the managed_tags source; teardown removes it from the player.
        val other = "scenario:other_owner"
        // Copies of every equipment slot taken before the run; teardown writes them back slot by
        // slot.
        var originals: Map<EquipmentSlot, ItemStack> = emptyMap()
        var originalBinding = ""
        var previousProfile: cn.velvatec.attributes.AttributeProfile? = null
        var previousLibrary: GameplayTagLibraryAsset? = null
        // Set only after the existence check passes, so the failure cleanup never deletes assets
        // that were there before the run.
        var prepared = false
        // Set in the last main step only; while false, teardown deletes the profile and library
        // this run created.
        var passed = false
        // Holds -1 until the NPC is spawned; later steps and teardown look the entity up again by
        // this id.
        var npcId = -1
        // Shared between each split press step and its release step, so mouseUp lands where
        // mouseDown happened.
        var pressX = 0f
        var pressY = 0f

        // Checks the id is registered before the lookup, so a missing mod item fails with its id
        // instead of yielding the registry's default entry.
        fun stack(id: String): ItemStack {
            val location = ResourceLocation.parse(id)
            check(BuiltInRegistries.ITEM.containsKey(location)) { "Epic Knights item missing: $id" }
            return ItemStack(BuiltInRegistries.ITEM[location])
        }

        // Leaf rule that matches one item id.
        fun itemRule(id: String) = ManagedTagRule(
            ManagedTagOperation.ITEM,
            items = listOf(id)
        )

        // Wraps a child rule under a SLOT rule named after an EquipmentSlot constant such as
        // MAINHAND or HEAD.
        fun slotRule(name: String, child: ManagedTagRule) = ManagedTagRule(
            ManagedTagOperation.SLOT,
            name,
            children = listOf(child)
        )

        s.server("backup player state and resolve installed Epic Knights items") { c ->
            val player = c.player()
            // copy() keeps the saved stacks apart from the live ones the later setItemSlot calls
            // replace.
            originals = EquipmentSlot.entries.associateWith { player.getItemBySlot(it).copy() }
            originalBinding = AttributeRuntime.binding(player)
            val attributeStorage = AttributeProfileStorage()
            val tagStorage = GameplayTagAssetStorage()
            previousProfile = attributeStorage.read(profileId)
            // getOrThrow fails the step on a storage error; a null result means the library is
            // absent.
            previousLibrary = tagStorage.readOfficial(libraryId).getOrThrow()
            // Refuses to go on if either asset exists, because the failure cleanup deletes by
            // these same ids.
            check(previousProfile == null && previousLibrary == null) {
                "Scenario assets already exist; refusing to overwrite"
            }
            prepared = true
            // Both calls only assert that the shield and helmet are registered; the stacks are
            // thrown away.
            stack(shield)
            stack(helmet)
            // The held sword is what the tag editor later picks up through #tag-mainhand-root-0.
            player.setItemSlot(EquipmentSlot.MAINHAND, stack(sword))
        }.openScreen("open production skill editor") { c ->
            AnimationEditorScreen(
                SkillEditorTestScreen(Component.literal("Skill foundation test")),
                ModelIndex("entity", ResourceLocation.parse("dbe:default"))
            ).createTypedTimelineShell()
        }.awaitScreen(AnimationEditorShellScreen::class.java)
            .awaitModularUI()
            .click("#skill-tab-attributes")
            .click("#attribute-profile-new")
            .typeInto("#attribute-new-id", profileId)
            .click("#attribute-create")
            .click("#attribute-add")
            .typeInto("#attribute-id", "dbe_npc:stamina")
            .typeInto("#attribute-name", "体力值")
            .step("press confirm generic attribute") { c ->
                val bounds = c.el("#attribute-maximum").bounds()
                // Coordinates are captured from #attribute-maximum's bounds before the press, and
                // the release happens in a separate step.
                pressX = bounds.centerX(); pressY = bounds.centerY()
                c.input().mouseDown(pressX, pressY, 0)
            }
            .step("release confirm attribute") { c -> c.input().mouseUp(pressX, pressY, 0) }
            .step("check draft is persistent and official profile is absent") {
                // After confirming, the official profile must still be absent while the draft
                // (read with true) holds exactly one stamina attribute; single() throws on zero or
                // several.
                check(AttributeProfileStorage().read(profileId) == null)
                val draft = AttributeProfileStorage().read(profileId, true)
                check(draft?.attributes?.single()?.id == "dbe_npc:stamina")
            }
            .click("#attribute-save")
            .step("verify saved stamina profile and draft cleared") {
                val profile = checkNotNull(AttributeProfileStorage().read(profileId))
                // The saved attribute must equal AttributeRuntime.STAMINA as a whole, not only by
                // id.
                check(profile.attributes.single() == AttributeRuntime.STAMINA)
            }
            .screenshot("skill_attributes_saved")
            .click("#skill-tab-tags")
            .click("#tag-category-equipment")
            .click("#tag-create")
            .typeInto("#tag-name", "Equipment.TestSword")
            .typeInto("#tag-display-name", "测试剑集合")
            .click("#tag-mainhand-root-0")
            .step("press fixed tag save action") { c ->
                val bounds = c.el("#tag-save").bounds()
                // Same split press as above; the step names show the release follows after the
                // form has closed.
                pressX = bounds.centerX(); pressY = bounds.centerY()
                c.input().mouseDown(pressX, pressY, 0)
            }
            .step("release tag save after form closes") { c -> c.input().mouseUp(pressX, pressY, 0) }
            .step("verify ghost sample saved without consuming held item") { c ->
                val saved = checkNotNull(GameplayTagAssetStorage().readOfficial(libraryId).getOrThrow()).tags.single()
                // The saved rule must have exactly one child, and its items must include the sword
                // id taken from the held stack.
                check(saved.rule!!.children.single().items.contains(sword))
                // A count of 1 shows that sampling the held item left the sword in the player's
                // hand.
                check(c.requirePlayer().mainHandItem.count == 1)
            }
            .screenshot("skill_tags_equipment")
            .server("compose sword shield and helmet rules from the saved reusable sword set") { c ->
                val storage = GameplayTagAssetStorage()
                val library = checkNotNull(storage.readOfficial(libraryId).getOrThrow())
                val shieldTag = GameplayTagDefinition(
                    "Equipment.TestShield", category = GameplayTagCategory.EQUIPMENT,
                    rule = itemRule(shield)
                )
                // References the UI-made Equipment.TestSword by name under MAINHAND and the new
                // shield tag under OFFHAND; the outer rule sets only children and keeps the
                // constructor's default operation.
                val combinedTag = GameplayTagDefinition(
                    "Equipment.TestSwordShield", category = GameplayTagCategory.EQUIPMENT,
                    rule = ManagedTagRule(
                        children = listOf(
                            slotRule("MAINHAND", ManagedTagRule(ManagedTagOperation.TAG, "Equipment.TestSword")),
                            slotRule("OFFHAND", ManagedTagRule(ManagedTagOperation.TAG, shieldTag.name))
                        )
                    )
                )
                val helmetTag = GameplayTagDefinition(
                    "Equipment.TestHelmet", category = GameplayTagCategory.EQUIPMENT,
                    rule = slotRule("HEAD", itemRule(helmet))
                )
                // A NOT of the ALIVE condition; the last check step uses it after setting the
                // NPC's health to 0.
                val deadTag = GameplayTagDefinition(
                    "Condition.TestDead", category = GameplayTagCategory.CONDITION,
                    rule = ManagedTagRule(
                        ManagedTagOperation.NOT,
                        children = listOf(ManagedTagRule(ManagedTagOperation.CONDITION, "ALIVE"))
                    )
                )
                // Appends the four new tags to the library read back from storage, so the UI-made
                // sword tag is kept.
                val updated = library.copy(
                    tags = library.tags + shieldTag + combinedTag + helmetTag + deadTag
                )
                // The write must report ok, and the registry is then reloaded so the refresh calls
                // below see the new definitions.
                check(storage.writeAndCommit(libraryId, updated).getOrThrow().ok)
                GameplayTagRegistry.reloadFromLocalPacks()
                // create may return null, which fails the step; the cast expects BLANK_NPC to
                // produce a BlankNpcEntity.
                val npc = ((NpcEntities.BLANK_NPC.get().create(c.level())
                    ?: error("Required value was null.")) as BlankNpcEntity).apply {
                    moveTo(c.player().x + 2.0, c.player().y, c.player().z, 0f, 0f)
                    isNoAi = true
                }
                check(c.level().addFreshEntity(npc))
                // Only the numeric id is kept for later steps.
                npcId = npc.id
                val sharedSwordTag = "Equipment.TestSwordShield"
                // The same sequence runs for the player and the NPC, so every check holds for both
                // kinds of LivingEntity.
                listOf(c.player() as net.minecraft.world.entity.LivingEntity, npc).forEach { living ->
                living.setItemSlot(EquipmentSlot.MAINHAND, stack(sword))
                living.setItemSlot(EquipmentSlot.OFFHAND, stack(shield))
                    living.setItemSlot(EquipmentSlot.HEAD, stack(helmet))
                ManagedTagRuntime.refresh(living)
                    val tags = GameplayTagRuntimeRegistry.container(living)
                // One refresh with sword, shield and helmet equipped must grant both the combined
                // tag and the helmet tag.
                check(tags.has(sharedSwordTag) && tags.has("Equipment.TestHelmet"))
                    // 外部来源持有同一 Tag 时，托管刷新不得重复计数或将其移除
                    tags.addOnce(sharedSwordTag, other)
                    // Twenty refreshes with the external source present must leave the
                    // managed_tags count at 1 rather than raise it per refresh.
                    repeat(20) { ManagedTagRuntime.refresh(living) }
                    check(tags.count(sharedSwordTag, "managed_tags") == 1)
                // Clearing the offhand breaks the OFFHAND branch, so after refresh only the
                // external source may still hold the combined tag.
                living.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY); ManagedTagRuntime.refresh(living)
                    check(tags.sources(sharedSwordTag) == setOf(other))
                    tags.removeSource(other)
                    // With the external source removed too, the combined tag is gone, but the
                    // sword-only tag still matches through the main hand.
                    check(!tags.has(sharedSwordTag) && tags.has("Equipment.TestSword"))
                living.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY); ManagedTagRuntime.refresh(living)
                // Clearing the head slot and refreshing must drop the helmet tag.
                check(!tags.has("Equipment.TestHelmet"))
                }
            }
            .step("open player attribute loading panel") { c ->
                c.mc().setScreen(AttributeBindingScreen(c.mc().screen!!, c.requirePlayer().id))
            }
            .awaitScreen(AttributeBindingScreen::class.java)
            .awaitElement("#attribute-binding-profile")
            .click("#attribute-binding-profile")
            .frames(2)
            .step("press profile candidate") { c ->
                val selector = c.el("#attribute-binding-profile").`as`(Selector::class.java)
                // Candidates are keyed as "default/player_stamina"; a missing entry fails here
                // before any click.
                val index = selector.candidates.indexOf("default/$profileId")
                check(index >= 0)
                // Assumes the list view's children follow the same order as candidates, so the
                // index picks the matching row.
                val item = selector.listView.children[index]
                // Press point is the center of that row, from its position plus half its size.
                pressX = item.positionX + item.sizeWidth / 2f
                pressY = item.positionY + item.sizeHeight / 2f
                c.input().mouseDown(pressX, pressY, 0)
            }
            .step("release profile candidate") { c -> c.input().mouseUp(pressX, pressY, 0) }
            .click("#attribute-binding-apply")
            .waitUntilServer("player received authoritative profile binding") { c ->
                AttributeRuntime.binding(c.player()) == "default/$profileId"
            }
            .server("bind NPC and decrement stamina using the registered command") { c ->
                val npc = c.level().getEntity(npcId) as net.minecraft.world.entity.LivingEntity
                // The NPC is bound directly on the server, and a fresh binding must start stamina
                // at exactly 100.0.
                AttributeRuntime.bind(npc, "default/$profileId")
                check(AttributeRuntime.current(npc, "dbe_npc:stamina") == 100.0)
                // Runs the registered command as the player with permission level 2; @s is the
                // player, so only the player drops, 100 - 25 = 75.
                c.server().commands.performPrefixedCommand(
                    c.player().createCommandSourceStack().withPermission(2),
                    "spark resource add @s dbe_npc:stamina -25"
                )
                check(AttributeRuntime.current(c.player(), "dbe_npc:stamina") == 75.0)
            }
            .waitUntilServer("stamina naturally recovers") { c ->
                AttributeRuntime.current(c.player(), "dbe_npc:stamina") > 75.0
            }
            .server("large increment clamps at maximum and negative set clamps at zero") { c ->
                val player = c.player()
                val powered = player.createCommandSourceStack().withPermission(2)
                // Adding 500 to a value near 75 must clamp at the maximum of 100, and setting -100
                // must clamp at 0.
                c.server().commands.performPrefixedCommand(powered, "spark resource add @s dbe_npc:stamina 500")
                check(AttributeRuntime.current(player, "dbe_npc:stamina") == 100.0)
                c.server().commands.performPrefixedCommand(powered, "spark resource set @s dbe_npc:stamina -100")
                check(AttributeRuntime.current(player, "dbe_npc:stamina") == 0.0)
                // Sets stamina back to 100 so the 45 tick wait can show that recovery never pushes
                // it past the cap.
                c.server().commands.performPrefixedCommand(powered, "spark resource set @s dbe_npc:stamina 100")
            }
            .serverTicks(45)
            .server("lower profile maximum after confirming recovery cannot exceed cap") { c ->
                val player = c.player()
                // After 45 ticks at the maximum with recovery on, current must still equal exactly
                // 100.0.
                check(AttributeRuntime.current(player, "dbe_npc:stamina") == 100.0)
                val storage = AttributeProfileStorage()
                val profile = checkNotNull(storage.read(profileId))
                // Default and maximum drop to 50 and recovery to 0, so no regeneration can mix
                // into the next two checks.
                val lowered = profile.attributes.map {
                    it.copy(defaultValue = 50.0, maximum = 50.0, recovery = 0.0)
                }
                // The next step expects the saved change to reach the bound player within two
                // server ticks.
                storage.save(profile.copy(attributes = lowered))
            }
            .serverTicks(2)
            .server("reduced maximum clamps current and raising it does not refill") { c ->
                val player = c.player()
                // Current was 100, above the new maximum of 50, so it must have been clamped down
                // to 50.
                check(AttributeRuntime.current(player, "dbe_npc:stamina") == 50.0)
                val storage = AttributeProfileStorage()
                val profile = checkNotNull(storage.read(profileId))
                // Only the maximum rises to 200; recovery stays 0 from the previous save.
                val raised = profile.attributes.map {
                    it.copy(maximum = 200.0)
                }
                storage.save(profile.copy(attributes = raised))
            }
            .serverTicks(2)
            .server("verify retained current value and restore default stamina profile") { c ->
                val player = c.player()
                val recovered = AttributeRuntime.current(player, "dbe_npc:stamina")
                // Accepting only 50 to 51 inclusive means a refill toward the new 200 maximum
                // fails the check.
                check(recovered in 50.0..51.0)
                // Replaces the profile with STAMINA defaults but recovery 0, which resets the
                // maximum raised to 200; the binding screen later must show "50.0 / 100.0".
                AttributeProfileStorage().save(
                    cn.velvatec.attributes.AttributeProfile(profileId, attributes = listOf(AttributeRuntime.STAMINA.copy(recovery = 0.0)))
                )
            }
            .serverTicks(2)
            .server("verify cap and modifier ownership on profile detach") { c ->
                val player = c.player()
                // The current value of 50 must survive the profile being replaced.
                check(AttributeRuntime.current(player, "dbe_npc:stamina") == 50.0)
                val npc = c.level().getEntity(npcId) as net.minecraft.world.entity.LivingEntity
                val tag = net.minecraft.nbt.CompoundTag()
                // Round-trips the NPC through NBT into a new, unspawned entity; its binding and
                // current stamina must match the live NPC.
                npc.saveWithoutId(tag)
                val restored = ((NpcEntities.BLANK_NPC.get().create(c.level())
                    ?: error("Required value was null.")) as BlankNpcEntity).apply { load(tag) }
                check(AttributeRuntime.binding(restored) == AttributeRuntime.binding(npc))
                check(
                    AttributeRuntime.current(restored, "dbe_npc:stamina") ==
                        AttributeRuntime.current(npc, "dbe_npc:stamina")
                )
                // orElseThrow fails the step if the stamina attribute is not registered.
                val holder = BuiltInRegistries.ATTRIBUTE.getHolder(ResourceLocation.parse("dbe_npc:stamina")).orElseThrow()
                val instance = npc.getAttribute(holder)!!
                val id = ResourceLocation.parse("dbe_npc:scenario_other")
                // A transient modifier under another id stands in for foreign ownership; binding
                // to "" detaches the profile, and the check requires this modifier to remain.
                instance.addTransientModifier(AttributeModifier(id, 20.0, AttributeModifier.Operation.ADD_VALUE))
                AttributeRuntime.bind(npc, "")
                check(instance.getModifier(id) != null)
                // With health at 0 the ALIVE condition no longer holds, so the NOT rule must grant
                // Condition.TestDead on refresh.
                npc.health = 0f
                ManagedTagRuntime.refresh(npc)
                check(GameplayTagRuntimeRegistry.container(npc).has("Condition.TestDead"))
            }
            .waitForTextContains("#attribute-current-dbe_npc-stamina", "50.0 / 100.0")
            .screenshot("skill_attribute_binding")
            .server("restore normal recovery after isolated maximum update checks") { c ->
                AttributeProfileStorage().save(
                    cn.velvatec.attributes.AttributeProfile(profileId, attributes = listOf(AttributeRuntime.STAMINA))
                )
                // The summary line is logged only when every earlier check has passed.
                DbeNpc.LOGGER.info(
                    "[SkillFoundationTest] EpicKnights={} shield={} helmet={} ghost=true playerNpc=true sources=true command=true regen=true cap=true persistence=true detach=true PASS",
                    sword, shield, helmet
                )
                // Set last, so any failed check leaves it false and triggers the asset cleanup in
                // teardown.
                passed = true
            }
            .teardown("close skill screens") { c -> c.mc().setScreen(null) }
            .teardownServer("restore player equipment and binding and remove fixture NPC") { c ->
                c.level().getEntity(npcId)?.discard()
                // Writes back the stacks saved at the start, replacing every test item the player
                // still holds.
                originals.forEach { (slot, item) -> c.player().setItemSlot(slot, item) }
                // Restores the binding read at the start, which may be an empty string.
                AttributeRuntime.bind(c.player(), originalBinding)
                // The external source is removed only from the player; the NPC has already been
                // discarded.
                GameplayTagRuntimeRegistry.removeSource(c.player(), other)
                // Cleans up only when this run created the assets and did not pass; a passing run
                // keeps the saved profile and library.
                if (prepared && !passed) {
                    val asset = AttributeProfileStorage()
                    if (profileId in asset.ids()) {
                        // Discard is called first; if an official profile still reads back
                        // afterwards, it is deleted and the deletion committed.
                        asset.discard(profileId)
                        if (asset.read(profileId) != null) {
                            asset.delete(profileId)
                            asset.commit(profileId)
                        }
                    }
                    val tagStorage = GameplayTagAssetStorage()
                    // Deletes the tag library only if its id is listed.
                    if (libraryId in tagStorage.listIds()) tagStorage.deleteAndCommit(libraryId)
                }
            }
    }
}
