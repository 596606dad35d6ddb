/*
 * Offers one entry point, refreshBasicSettings, which takes a Mob and returns nothing.
 */
package cn.velvatec.npc.server.editor

import net.minecraft.world.entity.Mob

object NpcBasicEditorRuntimeSync
{
    fun refreshBasicSettings(mob: Mob)
    {
    }
}
