// Stand-in of Bukkit's YamlConfiguration over SnakeYAML (keys stringified, maps become sections).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {
    private static Yaml yaml() {
        DumperOptions d = new DumperOptions();
        // Indent is fixed at 2 and no header or comments are read or written in this stub, while
        // Bukkit takes indent and width from options() and keeps the header and comments.
        d.setIndent(2);
        d.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        d.setSplitLines(false);
        d.setAllowUnicode(true);
        LoaderOptions l = new LoaderOptions();
        l.setMaxAliasesForCollections(Integer.MAX_VALUE);
        l.setCodePointLimit(Integer.MAX_VALUE);
        return new Yaml(new SafeConstructor(l), new Representer(d), d, l);
    }

    @Override
    public String saveToString() {
        String dump = yaml().dump(plain(this));
        return dump.equals("{}\n") ? "" : dump;
    }

    // sections -> maps
    private static Object plain(Object v) {
        if (v instanceof ConfigurationSection s) {
            Map<String, Object> m = new LinkedHashMap<>();
            s.getValues(false).forEach((k, x) -> m.put(k, plain(x)));
            return m;
        }
        if (v instanceof Map<?, ?> map) {
            Map<Object, Object> m = new LinkedHashMap<>();
            map.forEach((k, x) -> m.put(k, plain(x)));
            return m;
        }
        if (v instanceof List<?> list) {
            List<Object> l = new ArrayList<>();
            for (Object x : list) l.add(plain(x));
            return l;
        }
        return v;
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object input;
        try {
            input = yaml().load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e);
        }
        if (input != null && !(input instanceof Map)) throw new InvalidConfigurationException("Top level is not a Map.");
        map.clear();
        if (input != null) convertMapsToSections((Map<?, ?>) input, this);
    }

    private static void convertMapsToSections(Map<?, ?> input, ConfigurationSection section) {
        input.forEach((k, v) -> {
            String key = String.valueOf(k);
            if (v instanceof Map<?, ?> m) convertMapsToSections(m, section.createSection(key));
            else section.set(key, v);
        });
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException ignored) {
        } catch (IOException | InvalidConfigurationException ex) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load " + file, ex);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException ex) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load configuration from stream", ex);
        }
        return config;
    }
}
