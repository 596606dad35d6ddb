package cn.velvatec.animation.ik.target

import java.util.Locale

/**
 * Where a leg's IK target comes from: the IK target bone, the foot bone itself, the foot bone
 * moved by a local offset (virtual), or chosen per frame (auto).
 */
enum class IkFootTargetSource {
    AUTO,
    IK_BONE,
    FOOT_BONE,
    VIRTUAL;

    companion object {
        /** Case, '-' and spaces are ignored ("ik-bone", "IkBone" and "ik_bone" all match); anything else is [AUTO]. */
        @JvmStatic
        fun parse(value: String?): IkFootTargetSource {
            // E.g. "Ik-Bone" becomes "ik_bone" and matches IK_BONE's name; "IkBone" becomes
            // "ikbone" and matches it with underscores dropped. Null gives AUTO.
            val key = value?.trim()?.lowercase(Locale.ROOT)?.replace("-", "_")?.replace(" ", "_") ?: return AUTO
            return entries.firstOrNull { it.name.lowercase(Locale.ROOT) == key || it.name.replace("_", "").lowercase(Locale.ROOT) == key }
                ?: AUTO
        }
    }
}
