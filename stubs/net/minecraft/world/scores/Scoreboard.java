// Stand-in for Minecraft's Scoreboard: teams by name and which team each scoreboard name is in.
package net.minecraft.world.scores;

import java.util.HashMap;
import java.util.Map;

public class Scoreboard {
    private final Map<String, PlayerTeam> teams = new HashMap<>();
    private final Map<String, PlayerTeam> teamOf = new HashMap<>();

    /** The team of that name, or null. */
    public PlayerTeam getPlayerTeam(String name) {
        return teams.get(name);
    }

    public PlayerTeam addPlayerTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("A team named '" + name + "' already exists");
        PlayerTeam team = new PlayerTeam(name);
        teams.put(name, team);
        return team;
    }

    /** Puts the name into the team, leaving any team it was in. */
    public boolean addPlayerToTeam(String player, PlayerTeam team) {
        removePlayerFromTeam(player);
        teamOf.put(player, team);
        team.players.add(player);
        return true;
    }

    /** Takes the name out of its team; false when it had none. */
    public boolean removePlayerFromTeam(String player) {
        PlayerTeam team = teamOf.remove(player);
        if (team == null) return false;
        team.players.remove(player);
        return true;
    }
}
