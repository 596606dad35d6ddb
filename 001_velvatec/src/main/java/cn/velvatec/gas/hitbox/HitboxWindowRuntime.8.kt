package cn.velvatec.gas.hitbox

import cn.velvatec.gas.target.AbilityTargetData
import cn.velvatec.tools.util.math.toQuaternionf
import com.jme3.math.Quaternion
import java.util.function.Consumer
import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import org.joml.Quaternionf

class HitboxWindowRuntime {

    /**
     * Each type pairs the name used in payloads with a priority; lower values come first, so BODY
     * ranks ahead of the boxes.
     */
    enum class CollisionObjectType(
        val payloadName: String,
        internal val priority: Int,
    ) {
        BODY("body", 0),
        ATTACK_BOX("attack_box", 1),
        DEFENSE_BOX("defense_box", 2),
        COLLISION_BOX("collision_box", 3),
    }

    enum class WindowRole {
        ATTACK,
        DEFENSE,
        COLLISION,
    }

    data class SampleResult(
        val key: WindowKey,
        val payload: Map<String, Any>,
        val acceptedContacts: List<CollisionContact> = emptyList(),
        val collectedContacts: List<CollisionContact> = emptyList(),
        val observedContacts: List<CollisionContact> = emptyList(),
    ) {
        // Targets are read from the payload; a missing or foreign value yields no targets.
        val acceptedTargets: List<AbilityTargetData.EntityTarget>
            get() = (payload["target_data"] as? AbilityTargetData.EntityList)?.targets ?: emptyList()

        /**
         * Like acceptedTargets, a missing or non-list payload value gives an empty list rather
         * than null.
         */
        val collectedTargets: List<AbilityTargetData.EntityTarget>
            get() = (payload["collected_target_data"] as? AbilityTargetData.EntityList)?.targets ?: emptyList()
    }

    data class SensorBounds(
        val box: AABB,
        val center: Vec3,
        val half: Vec3,
        val rotation: Quaternion?,
    ) {
        // Without a rotation the sample uses the identity quaternion.
        fun toPoseSample(): HitboxPoseSample {
            return HitboxPoseSample(center, half, rotation?.toQuaternionf() ?: Quaternionf())
        }
    }

    private data class TargetCandidate(
        val entity: Entity,
        val source: TargetSource,
        val objectType: CollisionObjectType,
        val targetWindow: WindowKey?,
        val targetNoVolume: Boolean,
        val position: Vec3,
        val targetFields: Map<String, Any>,
        val allowNonLivingSource: Boolean = false,
    ) {
        fun contactKey(role: WindowRole): HitboxContactKey {
            // The key always carries the contacted entity's id; scope and window ids are null when
            // the candidate has no target window.
            return hitboxContactKey(role, entity.id, targetWindow?.scopeId, targetWindow?.windowId)
        }

        fun toContact(): CollisionContact {
            // The contact keeps the candidate's position and fields but drops its source and
            // volume flag.
            return CollisionContact(entity.id, objectType, targetWindow, position, targetFields)
        }
    }

    /**
     * logName is the text written for each source; the constant names themselves are not logged.
     */
    private enum class TargetSource(val logName: String) {
        PHYSICS_CONTACT("physics_contact"),
        SYNCHRONOUS_DEFENSE_QUERY("synchronous_defense_query"),
        ATTACK_BOX_VS_ENTITY_BOUNDS("attack_box_vs_entity_bounds"),
    }

    /**
     * onHit may be null, in which case no hit consumer is attached to the window.
     */
    data class WindowCallbacks(
        val onHit: Consumer<SampleResult>? = null,
    )
}
