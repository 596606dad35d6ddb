/*
 * Static facade over the shared SCXML.ORIGINS map, keyed by each model's id. A repeated put
 * replaces the entry for that id, and get and remove return null when the id is absent.
 */
package cn.velvatec.state_tree.core

import cn.velvatec.state_tree.model.SCXML

/**
 * StateTree 定义仓库。
 * 运行时通过它按状态模型id获取StateTree模型数据（SCXML VO）。
 */
object StateTreeDefinitionRepository
{
    @JvmStatic
    fun get(id: net.minecraft.resources.ResourceLocation): SCXML?
    {
        return SCXML.ORIGINS[id]
    }

    @JvmStatic
    fun put(scxml: SCXML)
    {
        SCXML.ORIGINS[scxml.id] = scxml
    }

    @JvmStatic
    fun remove(id: net.minecraft.resources.ResourceLocation): SCXML?
    {
        return SCXML.ORIGINS.remove(id)
    }

    @JvmStatic
    fun contains(id: net.minecraft.resources.ResourceLocation): Boolean
    {
        return SCXML.ORIGINS.containsKey(id)
    }
}
