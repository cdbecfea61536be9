// Stand-in for Minecraft's Language: the active translation table; the default one loads every assets/*/lang/en_us.json on the classpath.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

/**
 * The default table merges every en_us.json found on the classpath, vanilla's first, so that a
 * later file overrides a key an earlier one set. It also starts from a small built-in table.
 * Minecraft's default language reads only vanilla's own en_us file, and mod translations come in
 * through the client language instead. Unlike Minecraft, which loads its default when the class
 * initialises, this stub loads the default on the first getInstance call. It loads it again after
 * inject(null).
 */
public abstract class Language {
    /** Vanilla keys the stand-ins themselves use; a loaded lang file may override them. */
    private static final Map<String, String> BUILT_IN = Map.of("chat.type.admin", "[%s: %s]");
    private static volatile Language instance;

    protected Language() {}

    /** The injected language, or (first time, or after {@code inject(null)}) the default loaded from the classpath. */
    public static Language getInstance() {
        Language current = instance;
        if (current == null) {
            synchronized (Language.class) {
                if (instance == null) instance = loadDefault();
                current = instance;
            }
        }
        return current;
    }

    public static void inject(Language language) { instance = language; }

    public abstract String getOrDefault(String key, String fallback);

    public String getOrDefault(String key) { return getOrDefault(key, key); }

    public abstract boolean has(String key);

    public abstract boolean isDefaultRightToLeft();

    public abstract FormattedCharSequence getVisualOrder(FormattedText text);

    public Map<String, String> getLanguageData() { return Map.of(); }

    public Component getComponent(String key) { return Component.literal(getOrDefault(key)); }

    private static Language loadDefault() {
        Map<String, String> table = new HashMap<>(BUILT_IN);
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = Language.class.getClassLoader();
        List<URL> files = new ArrayList<>();
        try {
            for (String namespace : List.of("minecraft", "zenvaza_economy")) {
                files.addAll(Collections.list(loader.getResources("assets/" + namespace + "/lang/en_us.json")));
            }
            for (URL assets : Collections.list(loader.getResources("assets"))) files.addAll(findLangFiles(assets));
            // vanilla first, so a mod's file overrides vanilla keys; the same file found twice loads once
            files.sort(Comparator.comparing(url -> !url.toString().contains("/assets/minecraft/")));
            Set<String> seen = new HashSet<>();
            for (URL url : files) {
                if (!seen.add(url.toString().replace("file:///", "file:/"))) continue;
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                        table.put(e.getKey(), e.getValue().getAsString());
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Could not load the language files", e);
        }
        Map<String, String> data = Collections.unmodifiableMap(table);
        return new Language() {
            @Override public String getOrDefault(String key, String fallback) { return data.getOrDefault(key, fallback); }
            @Override public boolean has(String key) { return data.containsKey(key); }
            @Override public boolean isDefaultRightToLeft() { return false; }
            @Override public FormattedCharSequence getVisualOrder(FormattedText text) { return FormattedCharSequence.of(text.getString()); }
            @Override public Map<String, String> getLanguageData() { return data; }
        };
    }

    /** Every assets/NAMESPACE/lang/en_us.json under an "assets" folder or jar entry. */
    private static List<URL> findLangFiles(URL assets) throws IOException {
        if (assets.getProtocol().equals("file")) {
            try (Stream<Path> namespaces = Files.list(Path.of(URI.create(assets.toString())))) {
                return namespaces.map(ns -> ns.resolve("lang/en_us.json")).filter(Files::isRegularFile).map(Language::toUrl).toList();
            }
        }
        if (assets.getProtocol().equals("jar") && assets.openConnection() instanceof JarURLConnection jar) {
            String base = "jar:" + jar.getJarFileURL() + "!/";
            return jar.getJarFile().stream().map(entry -> entry.getName())
                    .filter(name -> name.matches("assets/[^/]+/lang/en_us\\.json"))
                    .map(name -> toUrl(URI.create(base + name))).toList();
        }
        return List.of();
    }

    private static URL toUrl(Path path) { return toUrl(path.toUri()); }

    private static URL toUrl(URI uri) {
        try {
            return uri.toURL();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
