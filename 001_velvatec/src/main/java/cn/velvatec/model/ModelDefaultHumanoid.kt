/*
 * Holds fixed entity model indexes for the default humanoid, its slim variant and the vanilla
 * player, and classifies any ModelIndex against them. Every check requires type "entity" and
 * compares only the location. An index with a matching location but another type therefore never
 * matches, and a null index yields false through the safe call.
 */
package cn.velvatec.model

import cn.velvatec.model.origin.ModelOrigin
import net.minecraft.resources.ResourceLocation

object ModelDefaultHumanoid {
    @JvmStatic
    val index = ModelIndex("entity", ResourceLocation.fromNamespaceAndPath("dbe", "default"))
    @JvmStatic
    val playerSlimIndex = ModelIndex("entity", ResourceLocation.fromNamespaceAndPath("dbe", "default_slim"))
    @JvmStatic
    val playerVanillaIndex = ModelIndex("entity", ResourceLocation.withDefaultNamespace("player"))
    @JvmStatic
    val npcTexture: ResourceLocation = ResourceLocation.fromNamespaceAndPath("dbe", "textures/entity/default.png")

    @JvmStatic
    fun isPlayerVanilla(index: ModelIndex?): Boolean =
        index?.type == "entity" && index.location == playerVanillaIndex.location

    @JvmStatic
    fun playerSkinIndex(slim: Boolean): ModelIndex = if (slim) playerSlimIndex else index

    /**
     * Unlike playerSkinIndex, this returns the slim index only when ModelOrigin.ORIGINS contains
     * it, and otherwise falls back to the regular default index.
     */
    @JvmStatic
    fun loadedPlayerSkinIndex(slim: Boolean): ModelIndex =
        if (slim && playerSlimIndex in ModelOrigin.ORIGINS) playerSlimIndex else index

    @JvmStatic
    fun isPlayerDefaultModel(index: ModelIndex?): Boolean =
        index?.type == "entity" && (index.location == this.index.location || index.location == playerSlimIndex.location)

    @JvmStatic
    fun isInternalPlayerBodyVariant(index: ModelIndex?): Boolean =
        index?.type == "entity" && index.location == playerSlimIndex.location

    /**
     * Accepts the two player defaults, the vanilla player, and dbe_npc:blank_npc, whose location
     * is built anew on each call.
     */
    @JvmStatic
    fun isDefault(index: ModelIndex?): Boolean =
        index?.type == "entity" && (
            isPlayerDefaultModel(index) ||
                index.location == playerVanillaIndex.location ||
                index.location == ResourceLocation.fromNamespaceAndPath("dbe_npc", "blank_npc")
            )
}
