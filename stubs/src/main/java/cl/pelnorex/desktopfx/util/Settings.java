/*
 * Stand-in for the DesktopFX desktop (stubs/): a task's or a user's settings, kept as properties.
 */
package cl.pelnorex.desktopfx.util;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public final class Settings
{
    private final Properties properties = new Properties();

    public void put(String key, String value)
    {
        if (value == null) {properties.remove(key);}
        else {properties.setProperty(key, value);}
    }

    public void put(String key, boolean value)
    {
        put(key, Boolean.toString(value));
    }

    public String getString(String key)
    {
        return properties.getProperty(key);
    }

    public String getString(String key, String defaultValue)
    {
        return properties.getProperty(key, defaultValue);
    }

    public boolean getBoolean(String key)
    {
        return Boolean.parseBoolean(getString(key));
    }

    /** Reads the settings of a file; null when there is no such file. */
    public static Settings read(Path file) throws IOException
    {
        if (!Files.isRegularFile(file)) {return null;}
        Settings settings = new Settings();
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {settings.properties.load(reader);}
        return settings;
    }

    /** Writes these settings to a file, making its folder when needed. */
    public void write(Path file) throws IOException
    {
        Files.createDirectories(file.toAbsolutePath().getParent());
        try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {properties.store(writer, null);}
    }
}
