// Stand-in for the game's text component: translatable keys resolve through the en_us.json language
// files on the class path, as the game's English language does; an unknown key shows as itself.
package net.minecraft.network.chat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Reader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Stream;

public final class Component {
    private static Map<String, String> language;

    private final Supplier<String> text;

    private Component(Supplier<String> text) {
        this.text = text;
    }

    public static Component literal(String text) {
        return new Component(() -> text);
    }

    public static Component empty() {
        return literal("");
    }

    public static Component translatable(String key, Object... args) {
        return new Component(() -> {
            final Object[] plain = new Object[args.length];
            for (int index = 0; index < args.length; index++) {
                plain[index] = args[index] instanceof Component component ? component.getString() : args[index];
            }
            final String pattern = language().get(key);
            // Here the pattern goes through String.format, so a malformed pattern, or one that
            // wants more arguments than were given, throws from getString; the game's translatable
            // text parses only %s, %n$s and %% itself.
            return pattern == null ? key : String.format(pattern, plain);
        });
    }

    public String getString() {
        return text.get();
    }

    /**
     * The language is read once and kept for the life of the process, while the game reloads it
     * along with resources.
     */
    private static synchronized Map<String, String> language() {
        if (language == null) {
            final Map<String, String> loaded = new HashMap<>();
            try {
                for (URL url : Collections.list(Component.class.getClassLoader().getResources("assets"))) {
                    loadFrom(url, loaded);
                }
            } catch (IOException | URISyntaxException exception) {
                throw new IllegalStateException("Could not read the language files", exception);
            }
            language = loaded;
        }
        return language;
    }

    /** Reads assets/NAMESPACE/lang/en_us.json for every namespace of one class path entry. */
    private static void loadFrom(URL assets, Map<String, String> into) throws IOException, URISyntaxException {
        final Path root;
        if ("jar".equals(assets.getProtocol())) {
            final FileSystem jar = FileSystems.newFileSystem(assets.toURI(), Map.of());
            root = jar.getPath("assets");
        } else {
            root = Path.of(assets.toURI());
        }
        try (Stream<Path> namespaces = Files.list(root)) {
            for (Path namespace : namespaces.toList()) {
                final Path file = namespace.resolve("lang").resolve("en_us.json");
                if (Files.isRegularFile(file)) {
                    try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                        into.putAll(new Gson().<Map<String, String>>fromJson(reader, new TypeToken<Map<String, String>>() { }.getType()));
                    }
                }
            }
        }
    }
}
