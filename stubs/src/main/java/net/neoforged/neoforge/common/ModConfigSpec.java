// Stand-in for NeoForge's config spec: values held in memory by their TOML path ("section.key"),
// starting at their defaults; a value set from text is corrected into its range, as a loaded file is.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;
import java.util.function.Function;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

public final class ModConfigSpec {
    private final Map<String, ConfigValue<?>> values;

    private ModConfigSpec(Map<String, ConfigValue<?>> values) {
        this.values = Map.copyOf(values);
    }

    /** The stand-in keeps values in memory only, so there is no file to write. */
    public void save() {
    }

    /** Host side: sets a value from the text that a TOML file would hold. */
    public void setFromText(String path, String text) {
        final ConfigValue<?> value = values.get(path);
        if (value == null) {
            throw new IllegalArgumentException("no config value " + path);
        }
        value.setFromText(text.strip());
    }

    public static final class Builder {
        private final List<String> sections = new ArrayList<>();
        private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();

        public Builder comment(String... comment) {
            // Ignores the text, where NeoForge writes it above the next value in the file.
            return this;
        }

        public Builder push(String section) {
            sections.add(section);
            return this;
        }

        public Builder pop() {
            // With no section pushed, removeLast throws NoSuchElementException, where NeoForge's
            // builder throws IllegalArgumentException.
            sections.removeLast();
            return this;
        }

        public BooleanValue define(String key, boolean defaultValue) {
            return add(key, new BooleanValue(defaultValue));
        }

        public <T> ConfigValue<T> define(String key, T defaultValue) {
            // Only a String default can be set from text here; any other type throws, where
            // NeoForge reads the value from the file.
            return add(key, new ConfigValue<>(defaultValue, text -> {
                throw new IllegalArgumentException("cannot read " + text);
            }));
        }

        public DoubleValue defineInRange(String key, double defaultValue, double min, double max) {
            return add(key, new DoubleValue(defaultValue, min, max));
        }

        public IntValue defineInRange(String key, int defaultValue, int min, int max) {
            return add(key, new IntValue(defaultValue, min, max));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values);
        }

        private <V extends ConfigValue<?>> V add(String key, V value) {
            final List<String> path = new ArrayList<>(sections);
            path.add(key);
            values.put(String.join(".", path), value);
            return value;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final T defaultValue;
        private final Function<String, T> parser;
        private volatile T value;

        ConfigValue(T defaultValue, Function<String, T> parser) {
            this.defaultValue = defaultValue;
            this.parser = parser;
            this.value = defaultValue;
        }

        @Override
        public T get() {
            return value;
        }

        public void set(T value) {
            this.value = value;
        }

        @SuppressWarnings("unchecked")
        void setFromText(String text) {
            set(defaultValue instanceof String ? (T) text.replaceAll("^\"|\"$", "") : parser.apply(text));
        }
    }

    public static final class BooleanValue extends ConfigValue<Boolean> implements BooleanSupplier {
        BooleanValue(boolean defaultValue) {
            super(defaultValue, text -> switch (text) {
                case "true" -> true;
                case "false" -> false;
                default -> throw new IllegalArgumentException("not a boolean: " + text);
            });
        }

        @Override
        public boolean getAsBoolean() {
            return get();
        }
    }

    public static final class IntValue extends ConfigValue<Integer> implements IntSupplier {
        IntValue(int defaultValue, int min, int max) {
            super(defaultValue, text -> Math.clamp(Long.parseLong(text), min, max));
        }

        @Override
        public int getAsInt() {
            return get();
        }
    }

    public static final class DoubleValue extends ConfigValue<Double> implements DoubleSupplier {
        DoubleValue(double defaultValue, double min, double max) {
            super(defaultValue, text -> Math.clamp(Double.parseDouble(text), min, max));
        }

        @Override
        public double getAsDouble() {
            return get();
        }
    }
}
