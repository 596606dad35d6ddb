/*
 * Holds the root-motion settings for an animation graph as one immutable value and derives the
 * runtime policy from them. Settings reach it in three ways: constructor defaults, a string
 * metadata map layered over a default config, or the network codec. The Boolean queries each call
 * `RootMotionRuntimePolicy.from(this)` on every read, so they always reflect the current field
 * values. The codec's encoder and decoder must keep the same field order.
 */
package cn.velvatec.animation.root_motion.runtime

import cn.velvatec.animation.root_motion.policy.RootMotionAxisMask
import cn.velvatec.animation.root_motion.policy.RootMotionLocomotionOwnershipPolicy
import cn.velvatec.animation.root_motion.policy.RootMotionMode
import cn.velvatec.animation.root_motion.policy.RootMotionPlanarPolicy
import cn.velvatec.animation.root_motion.policy.RootMotionRuntimePolicy
import java.util.Locale
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec

/**
 * Default arguments are evaluated in parameter order, so `rootMotionMode` follows `enabled`
 * (EVERYTHING or NONE). `exclusivePlanarAuthority` is computed from whatever
 * `vanillaMovementRetention` was passed.
 */
data class RootMotionConfig(
    val enabled: Boolean = false,
    val rootBoneName: String = DEFAULT_ROOT_BONE_NAME,
    val axisMask: RootMotionAxisMask = RootMotionAxisMask(),
    val blendWeight: Double = 1.0,
    val rotationScale: Double = 1.0,
    val useLocalSpace: Boolean = false,
    val rootMotionMode: RootMotionMode = if (enabled) RootMotionMode.EVERYTHING else RootMotionMode.NONE,
    val vanillaMovementRetention: Double = 1.0,
    val exclusivePlanarAuthority: Boolean = RootMotionPlanarPolicy.exclusiveAuthorityForAuthoredRetention(
        vanillaMovementRetention
    )
) {
    /**
     * Six-argument form that leaves `vanillaMovementRetention` at 1.0 and derives
     * `exclusivePlanarAuthority` from it. The mode is set from `enabled` exactly as the primary
     * defaults would set it.
     */
    constructor(
        enabled: Boolean,
        rootBoneName: String,
        axisMask: RootMotionAxisMask,
        blendWeight: Double,
        rotationScale: Double,
        useLocalSpace: Boolean
    ) : this(
        enabled = enabled,
        rootBoneName = rootBoneName,
        axisMask = axisMask,
        blendWeight = blendWeight,
        rotationScale = rotationScale,
        useLocalSpace = useLocalSpace,
        rootMotionMode = if (enabled) RootMotionMode.EVERYTHING else RootMotionMode.NONE
    )

    /**
     * Runtime policy derived from this config; the Boolean queries below all read from it.
     */
    val runtimePolicy: RootMotionRuntimePolicy
        get() = RootMotionRuntimePolicy.from(this)

    /**
     * `runtimePolicy` is a getter, not a stored value, so each of these property reads builds a
     * new policy from the config.
     */
    val locomotionOwnershipPolicy: RootMotionLocomotionOwnershipPolicy
        get() = runtimePolicy.ownership

    val extractsRootMotion: Boolean
        get() = runtimePolicy.extractsRootMotion

    val appliesRootMotion: Boolean
        get() = runtimePolicy.appliesRootMotion

    val ownsPlanarMovement: Boolean
        get() = runtimePolicy.ownsPlanarMovement

    val ownsYawRotation: Boolean
        get() = runtimePolicy.ownsYawRotation

    /**
     * Exposes the policy's `stripsVanillaHorizontalTravel` under a different name.
     */
    val shouldStripHorizontalTravel: Boolean
        get() = runtimePolicy.stripsVanillaHorizontalTravel

    companion object {
        const val DEFAULT_ROOT_BONE_NAME = "root"
        const val MOTION_ROOT_BONE_NAME = "motion_root"
        const val ROOT_MOTION_BONE_NAME = "rootMotion"
        const val ROTATION_ROOT_BONE_NAME = "rotation_root"

        /**
         * The decoder rebuilds the config positionally through the primary constructor, so the
         * sent `exclusivePlanarAuthority` is kept as is rather than re-derived. Of the doubles,
         * only retention is clamped on read; blend weight and rotation scale pass through
         * unchanged.
         */
        @JvmStatic
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, RootMotionConfig> = StreamCodec.of(
            { buf, value ->
                buf.writeBoolean(value.enabled)
                buf.writeUtf(value.rootBoneName)
                RootMotionAxisMask.STREAM_CODEC.encode(buf, value.axisMask)
                buf.writeDouble(value.blendWeight)
                buf.writeDouble(value.rotationScale)
                buf.writeBoolean(value.useLocalSpace)
                RootMotionMode.STREAM_CODEC.encode(buf, value.rootMotionMode)
                buf.writeDouble(value.vanillaMovementRetention)
                buf.writeBoolean(value.exclusivePlanarAuthority)
            },
            { buf ->
                val enabled = buf.readBoolean()
                val rootBoneName = buf.readUtf()
                val axisMask = RootMotionAxisMask.STREAM_CODEC.decode(buf)
                val blendWeight = buf.readDouble()
                val rotationScale = buf.readDouble()
                val useLocalSpace = buf.readBoolean()
                val rootMotionMode = RootMotionMode.STREAM_CODEC.decode(buf)
                // Clamps a received retention into [0, 1]; for example, 1.5 becomes 1.0 and -0.2
                // becomes 0.0.
                val vanillaMovementRetention = buf.readDouble().coerceIn(0.0, 1.0)
                val exclusivePlanarAuthority = buf.readBoolean()
                RootMotionConfig(
                    enabled,
                    rootBoneName,
                    axisMask,
                    blendWeight,
                    rotationScale,
                    useLocalSpace,
                    rootMotionMode,
                    vanillaMovementRetention,
                    exclusivePlanarAuthority
                )
            }
        )

        /**
         * An empty map returns `defaultConfig` untouched, with no clamping. Otherwise each key
         * that is missing or fails to parse falls back to the matching field of `defaultConfig`.
         */
        fun fromGraphMetadata(
            metadata: Map<String, String>,
            defaultConfig: RootMotionConfig = RootMotionConfig()
        ): RootMotionConfig {
            if (metadata.isEmpty()) {
                return defaultConfig
            }

            val enabled = readBoolean(metadata, "root_motion_enabled") ?: defaultConfig.enabled
            val axisMask = readAxisMask(metadata, defaultConfig.axisMask)
            // The namespaced key wins over the bare `vanilla_movement_retention` key when both are
            // present and parse.
            val configuredVanillaMovementRetention =
                readDouble(metadata, "root_motion_vanilla_movement_retention")
                    ?: readDouble(metadata, "vanilla_movement_retention")
            val vanillaMovementRetention =
                configuredVanillaMovementRetention
                    ?: defaultConfig.vanillaMovementRetention
            // Without an explicit flag, derive it from an authored retention value; otherwise keep the default's.
            val exclusivePlanarAuthority =
                readBoolean(metadata, "root_motion_exclusive_planar_authority")
                    ?: if (configuredVanillaMovementRetention != null) {
                        RootMotionPlanarPolicy.exclusiveAuthorityForAuthoredRetention(
                            vanillaMovementRetention
                        )
                    } else {
                        defaultConfig.exclusivePlanarAuthority
                    }
            // A blank or whitespace-only bone name is treated as absent.
            val rootBoneName =
                metadata["root_motion_root_bone"]?.takeIf { it.isNotBlank() } ?: defaultConfig.rootBoneName
            val blendWeight = readDouble(metadata, "root_motion_blend_weight") ?: defaultConfig.blendWeight
            val rotationScale =
                readDouble(metadata, "root_motion_rotation_scale") ?: defaultConfig.rotationScale
            val useLocalSpace =
                readBoolean(metadata, "root_motion_use_local_space") ?: defaultConfig.useLocalSpace
            val packedMode = metadata["root_motion_mode"]
            // Computes the mode used when `root_motion_mode` is absent or not accepted by `parse`.
            // When enabled, the default's mode is kept unless it is NONE, in which case EVERYTHING
            // is used. When disabled, the fallback is NONE.
            val rootMotionMode = if (enabled) {
                defaultConfig.rootMotionMode.takeIf { it != RootMotionMode.NONE } ?: RootMotionMode.EVERYTHING
            } else {
                RootMotionMode.NONE
            }

            return defaultConfig.copy(
                enabled = enabled,
                rootBoneName = rootBoneName,
                axisMask = axisMask,
                blendWeight = blendWeight,
                rotationScale = rotationScale,
                useLocalSpace = useLocalSpace,
                rootMotionMode = RootMotionMode.parse(packedMode, rootMotionMode),
                vanillaMovementRetention = vanillaMovementRetention.coerceIn(0.0, 1.0),
                exclusivePlanarAuthority = exclusivePlanarAuthority
            )
        }

        /**
         * Trims the value and lowercases it with the root locale, so " Yes " reads as true. Any
         * other text, including a missing key, gives null, which makes the caller use its default.
         */
        private fun readBoolean(metadata: Map<String, String>, key: String): Boolean? {
            return when (metadata[key]?.trim()?.lowercase(Locale.ROOT)) {
                "1", "true", "yes", "on" -> true
                "0", "false", "no", "off" -> false
                else -> null
            }
        }

        /**
         * Unparseable text such as "abc" yields null rather than throwing.
         */
        private fun readDouble(metadata: Map<String, String>, key: String): Double? {
            return metadata[key]?.trim()?.toDoubleOrNull()
        }

        private fun readAxisMask(metadata: Map<String, String>, defaultValue: RootMotionAxisMask): RootMotionAxisMask {
            val packed = metadata["root_motion_axis_mask"]?.trim()?.lowercase(Locale.ROOT)
            // Besides "all" and "none", a packed value is scanned for letters. "yaw" is removed
            // before testing for 'y', so "yaw" does not also turn on the y axis. For example,
            // "xyaw" gives x and yaw only, and "xzrot" gives x, z and yaw.
            val defaultFromPacked = when (packed) {
                null -> defaultValue
                "all" -> RootMotionAxisMask(x = true, y = true, z = true, yaw = true)
                "none" -> RootMotionAxisMask(x = false, y = false, z = false, yaw = false)
                else -> RootMotionAxisMask(
                    x = 'x' in packed,
                    y = 'y' in packed.replace("yaw", ""),
                    z = 'z' in packed,
                    yaw = "yaw" in packed || "rot" in packed
                )
            }
            // Per-axis keys override the packed result; for example, packed "all" with
            // `root_motion_axis_y=false` leaves y off and the other three on.
            val x = readBoolean(metadata, "root_motion_axis_x") ?: defaultFromPacked.x
            val y = readBoolean(metadata, "root_motion_axis_y") ?: defaultFromPacked.y
            val z = readBoolean(metadata, "root_motion_axis_z") ?: defaultFromPacked.z
            val yaw = readBoolean(metadata, "root_motion_axis_yaw") ?: defaultFromPacked.yaw
            return RootMotionAxisMask(x = x, y = y, z = z, yaw = yaw)
        }
    }
}
