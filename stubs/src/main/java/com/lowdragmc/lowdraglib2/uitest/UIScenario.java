// Stand-in for LDLib2 (com.lowdragmc.lowdraglib2, not served here): a UI test scenario: its options and its steps.
package com.lowdragmc.lowdraglib2.uitest;

public interface UIScenario {
    void configure(ScenarioOptions options);

    void define(ScenarioBuilder builder);
}
