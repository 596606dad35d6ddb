/*
 * Registers player_guide_pages in the ldlib2 ui_scenario registry under the spark group, passing
 * pagesOnly = true to PlayerGuideScenario.
 */
package cn.velvatec.ui.documentation

import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient

/** Dev-only UI scenario with the guide pages enabled. */
@LDLRegisterClient(
    name = "player_guide_pages",
    registry = "ldlib2:ui_scenario",
    group = "spark",
    environment = RegistrationEnvironment.DEV_ONLY,
)
class PlayerGuidePagesScenario : PlayerGuideScenario(pagesOnly = true)
