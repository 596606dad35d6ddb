package cn.velvatec.animation_graph.binding

import cn.velvatec.animation_graph.execution.GraphContext

/**
 * Where a bound value comes from, parsed from a binding expression: a literal, a graph parameter
 * by plain name, or a `$source.path` expression — `$param.` graph parameter, `$input.` player
 * input, `$entity.` entity state, `$cache.` cached runtime value, `$warp.` motion warp target,
 * `$gas.` gameplay tags and abilities, `$curve.` animation curve, `$turn.` view and turn yaw,
 * `$clip.<animTag>.` clip playback state.
 */
sealed class ParameterBinding {
    /** The current value in [context]; null when it has none. */
    abstract fun resolve(context: GraphContext): Any?

    data class Literal(val value: Any?) : ParameterBinding() {
        override fun resolve(context: GraphContext): Any? = value
    }

    data class GraphParam(val paramName: String) : ParameterBinding() {
        override fun resolve(context: GraphContext): Any? = context.getGraphParameter(paramName)
    }

    /** A field of the movement input: forward, left, magnitude, up, down, left_key, right_key, jump, crouching, sprinting. */
    data class InputBinding(val field: String) : ParameterBinding() {
        override fun resolve(context: GraphContext): Any? {
            val input = context.inputSnapshot
            return when (field) {
                "forward", "forward_axis" -> input.forwardAxis
                "left", "left_axis" -> input.leftAxis
                "magnitude" -> input.magnitude
                "up" -> input.up
                "down" -> input.down
                "left_key" -> input.left
                "right", "right_key" -> input.right
                "jump" -> input.jump
                "crouching", "crouch" -> input.crouching
                "sprinting", "sprint" -> input.sprinting
                else -> null
            }
        }
    }

    /** A field of the entity: position, velocity, look_direction, yaw, pitch, on_ground, head_yaw, body_yaw, speed. */
    data class EntityField(val field: String) : ParameterBinding() {
        override fun resolve(context: GraphContext): Any? = when (field) {
            "position" -> context.entityPosition
            "velocity" -> context.entityVelocity
            "look_direction" -> context.entityLookDirection
            "yaw" -> context.entityYawDeg
            "pitch" -> context.entityPitchDeg
            "on_ground" -> context.entityOnGround
            "head_yaw" -> context.headYawDeg
            "body_yaw" -> context.bodyYawDeg
            "speed", "horizontal_speed" -> context.horizontalSpeed ?: context.entityVelocity?.horizontalDistance()?.toFloat()
            else -> null
        }
    }

    /** A cached runtime value, kept in the graph parameters under "cache.<key>". */
    data class CacheValue(val key: String) : ParameterBinding() {
        override fun resolve(context: GraphContext): Any? = context.getGraphParameter("cache.$key")
    }

    /** A motion warp target of the current frame, by name. */
    data class MotionWarpTarget(val targetName: String) : ParameterBinding() {
        override fun resolve(context: GraphContext): Any? = context.warpTargetsSnapshot[targetName]
    }

    /** "tag.<path>" (or a bare tag path) whether the tag is held, "ability.<id>" whether it is active, "ability_count". */
    data class GasBinding(val path: String) : ParameterBinding() {
        override fun resolve(context: GraphContext): Any? = when {
            path == "ability_count" -> context.gasSnapshot.activeAbilityCount
            path.startsWith("ability.") -> context.isAbilityActive(path.removePrefix("ability."))
            path.startsWith("tag.") -> context.hasGameplayTag(path.removePrefix("tag."))
            else -> context.hasGameplayTag(path)
        }
    }

    data class AnimCurve(val curveName: String) : ParameterBinding() {
        override fun resolve(context: GraphContext): Any? = context.getCurve(curveName)
    }

    /** view_yaw, view_yaw_speed, actor_yaw (radians), local_yaw, root_motion_target_yaw. */
    data class TurnBinding(val field: String) : ParameterBinding() {
        override fun resolve(context: GraphContext): Any? = when (field) {
            "view_yaw" -> context.viewYawDeg
            "view_yaw_speed" -> context.viewYawSpeed
            "actor_yaw" -> context.actorYawRad
            "local_yaw" -> context.localYawDeg
            "root_motion_target_yaw" -> context.rootMotionTargetYawSnapshot
            else -> null
        }
    }

    /** The playback state a clip tagged [animTag] publishes: active, name, time, timeRemaining, progress, serial, playRate. */
    data class AnimMetaBinding(val animTag: String, val field: String) : ParameterBinding() {
        override fun resolve(context: GraphContext): Any? = context.getGraphParameter("clip.$animTag.$field")
    }

    companion object {
        /** The binding [expression] names; an unknown `$` source or a missing path is an [IllegalArgumentException]. */
        fun parse(expression: String): ParameterBinding {
            val text = expression.trim()
            if (!text.startsWith("$")) return parseLiteral(text) ?: GraphParam(text)
            val body = text.removePrefix("$")
            val source = body.substringBefore('.')
            val path = body.substringAfter('.', "")
            require(path.isNotBlank()) { "binding '$expression' names no path" }
            return when (source) {
                "param", "graph" -> GraphParam(path)
                "input" -> InputBinding(path)
                "entity" -> EntityField(path)
                "cache" -> CacheValue(path)
                "warp" -> MotionWarpTarget(path)
                "gas" -> GasBinding(path)
                "curve" -> AnimCurve(path)
                "turn" -> TurnBinding(path)
                "clip", "anim" -> {
                    val tag = path.substringBefore('.')
                    val field = path.substringAfter('.', "")
                    require(tag.isNotBlank() && field.isNotBlank()) { "binding '$expression' needs \$clip.<animTag>.<field>" }
                    AnimMetaBinding(tag, field)
                }
                else -> throw IllegalArgumentException("unknown binding source '$source' in '$expression'")
            }
        }

        private fun parseLiteral(text: String): Literal? = when {
            text.equals("true", ignoreCase = true) -> Literal(true)
            text.equals("false", ignoreCase = true) -> Literal(false)
            text.length >= 2 && text.startsWith("\"") && text.endsWith("\"") -> Literal(text.substring(1, text.length - 1))
            else -> text.toIntOrNull()?.let(::Literal) ?: text.toDoubleOrNull()?.let { Literal(it.toFloat()) }
        }
    }
}
