package cn.velvatec.tools.blueprint.mgmc.nodes.npc

import net.minecraft.client.Minecraft
import net.minecraft.core.registries.Registries
import net.minecraft.world.damagesource.DamageType

/** NPC target nodes: the values their damage_type port takes. */
object NpcTargetNodes {
    /**
     * The damage types of the open level's registry, sorted; vanilla ones by path alone, as the
     * damage_type fields write them ("mob_attack"), others with their namespace. Empty with no level.
     */
    fun directDamageTypeIds(): List<String> {
        val level = Minecraft.getInstance().level ?: return emptyList()
        return level.registryAccess().registryOrThrow<DamageType>(Registries.DAMAGE_TYPE).keySet()
            .map { id -> if (id.namespace == "minecraft") id.path else id.toString() }
            .sorted()
    }
}
