/*
 * Registers a dev-only UI scenario that needs a world and has a 90-second limit, with every step
 * taken from HitDodgeScenario's player-reaction definitions.
 */
package cn.velvatec.ui.skill_editor

import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.UIScenario

@LDLRegisterClient(
    name = "player_hit_reaction",
    registry = "ldlib2:ui_scenario",
    group = "spark",
    environment = RegistrationEnvironment.DEV_ONLY,
)
class PlayerHitReactionScenario : UIScenario {
    override fun configure(options: ScenarioOptions) {
        options.requiresWorld(true).scenarioTimeoutMs(90_000L)
    }

    override fun define(s: ScenarioBuilder) {
        // A fresh HitDodgeScenario adds its player-reaction steps to this builder, and this
        // scenario adds no other steps.
        HitDodgeScenario().definePlayerReactions(s)
    }
}
