/*
 * Holds the fixed key names that the animation graph's input parameters go by, together with a
 * catalog that gives many of those keys a display name, a description, a default value, a value
 * type and a networked flag. ensureIn walks the catalog in list order and writes any missing entry
 * into a caller-supplied Gson parameters object, building each entry through toJson and then
 * toJsonPrimitive. For entries that already exist, it only adds a missing "networked" flag.
 * standardParameterObject runs the same merge on a new, empty object. The only shared state is the
 * read-only catalog, so the calls can be made in any order and as often as needed.
 */
package cn.velvatec.animation_graph.input

import cn.velvatec.animation_graph.definition.ParameterType
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

/**
 * Stateless singleton: every member is either a compile-time key constant, the immutable catalog
 * list, or a pure helper whose only side effect is mutating the JsonObject passed in.
 */
object AnimationGraphInputParameters {
    /**
     * Keys are matched as exact, case-sensitive JSON member names, and the file mixes camelCase,
     * snake_case and dotted "spark.locomotion." styles. Renaming a key does not migrate anything:
     * ensureIn would add an entry under the new name and leave the old entry in place.
     */
    const val SPEED = "speed"
    const val INPUT_MAGNITUDE = "inputMagnitude"
    const val INPUT_YAW = "inputYaw"
    const val LOCOMOTION_BLEND_FORWARD = "locomotion_blend_forward"
    const val LOCOMOTION_BLEND_LEFT = "locomotion_blend_left"
    const val AIM_YAW = "aimYaw"
    const val AIM_PITCH = "aimPitch"
    const val TARGET_HEIGHT_PITCH = "targetHeightPitch"
    const val TARGET_HEIGHT_ALIGN_ACTIVE = "targetHeightAlignActive"
    const val ROOT_MOTION_BODY_YAW = "root_motion_body_yaw"
    const val VERTICAL_MOVEMENT = "verticalMovement"
    const val IS_ON_GROUND = "isOnGround"
    const val IS_SPRINTING = "isSprinting"
    const val IS_CROUCHING = "isCrouching"
    const val IS_SWIMMING = "isSwimming"
    const val IS_FLYING = "isFlying"
    const val IS_CLIMBING = "isClimbing"
    const val IS_FALLING = "isFalling"
    const val ON_DAMAGED = "onDamaged"
    const val JUMP_INPUT_ACTIVE = "jumpInputActive"
    const val IS_JUMPING = "isJumping"
    const val JUMP_STARTED = "jumpStarted"
    const val JUMP_FALLING = "jumpFalling"
    const val JUMP_LANDED = "jumpLanded"
    const val JUMP_ANIMATION_MODE = "jumpAnimationMode"
    const val LOCOMOTION_INTENT_ACTIVE = "locomotion_intent_active"
    const val LOCOMOTION_RECENTLY_MOVING = "locomotion_recently_moving"
    const val LOCOMOTION_DESIRED_YAW = "locomotion_desired_yaw"
    const val LOCOMOTION_SHOULD_USE_MOVING_ROTATION = "locomotion_should_use_moving_rotation"
    const val LOCOMOTION_RELEASE_TICKS = "locomotion_release_ticks"
    const val LOCOMOTION_INTENT_MAGNITUDE = "locomotion_intent_magnitude"
    const val LOCOMOTION_STOP_ACTIVE = "locomotion_stop_active"
    const val LOCOMOTION_STOP_ELAPSED_TICKS = "locomotion_stop_elapsed_ticks"
    const val LOCOMOTION_LAST_MOVEMENT_DIRECTION = "locomotion_last_movement_direction"
    const val LOCOMOTION_LAST_HIPS_DIRECTION = "locomotion_last_hips_direction"
    const val LOCOMOTION_LAST_ROTATION_YAW_OFFSET = "locomotion_last_rotation_yaw_offset"
    const val LOCOMOTION_ROOT_MOTION_VISUAL_YAW = "locomotion_root_motion_visual_yaw"
    const val LOCOMOTION_ROOT_MOTION_VISUAL_YAW_ACTIVE = "locomotion_root_motion_visual_yaw_active"
    const val LOCOMOTION_BACKWARD_WALK_MODE = "locomotion_backward_walk_mode"
    const val LOCOMOTION_IDLE_FACING_YAW = "locomotion_idle_facing_yaw"
    const val LOCOMOTION_IDLE_FACING_FORWARD = "locomotion_idle_facing_forward"
    const val LOCOMOTION_IDLE_FACING_LEFT = "locomotion_idle_facing_left"
    const val LOCOMOTION_IDLE_FACING_LOCAL_YAW = "locomotion_idle_facing_local_yaw"
    /**
     * The dotted keys are still single flat member names inside the parameters object, not nested
     * paths. ensureIn adds and looks them up with the dots as part of the name.
     */
    const val LOCOMOTION_FACING_OWNER = "spark.locomotion.facing_owner"
    const val LOCOMOTION_HEAD_LOOK_ENABLED = "spark.locomotion.head_look_enabled"
    const val LOCOMOTION_HEAD_FACING_OWNER = "spark.locomotion.head_facing_owner"
    const val LOCOMOTION_HEAD_LOOK_MODE = "spark.locomotion.head_look_mode"
    const val LOCOMOTION_HEAD_LOOK_ANIMATION_WEIGHT = "spark.locomotion.head_look_animation_weight"
    const val LOCOMOTION_HEAD_LOOK_BODY_GROUP = "spark.locomotion.head_look_body_group"
    const val LOCOMOTION_HEAD_LOOK_BODY_RATIO = "spark.locomotion.head_look_body_ratio"
    const val LOCOMOTION_BACKWARD_LATERAL_BLEND = "locomotion_backward_lateral_blend"
    const val LOCOMOTION_WALK_BACK_POSE_ALPHA = "locomotion_walk_back_pose_alpha"
    const val LOCOMOTION_TARGET_SPEED_PER_TICK = "locomotion_target_speed_per_tick"
    const val LOCOMOTION_HAS_INPUT = "locomotion_has_input"
    const val LOCOMOTION_HAS_VELOCITY = "locomotion_has_velocity"
    const val LOCOMOTION_MOVING = "locomotion_moving"
    const val LOCOMOTION_SHOULD_MOVE = "locomotion_should_move"
    const val LOCOMOTION_ACCELERATION_FORWARD = "locomotion_acceleration_forward"
    const val LOCOMOTION_ACCELERATION_LEFT = "locomotion_acceleration_left"
    const val LOCOMOTION_VELOCITY_BLEND_FORWARD = "locomotion_velocity_blend_forward"
    const val LOCOMOTION_VELOCITY_BLEND_BACKWARD = "locomotion_velocity_blend_backward"
    const val LOCOMOTION_VELOCITY_BLEND_LEFT = "locomotion_velocity_blend_left"
    const val LOCOMOTION_VELOCITY_BLEND_RIGHT = "locomotion_velocity_blend_right"
    const val LOCOMOTION_VELOCITY_FORWARD = "locomotion_velocity_forward"
    const val LOCOMOTION_VELOCITY_LEFT = "locomotion_velocity_left"
    const val LOCOMOTION_ACTUAL_HORIZONTAL_SPEED_RATIO = "locomotion_actual_horizontal_speed_ratio"
    const val LOCOMOTION_VIEW_RELATIVE_VELOCITY_YAW = "locomotion_view_relative_velocity_yaw"
    const val LOCOMOTION_MOVEMENT_DIRECTION = "locomotion_movement_direction"
    const val LOCOMOTION_HIPS_DIRECTION = "locomotion_hips_direction"
    const val LOCOMOTION_LEG_DIRECTION_LAG_ROTATION = "locomotion_leg_direction_lag_rotation"
    /**
     * These directional offsets, ROTATION_YAW_OFFSET and the compat alias below are all separate
     * catalog entries. ensureIn checks and adds each one on its own, so nothing here links their
     * values.
     */
    const val ROTATION_YAW_OFFSET_FORWARD = "spark_rotation_yaw_offset_forward"
    const val ROTATION_YAW_OFFSET_BACKWARD = "spark_rotation_yaw_offset_backward"
    const val ROTATION_YAW_OFFSET_LEFT = "spark_rotation_yaw_offset_left"
    const val ROTATION_YAW_OFFSET_RIGHT = "spark_rotation_yaw_offset_right"
    const val ROTATION_YAW_OFFSET = "spark_rotation_yaw_offset"
    /**
     * A second, differently spelled key for the same offset. Because it has its own catalog entry,
     * a parameters object missing either spelling gets that spelling added with its own default.
     */
    const val ROTATION_YAW_OFFSET_COMPAT = "RotationYawOffset"
    const val DESIRED_GAIT = "desired_gait"
    const val ALLOWED_GAIT = "allowed_gait"
    const val ACTUAL_GAIT = "actual_gait"
    const val GAIT_AMOUNT = "gait_amount"
    const val LOCOMOTION_TRANSITION_ACTIVE = "locomotion_transition_active"
    const val LOCOMOTION_TRANSITION_TYPE = "locomotion_transition_type"
    const val LOCOMOTION_TRANSITION_DIRECTION_YAW = "locomotion_transition_direction_yaw"
    const val LOCOMOTION_TRANSITION_PLAY_RATE = "locomotion_transition_play_rate"
    const val LOCOMOTION_TRANSITION_AGE = "locomotion_transition_age"

    /**
     * The turn parameters are ordinary catalog entries. TURN_PLAY_RATE is the only one whose
     * default is 1.0 rather than 0.0, so a graph that never sets it still plays turns at normal
     * rate.
     */
    const val TURN_REQUEST = "turn_request"
    const val TURN_LAYER_WEIGHT = "turn_layer_weight"
    const val TURN_PLAY_RATE = "turn_play_rate"
    const val TURN_REQUEST_GENERATION = "turn_request_generation"
    const val IS_PLAYING_TURN = "is_playing_turn"

    /**
     * ROTATION_MODE, OVERLAY_MODE_ID and LOCOMOTION_ACTION_ID are declared INT with an Int default
     * of 0. The two tag keys are STRING with a dotted tag as default. So each id/tag pair gets a
     * matching integer entry and string entry.
     */
    const val ROTATION_MODE = "rotation_mode"
    const val OVERLAY_MODE_ID = "overlay_mode_id"
    const val OVERLAY_MODE_TAG = "overlay_mode_tag"
    const val LOCOMOTION_ACTION_ID = "locomotion_action_id"
    const val LOCOMOTION_ACTION_TAG = "locomotion_action_tag"

    /**
     * Catalog that ensureIn merges, in this order. Entries that omit type and defaultValue fall
     * back to FLOAT and 0.0f, so boolean-style flags such as IS_ON_GROUND are float 0/1 values, as
     * their descriptions say. Names must stay unique: a repeated name would be added the first
     * time, and the second occurrence would then find the key present and only get the networked
     * backfill. Only name, type, defaultValue and networked reach the JSON; displayName and
     * description stay in this Kotlin list.
     */
    val STANDARD_PARAMETERS: List<StandardParameter> = listOf(
        StandardParameter(
            name = SPEED,
            displayName = "移动速度",
            description = "归一化移动速度，疾跑可高于 1"
        ),
        StandardParameter(
            name = INPUT_MAGNITUDE,
            displayName = "输入强度",
            description = "权威移动输入强度，会同步到观察端"
        ),
        StandardParameter(
            name = INPUT_YAW,
            displayName = "移动方向",
            description = "世界空间移动方向 yaw"
        ),
        StandardParameter(
            name = LOCOMOTION_BLEND_FORWARD,
            displayName = "想前后移动",
            description = "大于 0 是前，小于 0 是后"
        ),
        StandardParameter(
            name = LOCOMOTION_BLEND_LEFT,
            displayName = "想左右移动",
            description = "大于 0 是左，小于 0 是右"
        ),
        StandardParameter(
            name = AIM_YAW,
            displayName = "瞄准Yaw",
            description = "视角或头部 yaw"
        ),
        StandardParameter(
            name = AIM_PITCH,
            displayName = "瞄准Pitch",
            description = "视角或头部 pitch"
        ),
        StandardParameter(
            name = TARGET_HEIGHT_PITCH,
            displayName = "目标高低角度",
            description = "当前锁定或攻击目标相对角色的垂直角度"
        ),
        StandardParameter(
            name = TARGET_HEIGHT_ALIGN_ACTIVE,
            displayName = "目标高低对齐启用",
            description = "存在有效锁定或攻击目标时为 1"
        ),
        StandardParameter(
            name = ROOT_MOTION_BODY_YAW,
            displayName = "RootMotion 身体Yaw",
            description = "RootMotion 位移和远端表现使用的身体朝向"
        ),
        StandardParameter(
            name = VERTICAL_MOVEMENT,
            displayName = "垂直速度",
            description = "实体垂直移动速度"
        ),
        StandardParameter(
            name = IS_ON_GROUND,
            displayName = "是否在地面",
            description = "布尔语义，1 表示是，0 表示否"
        ),
        StandardParameter(
            name = IS_SPRINTING,
            displayName = "是否疾跑",
            description = "布尔语义，1 表示是，0 表示否"
        ),
        StandardParameter(
            name = IS_CROUCHING,
            displayName = "是否下蹲",
            description = "布尔语义，1 表示是，0 表示否"
        ),
        StandardParameter(
            name = IS_SWIMMING,
            displayName = "是否游泳",
            description = "布尔语义，1 表示是，0 表示否"
        ),
        StandardParameter(
            name = IS_FLYING,
            displayName = "是否飞行",
            description = "布尔语义，1 表示是，0 表示否"
        ),
        StandardParameter(
            name = IS_CLIMBING,
            displayName = "是否攀爬",
            description = "布尔语义，1 表示是，0 表示否"
        ),
        StandardParameter(
            name = IS_FALLING,
            displayName = "是否下落",
            description = "布尔语义，1 表示是，0 表示否"
        ),
        StandardParameter(
            name = ON_DAMAGED,
            displayName = "受伤触发",
            description = "受伤后的短脉冲，1 表示本帧触发"
        ),
        StandardParameter(
            name = JUMP_INPUT_ACTIVE,
            displayName = "跳跃输入",
            description = "布尔语义，1 表示是，0 表示否"
        ),
        StandardParameter(
            name = IS_JUMPING,
            displayName = "正在跳跃",
            description = "本次跳跃流程仍然有效"
        ),
        StandardParameter(
            name = JUMP_STARTED,
            displayName = "刚起跳",
            description = "只在起跳触发帧为 1"
        ),
        StandardParameter(
            name = JUMP_FALLING,
            displayName = "跳跃空中",
            description = "跳跃流程中且当前不在地面"
        ),
        StandardParameter(
            name = JUMP_LANDED,
            displayName = "刚落地",
            description = "接近地面或真正接地的落地触发帧为 1"
        ),
        StandardParameter(
            name = JUMP_ANIMATION_MODE,
            displayName = "跳跃动画模式",
            description = "0 为分段跳跃，1 为单片段跳跃"
        ),
        StandardParameter(
            name = LOCOMOTION_INTENT_ACTIVE,
            displayName = "移动意图",
            description = "当前帧是否有移动意图"
        ),
        StandardParameter(
            name = LOCOMOTION_RECENTLY_MOVING,
            displayName = "最近移动",
            description = "移动释放后的短保持窗口"
        ),
        StandardParameter(
            name = LOCOMOTION_DESIRED_YAW,
            displayName = "期望移动Yaw",
            description = "AI/输入系统给出的期望移动朝向"
        ),
        StandardParameter(
            name = LOCOMOTION_SHOULD_USE_MOVING_ROTATION,
            displayName = "移动转向",
            description = "是否允许移动系统驱动身体转向"
        ),
        StandardParameter(
            name = LOCOMOTION_RELEASE_TICKS,
            displayName = "移动释放帧",
            description = "移动意图释放后的帧数"
        ),
        StandardParameter(
            name = LOCOMOTION_INTENT_MAGNITUDE,
            displayName = "移动意图强度",
            description = "转向系统使用的移动意图强度"
        ),
        StandardParameter(
            name = LOCOMOTION_STOP_ACTIVE,
            displayName = "ALS 停步保持",
            description = "松开移动后 Stop/HipsDirection 保持窗口"
        ),
        StandardParameter(
            name = LOCOMOTION_STOP_ELAPSED_TICKS,
            displayName = "ALS 停步帧",
            description = "Stop/HipsDirection 保持窗口已持续帧数"
        ),
        StandardParameter(
            name = LOCOMOTION_LAST_MOVEMENT_DIRECTION,
            displayName = "ALS 上次移动方向",
            description = "Stop/Idle 保持用 MovementDirection",
            defaultValue = "FORWARD",
            type = ParameterType.STRING
        ),
        StandardParameter(
            name = LOCOMOTION_LAST_HIPS_DIRECTION,
            displayName = "ALS 上次髋部方向",
            description = "Stop/Idle 保持用 HipsDirection",
            defaultValue = "FORWARD",
            type = ParameterType.STRING
        ),
        StandardParameter(
            name = LOCOMOTION_LAST_ROTATION_YAW_OFFSET,
            displayName = "ALS 上次朝向偏移",
            description = "Stop/Idle 保持用最后 RotationYawOffset"
        ),
        StandardParameter(
            name = LOCOMOTION_ROOT_MOTION_VISUAL_YAW,
            displayName = "RootMotion 视觉Yaw",
            description = "RootMotion 普通移动松键 handoff 使用的上一帧视觉世界朝向"
        ),
        StandardParameter(
            name = LOCOMOTION_ROOT_MOTION_VISUAL_YAW_ACTIVE,
            displayName = "RootMotion 视觉Yaw有效",
            description = "上一帧 RootMotion 普通移动视觉朝向是否可用于松键 handoff"
        ),
        StandardParameter(
            name = LOCOMOTION_BACKWARD_WALK_MODE,
            displayName = "后退行走模式",
            description = "0 为默认后退，1 为备用后退"
        ),
        StandardParameter(
            name = LOCOMOTION_IDLE_FACING_YAW,
            displayName = "待机朝向Yaw",
            description = "释放移动后保留的待机朝向"
        ),
        StandardParameter(
            name = LOCOMOTION_IDLE_FACING_FORWARD,
            displayName = "待机前后轴",
            description = "释放移动后保留的前后轴"
        ),
        StandardParameter(
            name = LOCOMOTION_IDLE_FACING_LEFT,
            displayName = "待机左右轴",
            description = "释放移动后保留的左右轴"
        ),
        StandardParameter(
            name = LOCOMOTION_IDLE_FACING_LOCAL_YAW,
            displayName = "待机本地Yaw",
            description = "释放移动后保留的本地 yaw"
        ),
        StandardParameter(
            name = LOCOMOTION_FACING_OWNER,
            displayName = "朝向所有权",
            description = "图请求的身体朝向所有权：auto / movement / view / aiming",
            defaultValue = "auto",
            type = ParameterType.STRING
        ),
        StandardParameter(
            name = LOCOMOTION_HEAD_FACING_OWNER,
            displayName = "头部朝向所有权",
            description = "图请求的头部/视线朝向所有权：auto / movement / view / aiming",
            defaultValue = "auto",
            type = ParameterType.STRING
        ),
        StandardParameter(
            name = LOCOMOTION_HEAD_LOOK_ANIMATION_WEIGHT,
            displayName = "头部动画占比",
            description = "头部在镜头和动画之间的混合比例，0 是纯镜头，1 是纯动画"
        ),
        StandardParameter(
            name = LOCOMOTION_HEAD_LOOK_BODY_RATIO,
            displayName = "身体转向比例",
            description = "头部看向时分给身体的 yaw 比例，0 是只转头，0.25 是身体吃四分之一"
        ),
        StandardParameter(
            name = LOCOMOTION_BACKWARD_LATERAL_BLEND,
            displayName = "后退横向混合",
            description = "后退行混合空间使用的横向轴"
        ),
        StandardParameter(
            name = LOCOMOTION_WALK_BACK_POSE_ALPHA,
            displayName = "后退姿态权重",
            description = "walk_back 姿态替换权重"
        ),
        StandardParameter(
            name = LOCOMOTION_TARGET_SPEED_PER_TICK,
            displayName = "RootMotion 目标速度",
            description = "RootMotion 接管平面移动时每 tick 期望水平位移；运行时未设置时使用动画原始位移，0 表示显式停止"
        ),
        StandardParameter(
            name = LOCOMOTION_HAS_INPUT,
            displayName = "是否有输入",
            description = "1 是有移动输入或意图，0 是没有"
        ),
        StandardParameter(
            name = LOCOMOTION_HAS_VELOCITY,
            displayName = "是否有实际速度",
            description = "1 是还有水平速度，0 是基本停止"
        ),
        StandardParameter(
            name = LOCOMOTION_MOVING,
            displayName = "是否正在移动",
            description = "移动系统判断的当前移动状态"
        ),
        StandardParameter(
            name = LOCOMOTION_SHOULD_MOVE,
            displayName = "是否应保持移动",
            description = "包含移动释放和 RootMotion 保持窗口"
        ),
        StandardParameter(
            name = LOCOMOTION_ACCELERATION_FORWARD,
            displayName = "前后加速度",
            description = "大于 0 是向前加速，小于 0 是向后加速"
        ),
        StandardParameter(
            name = LOCOMOTION_ACCELERATION_LEFT,
            displayName = "左右加速度",
            description = "大于 0 是向左加速，小于 0 是向右加速"
        ),
        StandardParameter(
            name = LOCOMOTION_VELOCITY_BLEND_FORWARD,
            displayName = "实际向前移动",
            description = "越接近 1 越偏前"
        ),
        StandardParameter(
            name = LOCOMOTION_VELOCITY_BLEND_BACKWARD,
            displayName = "实际向后移动",
            description = "越接近 1 越偏后"
        ),
        StandardParameter(
            name = LOCOMOTION_VELOCITY_BLEND_LEFT,
            displayName = "实际向左移动",
            description = "越接近 1 越偏左"
        ),
        StandardParameter(
            name = LOCOMOTION_VELOCITY_BLEND_RIGHT,
            displayName = "实际向右移动",
            description = "越接近 1 越偏右"
        ),
        StandardParameter(
            name = LOCOMOTION_VELOCITY_FORWARD,
            displayName = "实际前后移动",
            description = "前为正，后为负，停止时为 0"
        ),
        StandardParameter(
            name = LOCOMOTION_VELOCITY_LEFT,
            displayName = "实际左右移动",
            description = "左为正，右为负，停止时为 0"
        ),
        StandardParameter(
            name = LOCOMOTION_ACTUAL_HORIZONTAL_SPEED_RATIO,
            displayName = "实际水平速度比例",
            description = "停止为 0，达到当前移动速度上限为 1"
        ),
        StandardParameter(
            name = LOCOMOTION_VIEW_RELATIVE_VELOCITY_YAW,
            displayName = "ALS 视角相对速度Yaw",
            description = "VelocityYaw - ViewYaw"
        ),
        StandardParameter(
            name = LOCOMOTION_MOVEMENT_DIRECTION,
            displayName = "ALS 移动方向",
            description = "Forward / Backward / Left / Right",
            defaultValue = "FORWARD",
            type = ParameterType.STRING
        ),
        StandardParameter(
            name = LOCOMOTION_HIPS_DIRECTION,
            displayName = "ALS 髋部方向",
            description = "Forward / Backward / LeftForward / LeftBackward / RightForward / RightBackward",
            defaultValue = "FORWARD",
            type = ParameterType.STRING
        ),
        StandardParameter(
            name = ROTATION_YAW_OFFSET_FORWARD,
            displayName = "ALS 朝向偏移前",
            description = "RotationYawOffset Forward"
        ),
        StandardParameter(
            name = ROTATION_YAW_OFFSET_BACKWARD,
            displayName = "ALS 朝向偏移后",
            description = "RotationYawOffset Backward"
        ),
        StandardParameter(
            name = ROTATION_YAW_OFFSET_LEFT,
            displayName = "ALS 朝向偏移左",
            description = "RotationYawOffset Left"
        ),
        StandardParameter(
            name = ROTATION_YAW_OFFSET_RIGHT,
            displayName = "ALS 朝向偏移右",
            description = "RotationYawOffset Right"
        ),
        StandardParameter(
            name = ROTATION_YAW_OFFSET,
            displayName = "ALS 朝向偏移",
            description = "Spark curve/parameter: RotationYawOffset"
        ),
        StandardParameter(
            name = ROTATION_YAW_OFFSET_COMPAT,
            displayName = "UE RotationYawOffset",
            description = "UE/ALS compatible RotationYawOffset alias"
        ),
        StandardParameter(
            name = DESIRED_GAIT,
            displayName = "期望步态",
            description = "ALS DesiredGait，1 walk / 2 run / 3 sprint"
        ),
        StandardParameter(
            name = ALLOWED_GAIT,
            displayName = "允许步态",
            description = "ALS AllowedGait，1 walk / 2 run / 3 sprint"
        ),
        StandardParameter(
            name = ACTUAL_GAIT,
            displayName = "实际步态",
            description = "ALS ActualGait，1 walk / 2 run / 3 sprint"
        ),
        StandardParameter(
            name = GAIT_AMOUNT,
            displayName = "步态连续值",
            description = "ALS GaitAmount，供转身和移动层连续调速"
        ),
        StandardParameter(
            name = LOCOMOTION_TRANSITION_ACTIVE,
            displayName = "移动过渡激活",
            description = "start/stop/pivot/quick stop 过渡是否激活"
        ),
        StandardParameter(
            name = LOCOMOTION_TRANSITION_TYPE,
            displayName = "移动过渡类型",
            description = "0 none / 1 start / 2 stop / 3 pivot / 4 quick_stop"
        ),
        StandardParameter(
            name = LOCOMOTION_TRANSITION_DIRECTION_YAW,
            displayName = "移动过渡方向",
            description = "移动过渡动画选择用世界 yaw"
        ),
        StandardParameter(
            name = LOCOMOTION_TRANSITION_PLAY_RATE,
            displayName = "移动过渡速率",
            description = "移动过渡动画播放速率",
            defaultValue = 1.0f
        ),
        StandardParameter(
            name = LOCOMOTION_TRANSITION_AGE,
            displayName = "移动过渡年龄",
            description = "当前移动过渡已持续秒数"
        ),
        StandardParameter(
            name = TURN_REQUEST,
            displayName = "原地转身请求",
            description = "旧图兼容 turn_request"
        ),
        StandardParameter(
            name = TURN_LAYER_WEIGHT,
            displayName = "转身层权重",
            description = "旧图兼容 turn_layer_weight"
        ),
        StandardParameter(
            name = TURN_PLAY_RATE,
            displayName = "转身播放速率",
            description = "旧图兼容 turn_play_rate",
            defaultValue = 1.0f
        ),
        StandardParameter(
            name = TURN_REQUEST_GENERATION,
            displayName = "转身请求代次",
            description = "每次产生新的非空 turn_request 时递增"
        ),
        StandardParameter(
            name = IS_PLAYING_TURN,
            displayName = "正在播放转身",
            description = "曲线检测出的 turn 动画播放状态"
        ),
        StandardParameter(
            name = ROTATION_MODE,
            displayName = "旋转模式",
            description = "ALS RotationMode 稳定 int id",
            defaultValue = 0,
            type = ParameterType.INT
        ),
        StandardParameter(
            name = OVERLAY_MODE_ID,
            displayName = "Overlay 模式ID",
            description = "GameplayTag 映射出的稳定 overlay int id",
            defaultValue = 0,
            type = ParameterType.INT
        ),
        StandardParameter(
            name = OVERLAY_MODE_TAG,
            displayName = "Overlay 模式Tag",
            description = "Overlay GameplayTag 调试/编辑器显示",
            defaultValue = "spark.overlay.default",
            type = ParameterType.STRING
        ),
        StandardParameter(
            name = LOCOMOTION_ACTION_ID,
            displayName = "移动动作ID",
            description = "GameplayTag 映射出的稳定 locomotion action int id",
            defaultValue = 0,
            type = ParameterType.INT
        ),
        StandardParameter(
            name = LOCOMOTION_ACTION_TAG,
            displayName = "移动动作Tag",
            description = "LocomotionAction GameplayTag 调试/编辑器显示",
            defaultValue = "spark.action.none",
            type = ParameterType.STRING
        )
    )

    /**
     * Mutates the given object in place and returns true when at least one entry was added or
     * backfilled. It returns false when nothing changed, for example on a second call over the
     * same object. On an empty object every catalog entry is added and the result is true.
     * Existing entries keep their own type and default, even when these differ from the catalog;
     * only a missing "networked" member is ever filled in.
     */
    fun ensureIn(parameters: JsonObject): Boolean {
        // Set by any add or backfill and never cleared, so one change anywhere in the loop makes
        // the whole call report true.
        var changed = false
        for (parameter in STANDARD_PARAMETERS) {
            // Gson returns null only when the member is absent. A member explicitly holding JSON
            // null comes back as a non-null JsonNull, so it skips the add branch. Because JsonNull
            // is not an object, that member is then left as it is.
            val existing = parameters.get(parameter.name)
            if (existing == null) {
                // Adds a new JsonObject per call, so entries in different parameter objects never
                // share a mutable instance.
                parameters.add(parameter.name, toJson(parameter))
                changed = true
                // A freshly added entry already carries "networked" from toJson, so the backfill
                // check below would have nothing to do for it.
                continue
            }
            // Older entries may lack the "networked" flag; backfill it without touching other fields
            if (existing.isJsonObject && !existing.asJsonObject.has("networked")) {
                // The backfilled value comes from the catalog entry. No entry in the list
                // overrides networked, so this writes true for every key, and any other members of
                // the old entry are left untouched.
                existing.asJsonObject.addProperty("networked", parameter.networked)
                changed = true
            }
        }
        // Callers can use this result to decide whether the surrounding graph data needs to be
        // saved again, since a false result means the object is byte-for-byte what they passed in.
        return changed
    }

    /**
     * Builds a new object holding exactly the catalog entries, each with type, networked and
     * default. The true returned by ensureIn is dropped. A new instance is made on every call, so
     * callers may edit the result without affecting later calls.
     */
    fun standardParameterObject(): JsonObject = JsonObject().also { ensureIn(it) }

    /**
     * Produces the stored shape of one entry: a "type" string, a "networked" boolean and a
     * "default" primitive. For example, LOCOMOTION_TRANSITION_PLAY_RATE becomes the FLOAT
     * serialized name, networked true and default 1.0.
     */
    private fun toJson(parameter: StandardParameter): JsonObject = JsonObject().apply {
        // Uses the enum's serializedName rather than its Kotlin name. Reading code that maps the
        // string back to a ParameterType must therefore agree with that property.
        addProperty("type", parameter.type.serializedName)
        addProperty("networked", parameter.networked)
        // The default is written as-is without any check against type, so each catalog entry has
        // to pair its defaultValue with its declared type. INT entries use Int 0, STRING entries
        // use text and FLOAT entries use Float values.
        add("default", toJsonPrimitive(parameter.defaultValue))
    }

    /**
     * Booleans, numbers and strings map directly to their JSON primitive kind. Any other value
     * falls back to its toString() text. The numeric type is kept: ROTATION_MODE's Int 0 is
     * written as 0, while SPEED's Float 0.0f is written as 0.0.
     */
    private fun toJsonPrimitive(value: Any): JsonPrimitive = when (value) {
        is Boolean -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        is String -> JsonPrimitive(value)
        else -> JsonPrimitive(value.toString())
    }

    /**
     * One catalog row. name is the JSON key, displayName and description exist only for code that
     * reads this list, and the defaults make a bare row a networked FLOAT starting at 0.0f.
     * Because it is a data class, two rows with identical fields compare equal.
     */
    data class StandardParameter(
        val name: String,
        val displayName: String,
        val description: String,
        val defaultValue: Any = 0.0f,
        val type: ParameterType = ParameterType.FLOAT,
        val networked: Boolean = true
    )
}
