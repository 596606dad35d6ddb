// Stand-in for Minecraft (the host, not served here): runs a mob's goals by priority. A running goal
// holds its flags; a goal starts only when each of its flags is free or held by a goal of a higher
// priority number, which is then stopped (the lower number wins).
package net.minecraft.world.entity.ai.goal;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public class GoalSelector {
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();
    private final Map<Goal.Flag, WrappedGoal> lockedFlags = new EnumMap<>(Goal.Flag.class);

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

    /** Stops the goals that cannot go on, starts the ones that can take their flags, then ticks every running goal. */
    public void tick() {
        for (WrappedGoal goal : availableGoals) {
            // Minecraft also stops, and won't start, goals on flags it has disabled; this stub has
            // none.
            if (goal.isRunning() && !goal.canContinueToUse()) goal.stop();
        }
        lockedFlags.values().removeIf(goal -> !goal.isRunning());
        for (WrappedGoal goal : availableGoals) {
            if (goal.isRunning() || !canTakeFlags(goal) || !goal.canUse()) continue;
            for (Goal.Flag flag : goal.getFlags()) {
                WrappedGoal holder = lockedFlags.put(flag, goal);
                if (holder != null) holder.stop();
            }
            goal.start();
        }
        tickRunningGoals(true);
    }

    /** Ticks the running goals: all of them, or only those that ask for an update every tick. */
    public void tickRunningGoals(boolean all) {
        for (WrappedGoal goal : availableGoals) {
            if (goal.isRunning() && (all || goal.requiresUpdateEveryTick())) goal.tick();
        }
    }

    private boolean canTakeFlags(WrappedGoal goal) {
        for (Goal.Flag flag : goal.getFlags()) {
            WrappedGoal holder = lockedFlags.get(flag);
            if (holder != null && holder.isRunning() && !(holder.isInterruptable() && goal.getPriority() < holder.getPriority())) return false;
        }
        return true;
    }
}
