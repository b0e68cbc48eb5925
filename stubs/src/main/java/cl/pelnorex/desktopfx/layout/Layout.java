/*
 * Stand-in for the DesktopFX desktop (stubs/): the layout of a NetServer message, read by name from
 * layouts.txt beside this class (the IM server stand-in reads the same file).
 */
package cl.pelnorex.desktopfx.layout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Layout implements Serializable
{
    private static final long serialVersionUID = 1L;
    private static final Pattern FIELD = Pattern.compile("(\\w+)\\[(\\d+)\\]\\(([^)]*)\\)|(\\w+)");
    private static Map<String, Layout> layouts;

    /** A field, or a repeating group of fields, with the number of its occurrences. */
    public static final class Field implements Serializable
    {
        private static final long serialVersionUID = 1L;
        public final String name;
        public final int occurs;
        /** The fields of a group; empty for a plain field. */
        public final List<String> members;

        Field(String name, int occurs, List<String> members)
        {
            this.name = name;
            this.occurs = occurs;
            this.members = members;
        }

        public int getOccurs()
        {
            return occurs;
        }
    }

    private final String name;
    private final Map<String, Field> fields = new LinkedHashMap<>();

    private Layout(String line)
    {
        String[] parts = line.trim().split("\\s+", 2);
        name = parts[0];
        Matcher m = FIELD.matcher(parts.length > 1 ? parts[1] : "");
        while (m.find())
        {
            if (m.group(4) != null) {fields.put(m.group(4), new Field(m.group(4), 1, List.of()));}
            else
            {
                int occurs = Integer.parseInt(m.group(2));
                List<String> members = List.of(m.group(3).trim().split("\\s+"));
                fields.put(m.group(1), new Field(m.group(1), occurs, members));
                for (String member : members) {fields.put(member, new Field(member, occurs, List.of()));}
            }
        }
    }

    public String getName()
    {
        return name;
    }

    /** The named field; null when the layout has none. */
    public Field getField(String fieldName)
    {
        return fields.get(fieldName);
    }

    /** The layout of the given name, from layouts.txt. */
    public static synchronized Layout get(String name)
    {
        if (layouts == null)
        {
            Map<String, Layout> all = new HashMap<>();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(
                    Layout.class.getResourceAsStream("layouts.txt"), StandardCharsets.UTF_8)))
            {
                for (String line; (line = in.readLine()) != null; )
                {
                    if (line.isBlank() || line.startsWith("#")) {continue;}
                    Layout layout = new Layout(line);
                    all.put(layout.name, layout);
                }
            }
            catch (IOException e) {throw new UncheckedIOException(e);}
            layouts = all;
        }
        Layout layout = layouts.get(name);
        if (layout == null) {throw new IllegalArgumentException("No layout named " + name);}
        return layout;
    }
}
