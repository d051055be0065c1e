package dev.torvalia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RenderTest {
    /**
     * Every frame draws (nothing, in the stand-in) the echo, the NPC and a Spire mob, and the player with its
     * Warrior form (Iron Skin), its quiver and its grapple line; a renderer that throws stops the line it ran in.
     */
    @Test
    void theModsRenderersRunEachFrameWithoutError(@TempDir Path dir) {
        // Each class reset and re-pick brings the next form or item into the same frame: the echo
        // and NPC, then Iron Skin, then the ranger's gear and grapple line.
        String out = HostRun.run(dir, "click Summoner", "/torvalia echo add torvalia:crypt_shambler",
                "/torvalia echo summon", "/torvalia npc spawn scholar", "/summon torvalia:cavern_lurker 5 64 -20",
                "/torvalia class reset", "click Warrior", "/torvalia level set 10",
                "mouse 85 89", "key key.torvalia.wheel 10", "key key.torvalia.wheel 1",
                "/torvalia class reset", "click Ranger", "/give torvalia:compound_bow", "/give torvalia:quiver",
                "/give torvalia:grave", "select 2", "useon 0 63 12", "select 0", "/tp 0.5 63 0.5",
                "key key.sneak 20", "key key.sneak 3 use", "wait 10", "entities");

        // A renderer that threw would show an exception line or cut the host log short.
        assertEquals(List.of("[host] torvalia loaded; Player joined", "[host] stopped"),
                out.lines().filter(l -> l.startsWith("[host]") || l.contains("Exception")).toList(), out);
        assertTrue(out.contains("[overlay Player] Hanging. Jump to let go."), out);
        // " resistance 2 " is the Iron Skin effect on the player.
        for (String shown : new String[] {"torvalia:echo \"Echo: Crypt Shambler\"", "torvalia:npc \"Scholar\"",
                "torvalia:cavern_lurker", " resistance 2 "}) {
            assertTrue(out.contains(shown), shown + out);
        }
    }
}
