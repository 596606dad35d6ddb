package cn.velvatec.ui.skill_editor

import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions
import com.lowdragmc.lowdraglib2.uitest.UIScenario

@LDLRegisterClient(
    registry = "ldlib2:ui_scenario",
    name = "skill_group_management",
    group = "spark",
    environment = RegistrationEnvironment.DEV_ONLY,
)
class SkillGroupManagementScenario : UIScenario {
    override fun configure(options: ScenarioOptions) {
        options.requiresWorld(true).scenarioTimeoutMs(120_000)
    }

    override fun define(s: ScenarioBuilder) {
        // Reuses the weapon skill group scenario with combat set to true, so the full
        // flow runs under this registration and its 120 s timeout.
        WeaponSkillGroupsScenario().define(s, combat = true)
    }
}
