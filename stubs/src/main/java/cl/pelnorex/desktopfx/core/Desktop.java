/*
 * Stand-in for the DesktopFX desktop (stubs/): the launcher, which does the desktop's part for one user
 * and no more. It reads the settings file named on its command line, starts JavaFX and opens the IM task,
 * cl.pelnorex.imclient.Main, in its window. The settings:
 *   desktop.user, desktop.profile     the user's code and profile code
 *   desktop.station                   the station's name
 *   desktop.settings                  the folder that holds a folder of settings for each user
 *   desktop.channel.NAME              host:port of the NetServer channel NAME (loopback by default)
 *   task.KEY                          the task's own settings, until the task keeps settings of its own
 */
package cl.pelnorex.desktopfx.core;

import cl.pelnorex.desktopfx.netserver.NetServerChannel;
import cl.pelnorex.desktopfx.util.Settings;

import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javafx.application.Platform;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;

public final class Desktop
{
    private static final String TASK_CLASS = "cl.pelnorex.imclient.Main";
    private static final int NETSERVER_PORT = 7070;

    /** The desktop's user. */
    public static final class User
    {
        private final String code;
        private final int profileCode;

        User(String code, int profileCode)
        {
            this.code = code;
            this.profileCode = profileCode;
        }

        public String getCode()
        {
            return code;
        }

        public int getProfileCode()
        {
            return profileCode;
        }
    }

    /** The station the desktop runs on. */
    public static final class Station
    {
        private final String name;

        Station(String name)
        {
            this.name = name;
        }

        public String getName()
        {
            return name;
        }
    }

    private final Properties properties;
    private final Settings taskSettings;
    private final Map<String, NetServerChannel> channels = new HashMap<>();
    final User user;
    final Station station;
    final Path userFolder;
    final Image icon = new WritableImage(32, 32);

    public Desktop(Properties properties) throws IOException
    {
        this.properties = properties;
        user = new User(properties.getProperty("desktop.user"), Integer.parseInt(properties.getProperty("desktop.profile", "0")));
        station = new Station(properties.getProperty("desktop.station", user.getCode()));
        userFolder = Path.of(properties.getProperty("desktop.settings", "desktop-settings"), user.getCode());
        Settings kept = Settings.read(stateFile(TASK_CLASS));
        if (kept == null)
        {
            kept = new Settings();
            for (String key : properties.stringPropertyNames())
            {
                if (key.startsWith("task.")) {kept.put(key.substring(5), properties.getProperty(key));}
            }
        }
        taskSettings = kept;
    }

    public static void main(String[] args) throws IOException
    {
        if (args.length != 1)
        {
            System.err.println("usage: java -jar target/imclient.jar SETTINGS-FILE");
            System.exit(2);
        }
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of(args[0]))) {properties.load(reader);}
        Desktop desktop = new Desktop(properties);
        Platform.startup(desktop::start);
    }

    /** Opens the IM task in a window; on the JavaFX thread. */
    public DesktopTask start()
    {
        return DesktopTask.open(this, null, TASK_CLASS, "Instant Messaging (" + user.getCode() + ")", null, taskSettings);
    }

    NetServerChannel channel(String name)
    {
        String loopback = InetAddress.getLoopbackAddress().getHostName() + ":" + NETSERVER_PORT;
        return channels.computeIfAbsent(name, n -> new NetServerChannel(n, properties.getProperty("desktop.channel." + n, loopback)));
    }

    /** Where the settings that a task replied to TASK_STATE_REQUEST are kept. */
    Path stateFile(String className)
    {
        return userFolder.resolve(className + ".task.properties");
    }

    /** Ends the desktop's connections, when its first task ends. */
    void close()
    {
        channels.values().forEach(NetServerChannel::close);
        channels.clear();
    }
}
