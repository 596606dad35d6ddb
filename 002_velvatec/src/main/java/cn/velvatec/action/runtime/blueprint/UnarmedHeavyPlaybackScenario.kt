/*
 * Registers a development-only client UI scenario named unarmed_heavy_playback in the spark group.
 * It hands both configuration and definition to UnarmedCollisionMigrationScenario constructed with
 * false.
 */
package cn.velvatec.action.runtime.blueprint

import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.UIScenario

@LDLRegisterClient(registry = "ldlib2:ui_scenario", name = "unarmed_heavy_playback", group = "spark",
    environment = RegistrationEnvironment.DEV_ONLY)
class UnarmedHeavyPlaybackScenario : UIScenario {
    /**
     * Each override builds its own delegate, so configure and define share no instance state.
     */
    override fun configure(options: ScenarioOptions) = UnarmedCollisionMigrationScenario(false).configure(options)
    override fun define(s: ScenarioBuilder) = UnarmedCollisionMigrationScenario(false).define(s)
}
