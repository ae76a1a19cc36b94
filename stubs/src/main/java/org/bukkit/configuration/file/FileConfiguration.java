// Stand-in of Bukkit's FileConfiguration, from this plug-in's calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemoryConfiguration;

public abstract class FileConfiguration extends MemoryConfiguration {
    public FileConfiguration() {}
    public FileConfiguration(Configuration defaults) { super(defaults); }

    public void save(File file) throws IOException {
        if (file.getAbsoluteFile().getParentFile() != null) Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public void save(String file) throws IOException { save(new File(file)); }

    public abstract String saveToString();

    public void load(File file) throws IOException, InvalidConfigurationException {
        try (Reader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) { load(r); }
    }

    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[8192];
        // This stub copies characters as read and leaves the reader open, while Bukkit reads line
        // by line, ends each line with a newline and closes the reader.
        for (int n; (n = reader.read(buf)) != -1; ) sb.append(buf, 0, n);
        loadFromString(sb.toString());
    }

    public void load(String file) throws IOException, InvalidConfigurationException { load(new File(file)); }

    public abstract void loadFromString(String contents) throws InvalidConfigurationException;
}
