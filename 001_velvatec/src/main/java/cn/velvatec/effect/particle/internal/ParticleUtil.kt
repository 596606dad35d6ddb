/*
 * Builds a ParticleOptions from a particle type id and optional SNBT text. The text is parsed into
 * a compound tag, which the type's codec then decodes using the given registries' NBT
 * serialization context.
 */
package cn.velvatec.effect.particle.internal

import com.mojang.brigadier.StringReader
import com.mojang.serialization.MapCodec

import net.minecraft.core.RegistryAccess
import net.minecraft.core.particles.ParticleOptions
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.NbtOps
import net.minecraft.nbt.TagParser
import net.minecraft.resources.ResourceLocation

@Suppress("UNCHECKED_CAST")
fun createParticleByString(
    registries: RegistryAccess,
    particle: String,
    reader: String = ""
): ParticleOptions {
    val reader = StringReader(reader)
    // Empty text yields an empty compound, so a type with no required fields, such as a plain id
    // with "", still decodes.
    val tag = if (reader.canRead()) TagParser(reader).readStruct() else CompoundTag()
    val codec = BuiltInRegistries.PARTICLE_TYPE.get(
        ResourceLocation.parse(particle)
    )!!.codec() as MapCodec<ParticleOptions>
    return codec.codec().parse(
        registries.createSerializationContext(NbtOps.INSTANCE),
        tag
    ).getOrThrow()
}
