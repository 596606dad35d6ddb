/*
 * Registers a dev-only client UI scenario named player_guide_blueprints in the ldlib2 ui_scenario
 * registry, under the spark group, with blueprintsOnly set.
 */
package cn.velvatec.ui.documentation

import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient

@LDLRegisterClient(
    name = "player_guide_blueprints",
    registry = "ldlib2:ui_scenario",
    group = "spark",
    environment = RegistrationEnvironment.DEV_ONLY,
)
class PlayerGuideBlueprintScenario : PlayerGuideScenario(blueprintsOnly = true)
