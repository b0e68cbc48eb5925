/*
 * Stand-in for the DesktopFX desktop (stubs/): a publication that reached a subscribed NetServer client.
 */
package cl.pelnorex.desktopfx.core;

import javafx.event.Event;
import javafx.event.EventType;

public final class MulticastEvent extends Event
{
    private static final long serialVersionUID = 1L;

    public static final EventType<MulticastEvent> MULTICAST = new EventType<>(Event.ANY, "MULTICAST");

    private final transient Object data;

    public MulticastEvent(Object source, Object data)
    {
        super(source, null, MULTICAST);
        this.data = data;
    }

    public <T> T getData(Class<T> type)
    {
        return type.cast(data);
    }
}
