/*
 * Lists the kinds of value a graph connection can carry. Each entry is serialized by its
 * lowercased name through CODEC.
 */
package cn.velvatec.animation_graph

import com.mojang.serialization.Codec
import net.minecraft.util.StringRepresentable
import java.util.Locale

enum class GraphDataType : StringRepresentable {
	POSE,
	FLOAT,
	VECTOR3,
	BOOLEAN,
	ANY,
	IK_ENV,
	INT,
	QUATERNION,
	BONE_MASK,
	ANIMATION_CURVE,
	TRANSFORM,
	PATH,
	SURFACE_HIT,
	COLLISION_HIT,
	CAPSULE,
	CANDIDATE,
	FOOT_LOCK,
	ROOT_MOTION_COMMAND,
	MOVEMENT_CONSTRAINT,
	PLAY_RATE_COMMAND,
	STRIDE_SCALE_COMMAND,
	SAMPLE_TIME_COMMAND,
	DISTANCE_MATCH_RESULT,
	ENTITY_HEIGHT_COMMAND,
	GAMEPLAY_EVENT_COMMAND,
	PREDICTION_CHANNEL,
	DEBUG_GEOMETRY,
	TELEMETRY_EVENT,
	LOCOMOTION_STATE,
	IK_TARGET_COMMAND,
	;

	/**
	 * Locale.ROOT keeps the lowercasing independent of the system locale, so IK_ENV becomes
	 * ik_env. Renaming an entry changes its serialized form and breaks decoding of existing data.
	 */
	override fun getSerializedName(): String = name.lowercase(Locale.ROOT)

	companion object {
		val CODEC: Codec<GraphDataType> = StringRepresentable.fromEnum { entries.toTypedArray() }
	}
}
