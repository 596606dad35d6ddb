// Stand-in for Minecraft (the host, not served here): a goal with its priority and running state.
package net.minecraft.world.entity.ai.goal;

public class WrappedGoal extends Goal {
    private final Goal goal;
    private final int priority;
    private boolean running;

    public WrappedGoal(int priority, Goal goal) {
        this.priority = priority;
        this.goal = goal;
    }

    @Override public boolean canUse() { return goal.canUse(); }
    @Override public boolean canContinueToUse() { return goal.canContinueToUse(); }
    @Override public void start() { if (!running) { running = true; goal.start(); } }
    @Override public void stop() { if (running) { running = false; goal.stop(); } }
    @Override public void tick() { goal.tick(); }
    @Override public boolean isInterruptable() { return goal.isInterruptable(); }
    @Override public boolean requiresUpdateEveryTick() { return goal.requiresUpdateEveryTick(); }
    /**
     * setFlags is not forwarded to the inner goal here, unlike Minecraft, so flags set on the
     * wrapper are lost.
     */
    @Override public java.util.EnumSet<Flag> getFlags() { return goal.getFlags(); }
    public boolean isRunning() { return running; }
    public int getPriority() { return priority; }
    public Goal getGoal() { return goal; }
}
