// Stand-in for Minecraft's MutableComponent: a text (literal or key + arguments) with a style and appended parts.
package net.minecraft.network.chat;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final String fallback;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    /** Either literal text (key null) or a translation key with an optional fallback and its arguments. */
    MutableComponent(String text, String key, String fallback, Object[] args) {
        this.text = text;
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public MutableComponent append(Component part) {
        siblings.add(part);
        return this;
    }

    public MutableComponent append(String part) {
        return append(Component.literal(part));
    }

    public MutableComponent withStyle(Style newStyle) {
        style = newStyle;
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        return withStyle(change.apply(style));
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        Style s = style;
        for (ChatFormatting f : formats) s = s.applyFormat(f);
        return withStyle(s);
    }

    @Override
    public MutableComponent copy() {
        MutableComponent c = new MutableComponent(text, key, fallback, args);
        c.style = style;
        c.siblings.addAll(siblings);
        return c;
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(key == null ? text : format(Lang.get(key, fallback), args));
        for (Component part : siblings) sb.append(part.getString());
        return sb.toString();
    }

    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?s|%%");

    /** Fills %s (next argument) and %N$s (argument N) with the arguments; %% is a percent sign. */
    private static String format(String pattern, Object[] args) {
        Matcher m = ARG.matcher(pattern);
        StringBuilder out = new StringBuilder();
        int next = 0;
        while (m.find()) {
            String piece;
            if (m.group().equals("%%")) {
                piece = "%";
            } else {
                int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                // A placeholder whose argument number is out of range stays as written while the
                // rest is filled; Minecraft then shows the whole translated text unformatted.
                piece = index >= 0 && index < args.length ? argString(args[index]) : m.group();
            }
            m.appendReplacement(out, Matcher.quoteReplacement(piece));
        }
        m.appendTail(out);
        return out.toString();
    }

    private static String argString(Object arg) {
        return arg instanceof Component c ? c.getString() : String.valueOf(arg);
    }

    /** The English texts of every assets/<namespace>/lang/en_us.json on the classpath, read once. */
    private static final class Lang {
        private static final Map<String, String> TEXTS = new HashMap<>();
        private static final Set<String> LOADED = new HashSet<>();

        /**
         * Only en_us texts are read here, whatever language is chosen; a Minecraft client uses the
         * selected language.
         */
        static synchronized String get(String key, String fallback) {
            if (LOADED.isEmpty()) scanClasspath();
            if (!TEXTS.containsKey(key)) {
                // Namespaces a directory scan cannot see: any part of the key may name one.
                for (String ns : key.split("\\.")) loadNamespace(ns);
            }
            String found = TEXTS.get(key);
            return found != null ? found : fallback != null ? fallback : key;
        }

        private static ClassLoader loader() {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            return cl != null ? cl : MutableComponent.class.getClassLoader();
        }

        private static void scanClasspath() {
            LOADED.add("");
            try {
                Enumeration<URL> roots = loader().getResources("assets");
                while (roots.hasMoreElements()) {
                    URL root = roots.nextElement();
                    if (root.getProtocol().equals("file")) {
                        try (Stream<Path> dirs = Files.list(Path.of(root.toURI()))) {
                            dirs.forEach(d -> loadNamespace(d.getFileName().toString()));
                        }
                    } else if (root.getProtocol().equals("jar")
                            && root.openConnection() instanceof JarURLConnection jar) {
                        JarFile file = jar.getJarFile();
                        for (Enumeration<JarEntry> e = file.entries(); e.hasMoreElements(); ) {
                            String[] parts = e.nextElement().getName().split("/");
                            if (parts.length == 4 && parts[0].equals("assets") && parts[2].equals("lang")
                                    && parts[3].equals("en_us.json")) {
                                loadNamespace(parts[1]);
                            }
                        }
                    }
                }
            } catch (IOException | URISyntaxException e) {
                throw new IllegalStateException("Cannot scan the classpath for lang files", e);
            }
        }

        private static void loadNamespace(String ns) {
            if (ns.isEmpty() || !LOADED.add(ns)) return;
            try {
                Enumeration<URL> files = loader().getResources("assets/" + ns + "/lang/en_us.json");
                while (files.hasMoreElements()) {
                    try (InputStream in = files.nextElement().openStream()) {
                        JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                                .getAsJsonObject();
                        for (Map.Entry<String, JsonElement> e : json.entrySet()) {
                            // When several lang files define a key, the first one read keeps it;
                            // in Minecraft a later resource pack overrides it.
                            TEXTS.putIfAbsent(e.getKey(), e.getValue().getAsString());
                        }
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
