/*
 * Stand-in for the DesktopFX desktop (stubs/): a named NetServer channel, one TCP connection to the
 * NetServer at host:port that carries Java-serialized frames: {"X", id, transaction, message} executes,
 * {"S", subject} and {"U", subject} subscribe and unsubscribe; the server answers {"R", id, reply} and
 * sends {"P", subject, message} for each publication. A lost connection is retried every few seconds.
 */
package cl.pelnorex.desktopfx.netserver;

import cl.pelnorex.desktopfx.core.DesktopTask;
import cl.pelnorex.desktopfx.core.MulticastEvent;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import javafx.application.Platform;
import javafx.event.EventHandler;

public final class NetServerChannel
{
    static final long RETRY_MILLIS = 3000;

    private final String name;
    private final String host;
    private final int port;
    private final List<ConnectionListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, List<EventHandler<MulticastEvent>>> handlers = new HashMap<>();
    private final Map<Long, CompletableFuture<NetServerMessage>> pending = new ConcurrentHashMap<>();
    private final AtomicLong lastId = new AtomicLong();
    private volatile Socket socket;
    private ObjectOutputStream out;
    private ObjectInputStream in;
    private volatile boolean closed;

    /** Connects to address (host:port) at once, and keeps the connection in a thread of its own. */
    public NetServerChannel(String name, String address)
    {
        this.name = name;
        int colon = address.lastIndexOf(':');
        this.host = address.substring(0, colon);
        this.port = Integer.parseInt(address.substring(colon + 1));
        boolean connected = connect();
        Thread thread = new Thread(() -> run(connected), "NetServer channel " + name);
        thread.setDaemon(true);
        thread.start();
    }

    public void addListener(ConnectionListener listener)
    {
        listeners.add(listener);
    }

    public void removeListener(ConnectionListener listener)
    {
        listeners.remove(listener);
    }

    /** A further client on this channel's connection. */
    public NetServerClient createClient(String clientName, DesktopTask task)
    {
        return new NetServerClient(this);
    }

    boolean isConnected()
    {
        return socket != null;
    }

    /** Ends the connection for good. */
    public void close()
    {
        closed = true;
        disconnect();
    }

    NetServerMessage execute(String transaction, NetServerMessage message, long timeoutMillis) throws Exception
    {
        long id = lastId.incrementAndGet();
        CompletableFuture<NetServerMessage> reply = new CompletableFuture<>();
        pending.put(id, reply);
        try
        {
            send(new Object[] {"X", id, transaction, message});
            return timeoutMillis > 0 ? reply.get(timeoutMillis, TimeUnit.MILLISECONDS) : reply.get();
        }
        catch (ExecutionException e) {throw (Exception)e.getCause();}
        catch (TimeoutException e) {throw new IOException("No reply to " + transaction + " in " + timeoutMillis + " ms");}
        finally {pending.remove(id);}
    }

    void subscribe(String subject, EventHandler<MulticastEvent> handler, boolean add)
    {
        boolean changed;
        synchronized (handlers)
        {
            List<EventHandler<MulticastEvent>> list = handlers.computeIfAbsent(subject, k -> new ArrayList<>());
            boolean wasEmpty = list.isEmpty();
            if (add) {list.add(handler);}
            else {list.remove(handler);}
            if (list.isEmpty()) {handlers.remove(subject);}
            changed = wasEmpty != list.isEmpty();
        }
        if (changed && isConnected())
        {
            try {send(new Object[] {add ? "S" : "U", subject});}
            catch (IOException e) {disconnect();} // the reader sees the loss and tells the listeners
        }
    }

    private synchronized void send(Object[] frame) throws IOException
    {
        if (out == null) {throw new IOException("Not connected to the NetServer channel " + name);}
        out.writeObject(frame);
        out.reset();
        out.flush();
    }

    private boolean connect()
    {
        try
        {
            Socket s = new Socket(host, port);
            synchronized (this)
            {
                out = new ObjectOutputStream(s.getOutputStream());
                out.flush();
                in = new ObjectInputStream(s.getInputStream());
                socket = s;
            }
            List<String> subjects;
            synchronized (handlers) {subjects = new ArrayList<>(handlers.keySet());}
            for (String subject : subjects) {send(new Object[] {"S", subject});}
            return true;
        }
        catch (IOException e)
        {
            disconnect();
            return false;
        }
    }

    private void disconnect()
    {
        Socket s = socket;
        synchronized (this)
        {
            socket = null;
            out = null;
        }
        try {if (s != null) {s.close();}}
        catch (IOException e) {/* closed anyway */}
        IOException lost = new IOException("The connection to the NetServer channel " + name + " was lost");
        pending.values().forEach(reply -> reply.completeExceptionally(lost));
    }

    private void run(boolean connected)
    {
        while (!closed)
        {
            if (!connected)
            {
                try {Thread.sleep(RETRY_MILLIS);}
                catch (InterruptedException e) {return;}
                if (!closed && (connected = connect())) {tell(true);}
                continue;
            }
            try
            {
                for (;;) {receive((Object[])in.readObject());}
            }
            catch (Exception e)
            {
                disconnect();
                connected = false;
                if (!closed) {tell(false);}
            }
        }
    }

    private void receive(Object[] frame)
    {
        if ("R".equals(frame[0]))
        {
            CompletableFuture<NetServerMessage> reply = pending.get(frame[1]);
            if (reply != null) {reply.complete((NetServerMessage)frame[2]);}
            return;
        }
        String subject = (String)frame[1];
        NetServerMessage message = (NetServerMessage)frame[2];
        Platform.runLater(() ->
        {
            List<EventHandler<MulticastEvent>> list;
            synchronized (handlers) {list = new ArrayList<>(handlers.getOrDefault(subject, List.of()));}
            for (EventHandler<MulticastEvent> handler : list) {handler.handle(new MulticastEvent(this, message));}
        });
    }

    private void tell(boolean connected)
    {
        Platform.runLater(() -> listeners.forEach(listener -> listener.connectionChanged(this, connected)));
    }
}
