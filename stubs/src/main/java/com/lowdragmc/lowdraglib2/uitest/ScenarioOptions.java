// Stand-in for LDLib2 (com.lowdragmc.lowdraglib2, not served here): the options of a UI test scenario.
package com.lowdragmc.lowdraglib2.uitest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ScenarioOptions {
    private final List<String> tags = new ArrayList<>();
    private boolean requiresWorld;
    private long scenarioTimeoutMs = 60_000L;
    private int guiScale;

    public ScenarioOptions tags(String... tags) {
        this.tags.addAll(Arrays.asList(tags));
        return this;
    }

    public List<String> getTags() {
        return tags;
    }

    public ScenarioOptions requiresWorld(boolean requiresWorld) {
        this.requiresWorld = requiresWorld;
        return this;
    }

    public boolean isRequiresWorld() {
        return requiresWorld;
    }

    public ScenarioOptions scenarioTimeoutMs(long timeoutMs) {
        this.scenarioTimeoutMs = timeoutMs;
        return this;
    }

    public long getScenarioTimeoutMs() {
        return scenarioTimeoutMs;
    }

    public ScenarioOptions guiScale(int guiScale) {
        this.guiScale = guiScale;
        return this;
    }

    public int getGuiScale() {
        return guiScale;
    }
}
