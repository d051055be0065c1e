// Stand-in for Architectury's Platform: where the mod's config files live (<run>/config).
package dev.architectury.platform;

import java.nio.file.Path;

public final class Platform {
    private Platform() {}

    public static Path getConfigFolder() {
        // This reads host.runDir (default run), not the loader's game directory as Architectury
        // does.
        return Path.of(System.getProperty("host.runDir", "run")).resolve("config");
    }
}
