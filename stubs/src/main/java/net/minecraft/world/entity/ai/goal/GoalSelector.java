// Stand-in for Minecraft (the host, not served here): runs a mob's goals by priority.
package net.minecraft.world.entity.ai.goal;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;

public class GoalSelector {
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();

    public void addGoal(int priority, Goal goal) { availableGoals.add(new WrappedGoal(priority, goal)); }

    public void removeGoal(Goal goal) {
        availableGoals.removeIf(wrapped -> {
            if (wrapped.getGoal() != goal) return false;
            if (wrapped.isRunning()) wrapped.stop();
            return true;
        });
    }

    public void removeAllGoals(Predicate<Goal> filter) {
        availableGoals.removeIf(wrapped -> {
            if (!filter.test(wrapped.getGoal())) return false;
            if (wrapped.isRunning()) wrapped.stop();
            return true;
        });
    }

    public Set<WrappedGoal> getAvailableGoals() { return availableGoals; }

    public void tick() {
        for (WrappedGoal goal : availableGoals) {
            if (goal.isRunning() && !goal.canContinueToUse()) goal.stop();
        }
        for (WrappedGoal goal : availableGoals) {
            if (!goal.isRunning() && goal.canUse()) goal.start();
        }
        for (WrappedGoal goal : availableGoals) {
            if (goal.isRunning()) goal.tick();
        }
    }
}
