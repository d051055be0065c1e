// Stand-in for Minecraft's PlayerTeam: a named team with its colour, friendly-fire flag and members, kept in fields.
package net.minecraft.world.scores;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

public class PlayerTeam {
    private final String name;
    /** The scoreboard names of the members (kept by the Scoreboard). */
    final Set<String> players = new LinkedHashSet<>();
    private Optional<TeamColor> color = Optional.empty();
    private boolean allowFriendlyFire = true;

    PlayerTeam(String name) {
        this.name = name;
    }

    public void setColor(Optional<TeamColor> color) {
        this.color = color;
    }

    public void setAllowFriendlyFire(boolean allow) {
        this.allowFriendlyFire = allow;
    }
}
