/*
 * Groups one mob's NPC components with a profile name and sync time, and persists them all in one
 * CompoundTag. save writes the two profile fields, then has each component write its own keys into
 * the same tag. load reads them back in the same order. Because every component shares the tag,
 * their keys must not collide with each other or with the profile keys.
 */
package cn.velvatec.npc.entity.data

import cn.velvatec.npc.entity.data.binding.NpcStateTreeBinding
import cn.velvatec.npc.entity.data.config.NpcCombatConfig
import cn.velvatec.npc.entity.data.config.NpcFactionConfig
import cn.velvatec.npc.entity.data.config.NpcInventoryData
import cn.velvatec.npc.entity.data.config.NpcModelConfig
import cn.velvatec.npc.entity.data.config.NpcPathfindingConfig
import cn.velvatec.npc.entity.data.config.NpcSearchConfig
import net.minecraft.nbt.CompoundTag
import net.minecraft.world.entity.Mob

class NpcData(val mob: Mob) {

    val pathfinding = NpcPathfindingConfig(mob)

    val search = NpcSearchConfig(mob)

    val combat = NpcCombatConfig(mob)

    val faction = NpcFactionConfig(mob)

    val stateTreeBinding = NpcStateTreeBinding(mob)

    val model = NpcModelConfig(mob)

    val inventory = NpcInventoryData(mob)

    var profileName: String = ""

    var profileLastSync: Long = 0L

    fun save(tag: CompoundTag): CompoundTag {
        tag.putString("ProfileName", profileName)
        tag.putLong("ProfileLastSync", profileLastSync)
        pathfinding.save(tag)
        search.save(tag)
        combat.save(tag)
        faction.save(tag)
        stateTreeBinding.save(tag)
        model.save(tag)
        inventory.save(tag)
        return tag
    }

    fun load(tag: CompoundTag) {
        // CompoundTag getters return an empty string and 0 for missing keys, which match the field
        // defaults.
        profileName = tag.getString("ProfileName")
        profileLastSync = tag.getLong("ProfileLastSync")
        pathfinding.load(tag)
        search.load(tag)
        combat.load(tag)
        faction.load(tag)
        stateTreeBinding.load(tag)
        model.load(tag)
        inventory.load(tag)
    }
}
