/*
 * Registers a dev-only client UI scenario named player_guide_batch1 in the ldlib2 ui_scenario
 * registry, under the spark group, with interfacesOnly set.
 */
package cn.velvatec.ui.documentation

import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient

@LDLRegisterClient(
    name = "player_guide_batch1",
    registry = "ldlib2:ui_scenario",
    group = "spark",
    environment = RegistrationEnvironment.DEV_ONLY,
)
class PlayerGuideBatchOneScenario : PlayerGuideScenario(interfacesOnly = true)
