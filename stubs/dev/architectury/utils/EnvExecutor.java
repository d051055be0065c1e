// Stand-in for Architectury's EnvExecutor: runs code meant for the client, which the host always has.
package dev.architectury.utils;

import java.util.function.Supplier;

public final class EnvExecutor {
    private EnvExecutor() {}

    public static void runInEnv(Env env, Supplier<Runnable> task) {
        // The host is a physical client (as in single player), so client code always runs.
        if (env == Env.CLIENT) task.get().run();
    }
}
