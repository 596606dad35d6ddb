/*
 * Tracks a living entity's jump as dynamic tags on its ability spec. Activation adds Air and
 * Jumping, then a per-tick monitor task switches between Jumping, Falling and Landing using ground
 * contact, vertical velocity and fall distance. The task ends the ability once the landing timer
 * has run out and the ground has been touched. Ending removes all four tags, so whatever path the
 * task took, the spec is left without them.
 */
package cn.velvatec.gas.presets

import cn.velvatec.gas.ability.Ability
import cn.velvatec.gas.ability.AbilitySpec
import cn.velvatec.gas.ability.ActivationContext
import cn.velvatec.tags.model.GameplayTag
import cn.velvatec.gas.tasks.AbilityTask
import net.minecraft.world.entity.LivingEntity

/**
 * 跳跃能力
 * 
 * 职责：
 * 1. 在玩家尝试跳跃时触发
 * 2. 维护跳跃相关的 DynamicTag (Air, Jumping, Falling, Landing)
 * 3. 使用 JumpMonitorTask 来监控跳跃过程中的物理状态和 Tag 转换
 */
class JumpAbility : Ability() {

    companion object {
        // --- State Tags ---
        /** 空中状态 (起跳到落地) */
        val TAG_AIR = GameplayTag("state.air")
        /** 跳跃上升阶段 */
        val TAG_JUMPING = GameplayTag("state.air.jumping")
        /** 跳跃下落阶段 */
        val TAG_FALLING = GameplayTag("state.air.falling")
        /** 落地恢复阶段 */
        val TAG_LANDING = GameplayTag("state.air.landing")

        /**
         * Seconds of landing recovery; the task subtracts 0.05 per tick, so roughly six ticks pass
         * before the ability can end.
         */
        const val LAND_RECOVERY_DURATION = 0.3f // 下落趴地时间
    }

    /**
     * 激活前检查
     */
    override fun canActivate(spec: AbilitySpec<*>, context: ActivationContext): Boolean {
        // 必须作为 LivingEntity 才能跳跃
        val owner = spec.asc.owner as? LivingEntity ?: return false
        
        // 如果已经在地面，或者正在上升，则允许跳跃
        return owner.onGround() || owner.deltaMovement.y > 0.0
    }

    /**
     * Tags go on before the task starts, so Air and Jumping are already present on the first tick,
     * while the task still waits for the entity to leave the ground.
     */
    override fun activate(spec: AbilitySpec<*>, context: ActivationContext) {
        // 1. 立即增加基础状态 Tag: Air + Jumping
        spec.dynamicTags.add(TAG_AIR)
        spec.dynamicTags.add(TAG_JUMPING)

        // 2. 启动监控 Task
        readyForActivation(JumpMonitorTask(spec, this))
    }

    /**
     * Removes all four tags without checking which are present, so a finished or cancelled jump
     * leaves none of them behind.
     */
    override fun end(spec: AbilitySpec<*>, wasCancelled: Boolean) {
        // 清理所有状态 Tag
        spec.dynamicTags.remove(TAG_AIR)
        spec.dynamicTags.remove(TAG_JUMPING)
        spec.dynamicTags.remove(TAG_FALLING)
        spec.dynamicTags.remove(TAG_LANDING)
    }

    /**
     * 监控任务
     * 负责在 Tick 中检测状态切换
     */
    private class JumpMonitorTask(
        spec: AbilitySpec<*>,
        private val ownerAbility: Ability
    ) : AbilityTask(spec) {


        /**
         * Stays false until the first tick the entity is off the ground; the launch tick itself
         * may still report ground contact, so landing is not judged before this flips.
         */
        private var hasLeftGround = false
        private var isLanding = false
        private var landingTimer = 0.0f
        /**
         * True once ground contact is seen during Landing; both ending the ability and bouncing
         * back into the air require it.
         */
        private var hasTouchedGroundInLanding = false

        override fun tick() {
            // An owner that is not a LivingEntity cannot be monitored, so the ability ends at
            // once.
            val entity = spec.asc.owner as? LivingEntity ?: run {
                endAbility()
                return
            }
            val onGround = entity.onGround()
            val yVel = entity.deltaMovement.y
            
            // 从实体读取 fallDistance 字段
            val fallDistance: Float = entity.fallDistance


            // Phase 1: 等待离地
            if (!hasLeftGround) {
                if (!onGround) {
                    hasLeftGround = true
                }
                // Returning even on the tick the entity leaves the ground means phase tags are
                // first sorted on the next tick.
                return 
            }

            if (!isLanding) {
                if (!onGround) {
                    // 空中：区分上升和下落
                    if (yVel > 0.01) {
                        // 上升
                        if (!spec.dynamicTags.has(TAG_JUMPING)) spec.dynamicTags.add(TAG_JUMPING)
                        spec.dynamicTags.remove(TAG_FALLING)
                    } else {
                        // 下落
                        if (!spec.dynamicTags.has(TAG_FALLING)) spec.dynamicTags.add(TAG_FALLING)
                        spec.dynamicTags.remove(TAG_JUMPING)
                    }
                    
                    // 检查是否处于 Landing 的预备状态
                    // 条件：正在下落 (速度 < -0.1) 且 坠落距离 > 0.1
                    // 进入 Landing 态表示由于已经下落了一段距离，很快要着地了
                    if (yVel < -0.1 && fallDistance > 0.1f) {
                        // Landing starts while still airborne once descending faster than 0.1 with
                        // fall distance above 0.1, e.g. yVel -0.3 and fallDistance 0.5; the timer
                        // then runs through the rest of the fall, so a long fall ends on the tick
                        // of ground contact.
                        enterLanding(startedOnGround = false)
                    }

                } else {
                    // 瞬间落地 (未经过下落阶段)
                    enterLanding(startedOnGround = true)
                }
            } else {
                // 已经处于 Landing 状态
                
                // 检查是否真正接触地面 (如果之前是从 Falling 转过来的)
                if (onGround && !hasTouchedGroundInLanding) {
                    hasTouchedGroundInLanding = true
                }
            }

            // Landing 逻辑
            if (isLanding) {
                // Decremented on the same tick enterLanding set it, so a touchdown starting at 0.3
                // reads about 0.25 after this step.
                landingTimer -= 0.05f // 50ms per tick
                
                // 如果检测到腾空 (骑乘半砖/方块边缘)，且已经接触过地面 -> 退出落地状态回到空中
                 if (!onGround && hasTouchedGroundInLanding) {
                     // 回到普通空中状态
                     exitLandingToJump()
                     // Returning skips the end check, so a landing that lifts off again cannot end
                     // the ability on this tick.
                     return
                 }

                // 只有当计时器都倒数为 0 且 玩家已经接触过地面时，才退出 Ability
                if (landingTimer <= 0.0f && hasTouchedGroundInLanding) {
                    // Both conditions are needed: the timer alone would end a Landing entered
                    // mid-air before touchdown.
                    endAbility()
                }
            }
        }

        private fun endAbility() {
            spec.endAbility(ownerAbility, false)
        }

        private fun enterLanding(startedOnGround: Boolean) {
            isLanding = true
            // Each entry into Landing restarts the full recovery time, including re-entries after
            // exitLandingToJump.
            landingTimer = LAND_RECOVERY_DURATION
            // 如果是瞬间落地(startedOnGround=true)，直接视为 touchedGround
            hasTouchedGroundInLanding = startedOnGround
            
            spec.dynamicTags.remove(TAG_JUMPING)
            spec.dynamicTags.remove(TAG_FALLING)
            // 确保 Landing 在
            if (!spec.dynamicTags.has(TAG_LANDING)) spec.dynamicTags.add(TAG_LANDING)
        }
        
        /** 
         * 从 Landing 意外腾空回到 Jumping 
         */
        private fun exitLandingToJump() {
            isLanding = false
            landingTimer = 0f
            hasTouchedGroundInLanding = false
            
            spec.dynamicTags.remove(TAG_LANDING)
            // Jumping is added regardless of velocity; the next tick's airborne branch swaps it
            // for Falling if the entity is descending, and may re-enter Landing because
            // hasLeftGround stays true.
            spec.dynamicTags.add(TAG_JUMPING)
        }
    }
}
