/*
 * Defines a data-driven ability type whose behaviour comes from a blueprint reference. The
 * companion CODEC decodes a map into this serializer: `blueprint_ref` is required, and every other
 * field falls back to the same default the constructor uses. create() then builds an AbilityType
 * from the stored policy and tags. It also hands AbilityType a factory lambda that forwards the
 * blueprint reference, event names and idle flag to BlueprintAbilityRuntimeFactory.create.
 */
package cn.velvatec.gas.presets

import cn.velvatec.gas.ability.AbilityInstancingPolicy
import cn.velvatec.gas.ability.AbilityType
import cn.velvatec.tags.model.GameplayTagContainer
import com.mojang.serialization.Codec
import com.mojang.serialization.DataResult
import com.mojang.serialization.MapCodec
import com.mojang.serialization.codecs.RecordCodecBuilder

/**
 * Only blueprintRef lacks a default, which matches the one required field in CODEC. The other
 * defaults are repeated in CODEC's optionalFieldOf calls, so changing one means changing both.
 */
class BlueprintAbilityTypeSerializer(
    private val instancingPolicy: AbilityInstancingPolicy = AbilityInstancingPolicy.INSTANCED_PER_EXECUTION,
    private val tags: GameplayTagContainer = GameplayTagContainer(),
    private val blueprintRef: String,
    private val entryEvent: String = "dbe_npc:on_ability_activate",
    private val cancelEvent: String = "dbe_npc:on_ability_cancelled",
    private val autoEndWhenIdle: Boolean = true
) : AbilityType.Serializer {

    /**
     * Returns the shared companion CODEC, so an instance can be encoded back through the getters
     * listed there.
     */
    override val codec: MapCodec<out AbilityType.Serializer> = CODEC

    override fun create(): AbilityType<*> {
        // Only the policy and tags go to AbilityType directly. The remaining settings are captured
        // by the trailing lambda rather than stored on the type.
        return AbilityType(
            instancingPolicy = instancingPolicy,
            tags = tags
        ) {
            // Each time AbilityType invokes the lambda, this call runs with the same four values
            // captured from this serializer.
            BlueprintAbilityRuntimeFactory.create(
                blueprintRef = blueprintRef,
                entryEvent = entryEvent,
                cancelEvent = cancelEvent,
                autoEndWhenIdle = autoEndWhenIdle
            )
        }
    }

    companion object {
        // Policy names are matched case-insensitively and written back in lower case.
        private val INSTANCING_POLICY_CODEC: Codec<AbilityInstancingPolicy> = Codec.STRING.comapFlatMap(
            { raw ->
                AbilityInstancingPolicy.entries.firstOrNull { it.name == raw.trim().uppercase() }
                    ?.let { DataResult.success(it) }
                    ?: DataResult.error { "Unknown instancing policy: $raw" }
            },
            { it.name.lowercase() }
        )

        /**
         * Decoding `{"blueprint_ref":"x","instancing_policy":" instanced_per_execution "}` trims
         * and uppercases the policy to INSTANCED_PER_EXECUTION and fills the tags, events and idle
         * flag with defaults. An unrecognised policy or a missing blueprint_ref yields an error
         * result instead of an instance.
         */
        val CODEC: MapCodec<BlueprintAbilityTypeSerializer> = RecordCodecBuilder.mapCodec { instance ->
            instance.group(
                INSTANCING_POLICY_CODEC.optionalFieldOf("instancing_policy", AbilityInstancingPolicy.INSTANCED_PER_EXECUTION)
                    .forGetter(BlueprintAbilityTypeSerializer::instancingPolicy),
                GameplayTagContainer.CODEC.optionalFieldOf("tags", GameplayTagContainer())
                    .forGetter(BlueprintAbilityTypeSerializer::tags),
                Codec.STRING.fieldOf("blueprint_ref").forGetter(BlueprintAbilityTypeSerializer::blueprintRef),
                Codec.STRING.optionalFieldOf("entry_event", "dbe_npc:on_ability_activate")
                    .forGetter(BlueprintAbilityTypeSerializer::entryEvent),
                Codec.STRING.optionalFieldOf("cancel_event", "dbe_npc:on_ability_cancelled")
                    .forGetter(BlueprintAbilityTypeSerializer::cancelEvent),
                Codec.BOOL.optionalFieldOf("auto_end_when_idle", true)
                    .forGetter(BlueprintAbilityTypeSerializer::autoEndWhenIdle)
            ).apply(instance) { instancingPolicy, tags, blueprintRef, entryEvent, cancelEvent, autoEndWhenIdle ->
                BlueprintAbilityTypeSerializer(
                    instancingPolicy = instancingPolicy,
                    tags = tags,
                    blueprintRef = blueprintRef,
                    entryEvent = entryEvent,
                    cancelEvent = cancelEvent,
                    autoEndWhenIdle = autoEndWhenIdle
                )
            }
        }
    }
}
