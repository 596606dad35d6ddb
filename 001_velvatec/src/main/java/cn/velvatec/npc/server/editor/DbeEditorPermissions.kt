/*
 * Decides whether a player may use the editor: the host of an unpublished single-player world
 * always may, and anyone else needs permission level 2 or higher.
 */
package cn.velvatec.npc.server.editor

import net.minecraft.server.level.ServerPlayer

object DbeEditorPermissions
{
    fun canEdit(player: ServerPlayer): Boolean
    {
        val server = player.server
        return canEdit(
            singleplayer = server.isSingleplayer,
            published = server.isPublished,
            operator = player.hasPermissions(2)
        )
    }

    // Takes plain booleans so the rule can be checked without a server; once a single-player world
    // is opened to LAN, even its host needs the operator level.
    internal fun canEdit(
        singleplayer: Boolean,
        published: Boolean,
        operator: Boolean
    ): Boolean
    {
        return if (singleplayer && !published)
        {
            true
        } else operator
    }
}
