/*
 * Stand-in for the DesktopFX desktop (stubs/): a NetServer message, with its layout, its field values
 * (a group's fields have one value per occurrence), and the reply code and data of a reply.
 */
package cl.pelnorex.desktopfx.netserver;

import cl.pelnorex.desktopfx.layout.Layout;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class NetServerMessage implements Serializable
{
    private static final long serialVersionUID = 1L;

    private Layout layout;
    private final Map<String, Object[]> values = new HashMap<>();
    private int replyCode;
    private String data;

    public Layout getLayout()
    {
        return layout;
    }

    /** Sets the layout; every field is then null. */
    public void setLayout(Layout layout)
    {
        this.layout = layout;
        values.clear();
    }

    public Layout.Field getField(String name)
    {
        if (layout == null) {throw new IllegalStateException("the message has no layout");}
        Layout.Field field = layout.getField(name);
        if (field == null) {throw new IllegalArgumentException("No field " + name + " in layout " + layout.getName());}
        return field;
    }

    private Object get(String name, int index)
    {
        Object[] occurrences = values.get(getField(name).name);
        return occurrences == null ? null : occurrences[index];
    }

    private void set(String name, int index, Object value)
    {
        Layout.Field field = getField(name);
        values.computeIfAbsent(field.name, k -> new Object[field.occurs])[index] = value;
    }

    public String getString(String name)
    {
        return getString(name, 0);
    }

    public String getString(String name, int index)
    {
        Object value = get(name, index);
        return value == null ? null : value.toString();
    }

    public Integer getInteger(String name)
    {
        return getInteger(name, 0);
    }

    public Integer getInteger(String name, int index)
    {
        Object value = get(name, index);
        return value == null || value instanceof Integer ? (Integer)value : Integer.valueOf(value.toString());
    }

    public void setString(String name, String value)
    {
        set(name, 0, value);
    }

    public void setString(String name, int index, String value)
    {
        set(name, index, value);
    }

    public void setInteger(String name, int value)
    {
        set(name, 0, value);
    }

    public void setInteger(String name, int index, int value)
    {
        set(name, index, value);
    }

    public void setNull(String name)
    {
        setNull(name, 0);
    }

    /** Nulls occurrence index of a field, or of every field of a group; index -1 nulls every occurrence. */
    public void setNull(String name, int index)
    {
        Layout.Field field = getField(name);
        for (String member : field.members.isEmpty() ? List.of(name) : field.members)
        {
            Object[] occurrences = values.get(member);
            if (occurrences == null) {continue;}
            if (index < 0) {Arrays.fill(occurrences, null);}
            else {occurrences[index] = null;}
        }
    }

    /** Whether occurrence index of a field is null, or of every field of a group. */
    public boolean isNull(String name, int index)
    {
        Layout.Field field = getField(name);
        for (String member : field.members.isEmpty() ? List.of(name) : field.members)
        {
            if (get(member, index) != null) {return false;}
        }
        return true;
    }

    /** The reply code: 35 is success. */
    public int getReplyCode()
    {
        return replyCode;
    }

    /** The reason that comes with a reply code other than 35. */
    public String getData()
    {
        return data;
    }

    public void setReply(int replyCode, String data)
    {
        this.replyCode = replyCode;
        this.data = data;
    }
}
