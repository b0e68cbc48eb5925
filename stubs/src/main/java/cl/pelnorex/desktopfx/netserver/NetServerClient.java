/*
 * Stand-in for the DesktopFX desktop (stubs/): a client of a NetServer channel, which executes
 * transactions and subscribes to publications over the channel's connection.
 */
package cl.pelnorex.desktopfx.netserver;

import cl.pelnorex.desktopfx.core.MulticastEvent;
import cl.pelnorex.desktopfx.layout.Layout;

import javafx.event.EventHandler;

public final class NetServerClient
{
    private final NetServerChannel channel;

    NetServerClient(NetServerChannel channel)
    {
        this.channel = channel;
    }

    public NetServerChannel getChannel()
    {
        return channel;
    }

    public Layout getLayout(String name)
    {
        return Layout.get(name);
    }

    /**
     * Executes a transaction and blocks for its reply.
     * @param waitReply the desktop's flag; this stand-in always waits for the reply
     * @param timeoutMillis how long to wait for the reply; 0 waits as long as the connection lasts
     * @throws Exception when not connected, when the connection is lost or on time-out
     */
    public NetServerMessage execute(String name, NetServerMessage message, boolean waitReply, long timeoutMillis) throws Exception
    {
        return channel.execute(name, message, timeoutMillis);
    }

    /** Publications on the subject reach the handler, on the JavaFX thread. */
    public void subscribe(String subject, EventHandler<MulticastEvent> handler)
    {
        channel.subscribe(subject, handler, true);
    }

    public void unsubscribe(String subject, EventHandler<MulticastEvent> handler)
    {
        channel.subscribe(subject, handler, false);
    }

    public boolean isConnected()
    {
        return channel.isConnected();
    }
}
