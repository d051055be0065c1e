// Stand-in for Minecraft's GoalSelector: runs goals by priority; a running goal holds its flags against less important ones.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GoalSelector {
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();
    private final Map<Goal.Flag, WrappedGoal> lockedFlags = new EnumMap<>(Goal.Flag.class);

    public void addGoal(int priority, Goal goal) {
        // The same goal added twice makes two entries in this stub, as WrappedGoal compares by
        // identity.
        availableGoals.add(new WrappedGoal(priority, goal));
    }

    public Set<WrappedGoal> getAvailableGoals() {
        return availableGoals;
    }

    /**
     * Stops running goals that can no longer go on, starts usable goals whose flags are free or held by
     * an interruptable goal of lower importance (a higher priority number), then ticks the running ones
     * (every tick, for every goal).
     */
    public void tick() {
        List<WrappedGoal> goals = new ArrayList<>(availableGoals);
        goals.sort(Comparator.comparingInt(WrappedGoal::getPriority));
        for (WrappedGoal w : goals) {
            if (w.isRunning() && !w.getGoal().canContinueToUse()) {
                stop(w);
            }
        }
        for (WrappedGoal w : goals) {
            if (w.isRunning() || !canReplaceAll(w) || !w.getGoal().canUse()) continue;
            for (Goal.Flag flag : w.getGoal().getFlags()) {
                WrappedGoal holder = lockedFlags.get(flag);
                if (holder != null && holder.isRunning()) stop(holder);
                lockedFlags.put(flag, w);
            }
            w.start();
        }
        for (WrappedGoal w : goals) {
            if (w.isRunning()) {
                w.getGoal().tick();
            }
        }
    }

    private boolean canReplaceAll(WrappedGoal w) {
        for (Goal.Flag flag : w.getGoal().getFlags()) {
            WrappedGoal holder = lockedFlags.get(flag);
            if (holder != null && holder.isRunning()
                    && (!holder.getGoal().isInterruptable() || holder.getPriority() <= w.getPriority())) {
                return false;
            }
        }
        return true;
    }

    private void stop(WrappedGoal w) {
        w.stop();
        lockedFlags.values().removeIf(holder -> holder == w);
    }
}
