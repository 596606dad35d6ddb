/*
 * Defines the fixed model indices for the built-in player and humanoid models, and the checks that
 * sort any ModelIndex into them. Most checks first require the "entity" type, then compare
 * namespace and path. isPlayerNamespace also accepts local pack namespaces that end in "__dbe" and
 * have a known owner, so pack copies of the default and vanilla_player models are recognised too.
 * authoredPlayerModel folds the default, slim and animated player indices onto
 * animatedPlayerIndex, and animationModel and playerModelForPack both route through it. The
 * bundled skeleton is decoded lazily, on the first read of nativeOrigin.
 */
package cn.velvatec.model

import cn.velvatec.model.origin.ModelOrigin
import cn.velvatec.pack.modules.PackModelModule
import cn.velvatec.tools.storage.pack.LocalPackAssetIdentity
import net.minecraft.resources.ResourceLocation

object ModelDefaultHumanoid {

    @JvmField
    val index: ModelIndex = ModelIndex("entity", ResourceLocation.fromNamespaceAndPath("dbe", "default"))

    @JvmStatic
    fun getIndex(): ModelIndex = index

    @JvmStatic
    val playerSlimIndex: ModelIndex = ModelIndex("entity", ResourceLocation.fromNamespaceAndPath("dbe", "default_slim"))

    @JvmField
    val playerVanillaIndex: ModelIndex = ModelIndex("entity", ResourceLocation.withDefaultNamespace("player"))

    @JvmStatic
    fun getPlayerVanillaIndex(): ModelIndex = playerVanillaIndex

    @JvmField
    val animatedPlayerIndex: ModelIndex = ModelIndex("entity", ResourceLocation.fromNamespaceAndPath("dbe", "vanilla_player"))

    @JvmStatic
    fun getAnimatedPlayerIndex(): ModelIndex = animatedPlayerIndex

    @JvmField
    val genericHumanoidIndex: ModelIndex = ModelIndex("entity", ResourceLocation.fromNamespaceAndPath("dbe", "generic_humanoid"))

    @JvmStatic
    fun getGenericHumanoidIndex(): ModelIndex = genericHumanoidIndex

    /**
     * These are checked only against vanilla ids, because supportsHumanoid also requires the
     * "minecraft" namespace: "minecraft:zombie" passes, while "othermod:zombie" does not.
     */
    private val humanoidTypes = setOf(
        "zombie", "husk", "drowned", "zombie_villager", "zombified_piglin",
        "skeleton", "stray", "wither_skeleton", "bogged",
        "vindicator", "pillager", "evoker", "illusioner",
        "villager", "wandering_trader", "witch",
        "piglin", "piglin_brute", "enderman"
    )

    val authoringModels: List<ModelIndex>
        get() = listOf(animatedPlayerIndex, genericHumanoidIndex)

    /**
     * Uses data-class equality, so both the "entity" type and the dbe:generic_humanoid location
     * must match; null gives false.
     */
    @JvmStatic
    fun isGenericHumanoid(index: ModelIndex?): Boolean =
        index == genericHumanoidIndex

    @JvmStatic
    fun isNativeModel(index: ModelIndex?): Boolean =
        isAnimatedPlayer(index) || isGenericHumanoid(index)

    @JvmStatic
    fun supportsHumanoid(type: ResourceLocation): Boolean =
        type.namespace == "minecraft" && type.path in humanoidTypes

    /**
     * Reads the bundled geometry from the classpath on first access. A missing resource throws
     * IllegalArgumentException, and because lazy stores no value after a throwing initializer, the
     * next access tries again.
     */
    val nativeOrigin: ModelOrigin by lazy {
        val bytes = ModelDefaultHumanoid::class.java.getResourceAsStream("/assets/default.geo.json")
            ?.use { it.readAllBytes() }
            ?: throw IllegalArgumentException("Missing built-in player skeleton")
        PackModelModule.decode(bytes)
    }

    @JvmField
    val npcTexture: ResourceLocation = ResourceLocation.fromNamespaceAndPath("dbe", "textures/entity/default.png")

    @JvmStatic
    fun getNpcTexture(): ResourceLocation = npcTexture

    @JvmStatic
    fun isAnimatedPlayer(index: ModelIndex?): Boolean =
        isPlayerNamespace(index) && index?.location?.path == "vanilla_player"

    /**
     * For example, dbe:default_slim, or a default model in a pack namespace accepted by
     * isPlayerNamespace, becomes dbe:vanilla_player. Any other index, such as
     * dbe:generic_humanoid, is returned unchanged.
     */
    fun authoredPlayerModel(index: ModelIndex): ModelIndex =
        if (isPlayerDefaultModel(index) || isAnimatedPlayer(index)) animatedPlayerIndex else index

    fun playerModelForPack(index: ModelIndex, packId: String): ModelIndex =
        authoredPlayerModel(index)

    // Built-in "dbe" namespace, or a local pack namespace ending in "__dbe" that has a known owner
    private fun isPlayerNamespace(index: ModelIndex?): Boolean =
        index?.type == "entity" && (index.location.namespace == "dbe" ||
            LocalPackAssetIdentity.owner(index.toString()) != null && index.location.namespace.endsWith("__dbe"))

    @JvmStatic
    fun animationModel(index: ModelIndex): ModelIndex = authoredPlayerModel(index)

    @JvmStatic
    fun isPlayerVanilla(index: ModelIndex?): Boolean =
        index?.type == "entity" && index.location == playerVanillaIndex.location

    @JvmStatic
    fun playerSkinIndex(slim: Boolean): ModelIndex = if (slim) playerSlimIndex else index

    /**
     * Falls back to the wide default index when the slim origin is not registered in
     * ModelOrigin.ORIGINS, so slim=true with no slim model loaded yields dbe:default.
     */
    @JvmStatic
    fun loadedPlayerSkinIndex(slim: Boolean): ModelIndex =
        if (slim && ModelOrigin.ORIGINS.containsKey(playerSlimIndex)) playerSlimIndex else index

    @JvmStatic
    fun isPlayerDefaultModel(index: ModelIndex?): Boolean =
        isPlayerNamespace(index) && index?.location?.path in setOf("default", "default_slim")

    @JvmStatic
    fun isInternalPlayerBodyVariant(index: ModelIndex?): Boolean =
        index?.type == "entity" && index.location == playerSlimIndex.location

    /**
     * Besides all player-namespace default and animated models, this also counts minecraft:player
     * and the NPC placeholder dbe_npc:blank_npc.
     */
    @JvmStatic
    fun isDefault(index: ModelIndex?): Boolean =
        (index?.type == "entity" && (isAnimatedPlayer(index) || isPlayerDefaultModel(index) ||
            index.location == playerVanillaIndex.location || index.location == ResourceLocation.fromNamespaceAndPath("dbe_npc", "blank_npc")))
}
