/*
 * Decoding goes through CODEC, where every absent field takes the same value as the constructor
 * default, so a record with none of the fields decodes to IkConstraint() itself; the nullable
 * references travel as Optionals and are unwrapped to null. Bone limits are stored as a list and
 * turned back into a name-keyed map by BONE_LIMITS_CODEC. The two registries are
 * ConcurrentHashMaps, so they can be read and written from different threads without locking. The
 * code shown here only reads them, through get and findByName.
 */
package cn.velvatec.animation.ik.solver

import com.mojang.serialization.Codec
import com.mojang.serialization.codecs.RecordCodecBuilder
import net.minecraft.resources.ResourceLocation
import java.util.Optional
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.PI

/**
 * An IK constraint as exported from an armature: the bone it sits on ([constraintTargetBone]),
 * its target and pole, how many bones up the chain it reaches ([chainLength]), and per-bone
 * rotation limits ([ikChainBoneLimits], by bone name, in chain order). Packs load them into
 * [ORIGINS]; [ARMATURE_SKELETON_MAP] ties armature names to skeleton ids.
 */
data class IkConstraint(
    val armatureName: String = "",
    val constraintTargetBone: String = "",
    val constraintName: String = "",
    val targetObject: String? = null,
    val targetBone: String? = null,
    val poleTargetObject: String? = null,
    val poleTargetBone: String? = null,
    val chainLength: Int = 0,
    val poleAngleRad: Float = 0.0f,
    val iterations: Int = 500,
    val useTail: Boolean = true,
    val useStretch: Boolean = false,
    val influence: Float = 1.0f,
    val skeletonId: ResourceLocation? = null,
    val ikChainBoneLimits: Map<String, BoneLimit> = emptyMap(),
) {
    /**
     * Worked out on every read, through Double and back to Float; for example poleAngleRad = PI/2
     * gives 90.0.
     */
    val poleAngleDeg: Float get() = (poleAngleRad * 180.0 / PI).toFloat()

    /** Rotation limits of one chain bone, in degrees per axis, with its stiffness and stretch. */
    data class BoneLimit(
        val name: String,
        val limitRotationX: Boolean = false,
        val minRotationXDeg: Float = -180.0f,
        val maxRotationXDeg: Float = 180.0f,
        val limitRotationY: Boolean = false,
        val minRotationYDeg: Float = -180.0f,
        val maxRotationYDeg: Float = 180.0f,
        val limitRotationZ: Boolean = false,
        val minRotationZDeg: Float = -180.0f,
        val maxRotationZDeg: Float = 180.0f,
        val stiffnessX: Float = 0.0f,
        val stiffnessY: Float = 0.0f,
        val stiffnessZ: Float = 0.0f,
        val ikStretch: Float = 0.0f,
    ) {
        // Holds the codec that the list form of ikChainBoneLimits is built from.
        companion object {
            /**
             * Only "name" is required. An entry that gives nothing but a name decodes with all
             * three axes unlimited over -180..180 degrees and with zero stiffness and stretch.
             */
            @JvmField
            val CODEC: Codec<BoneLimit> = RecordCodecBuilder.create { i ->
                i.group(
                    Codec.STRING.fieldOf("name").forGetter(BoneLimit::name),
                    Codec.BOOL.optionalFieldOf("limitRotationX", false).forGetter(BoneLimit::limitRotationX),
                    Codec.FLOAT.optionalFieldOf("minRotationXDeg", -180.0f).forGetter(BoneLimit::minRotationXDeg),
                    Codec.FLOAT.optionalFieldOf("maxRotationXDeg", 180.0f).forGetter(BoneLimit::maxRotationXDeg),
                    Codec.BOOL.optionalFieldOf("limitRotationY", false).forGetter(BoneLimit::limitRotationY),
                    Codec.FLOAT.optionalFieldOf("minRotationYDeg", -180.0f).forGetter(BoneLimit::minRotationYDeg),
                    Codec.FLOAT.optionalFieldOf("maxRotationYDeg", 180.0f).forGetter(BoneLimit::maxRotationYDeg),
                    Codec.BOOL.optionalFieldOf("limitRotationZ", false).forGetter(BoneLimit::limitRotationZ),
                    Codec.FLOAT.optionalFieldOf("minRotationZDeg", -180.0f).forGetter(BoneLimit::minRotationZDeg),
                    Codec.FLOAT.optionalFieldOf("maxRotationZDeg", 180.0f).forGetter(BoneLimit::maxRotationZDeg),
                    Codec.FLOAT.optionalFieldOf("stiffnessX", 0.0f).forGetter(BoneLimit::stiffnessX),
                    Codec.FLOAT.optionalFieldOf("stiffnessY", 0.0f).forGetter(BoneLimit::stiffnessY),
                    Codec.FLOAT.optionalFieldOf("stiffnessZ", 0.0f).forGetter(BoneLimit::stiffnessZ),
                    Codec.FLOAT.optionalFieldOf("ikStretch", 0.0f).forGetter(BoneLimit::ikStretch),
                ).apply(i, ::BoneLimit)
            }
        }
    }

    /**
     * In BONE_LIMITS_CODEC, associateByTo keeps the last entry when two list items share a name,
     * but the LinkedHashMap keeps that name at the position where it first appeared. Such a list
     * therefore encodes back shorter than it was read.
     */
    companion object {
        /** Loaded constraints by id (e.g. dbe:ik_constraints/arm/left). */
        @JvmField
        val ORIGINS: MutableMap<ResourceLocation, IkConstraint> = ConcurrentHashMap()

        /** Armature name to the skeleton id it belongs to. */
        @JvmField
        val ARMATURE_SKELETON_MAP: MutableMap<String, ResourceLocation> = ConcurrentHashMap()

        /** Bone limits are written as a list; read back keyed by bone name, in list order. */
        private val BONE_LIMITS_CODEC: Codec<Map<String, BoneLimit>> = BoneLimit.CODEC.listOf().xmap(
            { list -> list.associateByTo(LinkedHashMap()) { it.name } as Map<String, BoneLimit> },
            { map -> map.values.toList() },
        )

        /**
         * The group has 15 fields, and the apply lambda takes them in group order before passing
         * them on by position to the constructor. Keep both orders in step with the constructor's
         * parameters: several of the fields are Strings or Floats, so a swap would still compile
         * and would quietly put values in the wrong fields.
         */
        @JvmField
        val CODEC: Codec<IkConstraint> = RecordCodecBuilder.create { i ->
            i.group(
                Codec.STRING.optionalFieldOf("armatureName", "").forGetter(IkConstraint::armatureName),
                Codec.STRING.optionalFieldOf("constraintTargetBone", "").forGetter(IkConstraint::constraintTargetBone),
                Codec.STRING.optionalFieldOf("constraintName", "").forGetter(IkConstraint::constraintName),
                Codec.STRING.optionalFieldOf("targetObject").forGetter { Optional.ofNullable(it.targetObject) },
                Codec.STRING.optionalFieldOf("targetBone").forGetter { Optional.ofNullable(it.targetBone) },
                Codec.STRING.optionalFieldOf("poleTargetObject").forGetter { Optional.ofNullable(it.poleTargetObject) },
                Codec.STRING.optionalFieldOf("poleTargetBone").forGetter { Optional.ofNullable(it.poleTargetBone) },
                Codec.INT.optionalFieldOf("chainLength", 0).forGetter(IkConstraint::chainLength),
                Codec.FLOAT.optionalFieldOf("poleAngleRad", 0.0f).forGetter(IkConstraint::poleAngleRad),
                Codec.INT.optionalFieldOf("iterations", 500).forGetter(IkConstraint::iterations),
                Codec.BOOL.optionalFieldOf("useTail", true).forGetter(IkConstraint::useTail),
                Codec.BOOL.optionalFieldOf("useStretch", false).forGetter(IkConstraint::useStretch),
                Codec.FLOAT.optionalFieldOf("influence", 1.0f).forGetter(IkConstraint::influence),
                ResourceLocation.CODEC.optionalFieldOf("skeletonId").forGetter { Optional.ofNullable(it.skeletonId) },
                BONE_LIMITS_CODEC.optionalFieldOf("ikChainBoneLimits", emptyMap()).forGetter(IkConstraint::ikChainBoneLimits),
            ).apply(i) { armature, targetBoneOwner, name, targetObject, targetBone, poleObject, poleBone, chainLength,
                         poleAngle, iterations, useTail, useStretch, influence, skeletonId, limits ->
                IkConstraint(
                    armature, targetBoneOwner, name, targetObject.orElse(null), targetBone.orElse(null),
                    poleObject.orElse(null), poleBone.orElse(null), chainLength, poleAngle, iterations,
                    useTail, useStretch, influence, skeletonId.orElse(null), limits,
                )
            }
        }

        /**
         * Decodes a whole list of constraints in one pass, such as a file that holds several of
         * them.
         */
        @JvmField
        val LIST_CODEC: Codec<List<IkConstraint>> = CODEC.listOf()

        /**
         * Returns null when no constraint has been loaded under [id].
         */
        @JvmStatic
        fun get(id: ResourceLocation): IkConstraint? = ORIGINS[id]

        /** The first loaded constraint named [name] (its constraintName), in id order. */
        @JvmStatic
        fun findByName(name: String): IkConstraint? =
            ORIGINS.entries.sortedBy { it.key.toString() }.firstOrNull { it.value.constraintName == name }?.value
    }
}
