package dev.torvalia;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Runs the README's start as a player would: the host in its own JVM, fed lines on standard input. */
public final class HostRun {
    private HostRun() {}

    /** The host's whole output for these lines (then the end of input), in the run folder {@code dir}. */
    public static String run(Path dir, String... lines) {
        // The child runs on the same Java installation as the tests.
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // Maven's test class path comes first, then the plain class path.
        String classpath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        // Standard error is merged in, so host errors land in the returned text.
        ProcessBuilder builder = new ProcessBuilder(java, "-Dhost.runDir=" + dir, "-cp", classpath, "net.minecraft.Host")
                .redirectErrorStream(true);
        try {
            Process process = builder.start();
            // Closing the stream after writing is the end of input; the trailing newline completes
            // the last line.
            try (OutputStream in = process.getOutputStream()) {
                in.write((String.join("\n", List.of(lines)) + "\n").getBytes(StandardCharsets.UTF_8));
            }
            // Reads until the host closes its output.
            byte[] out = process.getInputStream().readAllBytes();
            // The output is already read; a host still alive after 120 s is killed, and what it
            // printed is returned.
            if (!process.waitFor(120, TimeUnit.SECONDS)) process.destroyForcibly();
            return new String(out, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before rethrowing.
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }

    /** How many times the text stands in the output. */
    public static int count(String out, String text) {
        // Limit -1 keeps trailing empty pieces, so a match at the very end counts; quote makes the
        // text literal. Example: "a,b," split on "," gives 3 pieces, so 2.
        return out.split(Pattern.quote(text), -1).length - 1;
    }

    /** The health of each `entities` line of the named entity, in order. */
    public static List<Float> health(String out, String who) {
        // The name is used as a regex. The greedy ".*" stays on one line, and the health is the
        // number before "/".
        Matcher m = Pattern.compile(who + " at .* health ([0-9.]+)/").matcher(out);
        List<Float> values = new ArrayList<>();
        while (m.find()) values.add(Float.parseFloat(m.group(1)));
        return values;
    }
}
