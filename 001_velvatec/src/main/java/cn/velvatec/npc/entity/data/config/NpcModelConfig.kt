/*
 * Records which model and animation graph an NPC should use, as plain strings. Save writes each
 * key only when its value is non-blank and removes it otherwise, so stale entries don't linger in
 * a reused tag. The typed setters turn ModelIndex and ResourceLocation into strings, and the
 * resolve methods turn them back. Unusable graph data resolves to null, and the model index falls
 * back through several sources.
 */
package cn.velvatec.npc.entity.data.config

import cn.velvatec.animation.AnimationEntityAnimatable
import cn.velvatec.model.ModelIndex
import cn.velvatec.npc.entity.data.NpcDataComponent
import net.minecraft.nbt.CompoundTag
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.Mob

class NpcModelConfig(private val mob: Mob) : NpcDataComponent {
    var modelIndex: String = ""
    var animationGraphId: String = ""
    var animationGraphBlueprintName: String = ""

    override fun save(tag: CompoundTag): CompoundTag {
        if (modelIndex.isNotBlank()) {
            tag.putString(TAG_MODEL_INDEX, modelIndex)
        } else {
            tag.remove(TAG_MODEL_INDEX)
        }
        if (animationGraphId.isNotBlank()) {
            tag.putString(TAG_ANIMATION_GRAPH_ID, animationGraphId)
        } else {
            tag.remove(TAG_ANIMATION_GRAPH_ID)
        }
        if (animationGraphBlueprintName.isNotBlank()) {
            tag.putString(TAG_ANIMATION_GRAPH_BLUEPRINT_NAME, animationGraphBlueprintName)
        } else {
            tag.remove(TAG_ANIMATION_GRAPH_BLUEPRINT_NAME)
        }
        return tag
    }

    override fun load(tag: CompoundTag) {
        // Missing keys read back as empty strings, matching the blank values that save leaves out.
        modelIndex = tag.getString(TAG_MODEL_INDEX)
        animationGraphId = tag.getString(TAG_ANIMATION_GRAPH_ID)
        animationGraphBlueprintName = tag.getString(TAG_ANIMATION_GRAPH_BLUEPRINT_NAME)
    }

    override fun reset() {
        modelIndex = ""
        animationGraphId = ""
        animationGraphBlueprintName = ""
    }

    fun setModelIndex(index: ModelIndex) {
        this.modelIndex = index.toString()
    }

    fun setAnimationGraphId(graphId: ResourceLocation?) {
        this.animationGraphId = graphId?.toString().orEmpty()
    }

    fun updateAnimationGraphBlueprintName(blueprintName: String?) {
        // Null becomes empty and surrounding whitespace is stripped. For example, "  idle " is
        // stored as "idle".
        this.animationGraphBlueprintName = blueprintName?.trim().orEmpty().toString()
    }

    fun setAnimationGraphBinding(graphId: ResourceLocation?, blueprintName: String?) {
        setAnimationGraphId(graphId)
        updateAnimationGraphBlueprintName(blueprintName)
    }

    fun resolveAnimationGraphId(): ResourceLocation? {
        // Text that does not parse as an id yields null, and so does a parsed id whose path is
        // blank.
        return ResourceLocation.tryParse(animationGraphId)
            ?.takeIf { !it.path.isNullOrBlank() }
    }

    fun resolveAnimationGraphBlueprintName(): String? {
        return animationGraphBlueprintName.trim().takeIf { it.isNotBlank() }
    }

    /**
     * Falls back in this order: the stored string if it parses, then for animatable mobs the index
     * of the currently loaded model, then their default index. Any other mob gets an index derived
     * from its entity type.
     */
    fun resolveModelIndex(): ModelIndex {
        ModelIndex.parse(modelIndex)?.let { return it }

        val animatable = mob as? AnimationEntityAnimatable<*>
        if (animatable != null) {
            return animatable.modelController?.model?.index
                ?: animatable.defaultModelIndex
        }

        return ModelIndex.of(mob.type)
    }

    companion object {
        private const val TAG_MODEL_INDEX = "NpcModelIndex"
        private const val TAG_ANIMATION_GRAPH_ID = "NpcAnimationGraphId"
        private const val TAG_ANIMATION_GRAPH_BLUEPRINT_NAME = "NpcAnimationGraphBlueprintName"
    }
}
