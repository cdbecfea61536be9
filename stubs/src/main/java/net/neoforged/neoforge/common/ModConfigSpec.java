// Stand-in for NeoForge's ModConfigSpec: builds the config spec and loads/saves it as a TOML file with night-config.
package net.neoforged.neoforge.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads and writes its own TOML file when load(Path) is called, and fires no config events, while
 * NeoForge's spec is loaded by its config tracker, which also fires ModConfigEvent.Loading and
 * Reloading.
 */
public class ModConfigSpec {
    private static final Logger LOGGER = LogManager.getLogger("ModConfigSpec");
    private final List<ConfigValue<?>> values;
    private CommentedFileConfig file;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
        values.forEach(v -> v.spec = this);
    }

    /**
     * Host hook: reads the TOML file (created when missing). A missing key, or a value failing its
     * validator or range, is replaced by the default; comments are written; the file is saved if
     * anything changed.
     */
    public synchronized void load(Path path) {
        try {
            Files.createDirectories(path.toAbsolutePath().getParent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The file is not watched, so edits made while the game runs are not picked up, unlike
        // NeoForge, which reloads a changed config file.
        CommentedFileConfig cfg = CommentedFileConfig.builder(path, TomlFormat.instance()).sync().preserveInsertionOrder().build();
        cfg.load();
        boolean dirty = false;
        for (ConfigValue<?> v : values) {
            Object raw = cfg.get(v.path);
            if (!v.validator.test(raw)) {
                if (raw != null) LOGGER.warn("Config {}: invalid value {} for {}, using default {}", path.getFileName(), raw, String.join(".", v.path), v.defaultValue);
                cfg.set(v.path, raw = v.defaultValue);
                dirty = true;
            }
            if (v.comment != null && !v.comment.equals(cfg.getComment(v.path))) {
                cfg.setComment(v.path, v.comment);
                dirty = true;
            }
            v.cached = raw;
        }
        if (dirty) cfg.save();
        file = cfg;
    }

    /** Host hook: forgets the loaded values (as when the server stops). */
    public synchronized void unload() {
        file = null;
        values.forEach(v -> v.cached = null);
    }

    /** Writes the current values back to the file. */
    public synchronized void save() {
        if (file == null) throw new IllegalStateException("Cannot save config before it is loaded");
        file.save();
    }

    private static List<String> split(String path) { return Arrays.asList(path.split("\\.")); }

    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final T defaultValue;
        private final Predicate<Object> validator;
        private final String comment;
        private ModConfigSpec spec;
        private volatile Object cached;

        ConfigValue(List<String> path, T defaultValue, Predicate<Object> validator, String comment) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.validator = validator;
            this.comment = comment;
        }

        @Override
        @SuppressWarnings("unchecked")
        public T get() {
            Object v = cached;
            if (v == null) throw new IllegalStateException("Cannot get config value before config is loaded: " + String.join(".", path));
            return (T) v;
        }

        public void set(T value) {
            synchronized (spec) {
                if (spec.file == null) throw new IllegalStateException("Cannot set config value before config is loaded: " + String.join(".", path));
                spec.file.set(path, value);
                cached = value;
            }
        }

        public void save() { spec.save(); }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int defaultValue, Predicate<Object> validator, String comment) {
            super(path, defaultValue, validator, comment);
        }
    }

    /**
     * Only define and int defineInRange exist here, while NeoForge's builder also defines boolean,
     * long, double, enum and list values.
     */
    public static class Builder {
        private final List<String> current = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public Builder push(String path) {
            current.addAll(split(path));
            return this;
        }

        public Builder pop() {
            if (current.isEmpty()) throw new IllegalStateException("Attempted to pop more than pushed");
            current.remove(current.size() - 1);
            return this;
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            return define(path, defaultValue, o -> o != null && defaultValue.getClass().isInstance(o));
        }

        public <T> ConfigValue<T> define(String path, T defaultValue, Predicate<Object> validator) {
            return add(new ConfigValue<>(fullPath(path), defaultValue, validator, takeComment(null)));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(fullPath(path), defaultValue, o -> o instanceof Integer i && i >= min && i <= max,
                    takeComment("Range: " + min + " ~ " + max)));
        }

        public ModConfigSpec build() {
            if (!current.isEmpty()) throw new IllegalStateException("Unbalanced push/pop: " + current);
            return new ModConfigSpec(values);
        }

        private List<String> fullPath(String path) {
            List<String> full = new ArrayList<>(current);
            full.addAll(split(path));
            for (ConfigValue<?> v : values) if (v.path.equals(full)) throw new IllegalArgumentException("Duplicate config key " + full);
            return List.copyOf(full);
        }

        private String takeComment(String extra) {
            String c = comment == null ? extra : extra == null ? comment : comment + "\n" + extra;
            comment = null;
            return c;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            ConfigValue<?> v = value;
            if (!v.validator.test(v.defaultValue)) throw new IllegalArgumentException("Default of " + v.path + " fails its validator");
            values.add(v);
            return value;
        }
    }
}
